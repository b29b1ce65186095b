// Stand-in for ExoPlayer 2's SimpleExoPlayer (a renderer, not served here): plain, no decoding.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * prepare() opens the media source on a background thread and tells the listeners STATE_READY, or
 * onPlayerError when the source cannot be opened or read. Nothing is decoded: while ready and
 * playing, the position simply follows the clock.
 */
public class SimpleExoPlayer implements Player {

    private final Handler handler;
    private final CopyOnWriteArraySet<Player.EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long positionMs;
    private long positionTakenAtMs;

    SimpleExoPlayer() {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void prepare(final MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        positionMs = 0;
        positionTakenAtMs = SystemClock.elapsedRealtime();
        setState(playWhenReady, STATE_BUFFERING);
        new Thread(() -> {
            IOException error = null;
            try {
                mediaSource.prepareSource();
            } catch (IOException e) {
                error = e;
            }
            final IOException sourceError = error;
            handler.post(() -> {
                // Stopped, released or prepared with another source meanwhile.
                if (this.mediaSource != mediaSource) {
                    return;
                }
                if (sourceError == null) {
                    setState(playWhenReady, STATE_READY);
                } else {
                    this.mediaSource = null;
                    setState(playWhenReady, STATE_IDLE);
                    ExoPlaybackException exception = ExoPlaybackException.createForSource(sourceError);
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(exception);
                    }
                }
            });
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            setState(playWhenReady, playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(long positionMs) {
        // Listeners hear nothing of a seek here, and the state stays as it is; ExoPlayer reports
        // onPositionDiscontinuity and onSeekProcessed for a seek.
        this.positionMs = positionMs;
        positionTakenAtMs = SystemClock.elapsedRealtime();
    }

    public long getCurrentPosition() {
        // The position grows without bound and STATE_ENDED is never reached here, whereas
        // ExoPlayer stops at the end of the media and reports STATE_ENDED.
        if (playWhenReady && playbackState == STATE_READY) {
            return positionMs + SystemClock.elapsedRealtime() - positionTakenAtMs;
        }
        return positionMs;
    }

    /** Nothing is decoded, so the duration is never known. */
    public long getDuration() {
        return C.TIME_UNSET;
    }

    public void stop() {
        mediaSource = null;
        if (playbackState != STATE_IDLE) {
            setState(playWhenReady, STATE_IDLE);
        }
    }

    public void release() {
        mediaSource = null;
        listeners.clear();
        playbackState = STATE_IDLE;
    }

    private void setState(boolean playWhenReady, int playbackState) {
        positionMs = getCurrentPosition();
        positionTakenAtMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
