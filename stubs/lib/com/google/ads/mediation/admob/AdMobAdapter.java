// Stand-in for the AdMob mediation adapter (the ads SDK, not served here): only named as the key of request extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
