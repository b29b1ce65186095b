// Stand-in for Google Mobile Ads' AdListener (the ads SDK, not served here): callbacks that do nothing.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

public abstract class AdListener {

    /** No ad is served: the listener an ad holds at that time hears ERROR_CODE_NO_FILL on the main looper. */
    static void noFill(final Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener.get() != null) {
                listener.get().onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
