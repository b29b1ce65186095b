// Stand-in for Connect SDK 1.6's FireTVDiscoveryProvider (cast devices, not served here): named when a
// service is registered; the devices come from DiscoveryManager's list.
package com.connectsdk.discovery.provider;

import com.connectsdk.discovery.DiscoveryProvider;

public class FireTVDiscoveryProvider implements DiscoveryProvider {
}
