// Stand-in for ExoPlayer 2's PlaybackParameters (a renderer, not served here): only a parameter type here.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
