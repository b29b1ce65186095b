// Stand-in for Connect SDK 1.6's ErrorListener (cast devices, not served here): hears a failed command.
package com.connectsdk.service.capability.listeners;

import com.connectsdk.service.command.ServiceCommandError;

public interface ErrorListener {
    void onError(ServiceCommandError error);
}
