// Stand-in for Google Mobile Ads' AdView (the ads SDK, not served here): an empty banner that never fills.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    /** No ad is served, so size and unit are not kept. */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        // Needs no size or unit ID, which the SDK requires before loading.
        AdListener.noFill(() -> adListener);
    }

    public void destroy() {
        adListener = null;
    }
}
