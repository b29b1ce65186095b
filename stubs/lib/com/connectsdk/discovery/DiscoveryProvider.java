// Stand-in for Connect SDK 1.6's DiscoveryProvider (cast devices, not served here): the kind of search
// that finds a service; here devices come from DiscoveryManager's list, so it does nothing.
package com.connectsdk.discovery;

public interface DiscoveryProvider {
}
