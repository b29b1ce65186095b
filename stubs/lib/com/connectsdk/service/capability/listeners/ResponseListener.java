// Stand-in for Connect SDK 1.6's ResponseListener (cast devices, not served here): hears a command's answer.
package com.connectsdk.service.capability.listeners;

public interface ResponseListener<T> extends ErrorListener {
    void onSuccess(T object);
}
