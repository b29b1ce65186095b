// Stand-in for Connect SDK 1.6's CastService (cast devices, not served here): the plain DeviceService
// under the Chromecast ID, with the receiver application ID.
package com.connectsdk.service;

public class CastService extends DeviceService {
    public static final String ID = "Chromecast";

    /** Google's default media receiver until set. */
    private static String applicationID = "CC1AD845";

    public CastService() {
        super(ID);
    }

    public static void setApplicationID(String id) {
        applicationID = id;
    }

    public static String getApplicationID() {
        return applicationID;
    }
}
