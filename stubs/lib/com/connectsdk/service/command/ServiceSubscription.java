// Stand-in for Connect SDK 1.6's ServiceSubscription (cast devices, not served here): a listener kept
// informed of changes until unsubscribed.
package com.connectsdk.service.command;

public interface ServiceSubscription<T> {
    void unsubscribe();
}
