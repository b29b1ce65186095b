// Stand-in for ExoPlayer 2's C (a renderer, not served here): the constants the stand-in uses.
package com.google.android.exoplayer2;

public final class C {

    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** A length that is not known. */
    public static final int LENGTH_UNSET = -1;

    private C() {
    }
}
