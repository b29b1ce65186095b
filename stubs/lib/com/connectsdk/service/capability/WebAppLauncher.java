// Stand-in for Connect SDK 1.6's WebAppLauncher (cast devices, not served here): starts a receiver web app.
package com.connectsdk.service.capability;

import com.connectsdk.service.sessions.WebAppSession;

public interface WebAppLauncher {
    void launchWebApp(String webAppId, boolean relaunchIfRunning, WebAppSession.LaunchListener listener);
}
