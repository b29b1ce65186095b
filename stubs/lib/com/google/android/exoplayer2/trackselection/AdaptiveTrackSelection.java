// Stand-in for ExoPlayer 2's AdaptiveTrackSelection (a renderer, not served here): nothing is decoded,
// so there are no tracks to adapt; only its factory exists.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory {

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
        }
    }
}
