// Stand-in for ExoPlayer 2's DefaultTrackSelector (a renderer, not served here): nothing is decoded,
// so there are no tracks to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {

    public DefaultTrackSelector(AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
