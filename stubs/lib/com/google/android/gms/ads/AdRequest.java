// Stand-in for Google Mobile Ads' AdRequest (the ads SDK, not served here): ads never fill, so the extras are not kept.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {

    /** The ad request was fine, but no ad was returned. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            // Dropped here; the SDK passes these extras to that adapter.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
