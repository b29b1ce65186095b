// Stand-in for ExoPlayer 2's TrackSelectionArray (a renderer, not served here): only a parameter type here.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
