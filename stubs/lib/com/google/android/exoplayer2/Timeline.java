// Stand-in for ExoPlayer 2's Timeline (a renderer, not served here): only a parameter type here.
package com.google.android.exoplayer2;

public abstract class Timeline {
}
