// Stand-in for Connect SDK 1.6's WebAppSession (cast devices, not served here): a web app running on a
// device; the app keeps nothing of it.
package com.connectsdk.service.sessions;

import com.connectsdk.service.capability.listeners.ResponseListener;

public class WebAppSession {
    public interface LaunchListener extends ResponseListener<WebAppSession> {
    }
}
