// Stand-in for ExoPlayer 2's ExoPlayerFactory (a renderer, not served here): plain, no decoding.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    /** The track selector has nothing to select here, as nothing is decoded. */
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultTrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
