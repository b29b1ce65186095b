// Stand-in for ExoPlayer 2's TrackGroupArray (a renderer, not served here): only a parameter type here.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
}
