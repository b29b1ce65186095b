// Stand-in for Connect SDK 1.6's RokuService (cast devices, not served here): the plain DeviceService under
// this service's ID.
package com.connectsdk.service;

public class RokuService extends DeviceService {
    public static final String ID = "Roku";

    public RokuService() {
        super(ID);
    }
}
