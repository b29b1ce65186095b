// Stand-in for Connect SDK 1.6's KeyControl (cast devices, not served here): remote-control keys.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;

public interface KeyControl {
    String Back = "KeyControl.Back";

    void back(ResponseListener<Object> listener);
}
