// Stand-in for Connect SDK 1.6's FireTVService (cast devices, not served here): the plain DeviceService under
// this service's ID.
package com.connectsdk.service;

public class FireTVService extends DeviceService {
    public static final String ID = "FireTV";

    public FireTVService() {
        super(ID);
    }
}
