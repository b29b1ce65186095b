// Stand-in for ExoPlayer 2's ExoPlaybackException (a renderer, not served here): plain, no decoding.
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception {

    private ExoPlaybackException(Throwable cause) {
        super(cause);
    }

    /** The media source could not be opened or read. */
    public static ExoPlaybackException createForSource(IOException cause) {
        // No error type is kept here; ExoPlayer marks a source failure TYPE_SOURCE.
        return new ExoPlaybackException(cause);
    }
}
