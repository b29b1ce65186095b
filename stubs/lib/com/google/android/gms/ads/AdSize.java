// Stand-in for Google Mobile Ads' AdSize (the ads SDK, not served here): only the size the code uses.
package com.google.android.gms.ads;

public final class AdSize {

    /** Full screen width, height chosen by the SDK. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
