// Stand-in for Connect SDK 1.6's WebAppSession (cast devices, not served here): a web app running on a device.
package com.connectsdk.service.sessions;

import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.listeners.ResponseListener;

public class WebAppSession {
    public LaunchSession launchSession;
    protected DeviceService service;

    public WebAppSession(LaunchSession launchSession, DeviceService service) {
        this.launchSession = launchSession;
        this.service = service;
    }

    public interface LaunchListener extends ResponseListener<WebAppSession> {
    }
}
