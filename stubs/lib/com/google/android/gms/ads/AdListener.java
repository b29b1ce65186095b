// Stand-in for Google Mobile Ads' AdListener (the ads SDK, not served here): callbacks that do nothing.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
