// Stand-in for Connect SDK 1.6's DLNAService (cast devices, not served here): the plain DeviceService under
// this service's ID.
package com.connectsdk.service;

public class DLNAService extends DeviceService {
    public static final String ID = "DLNA";

    public DLNAService() {
        super(ID);
    }
}
