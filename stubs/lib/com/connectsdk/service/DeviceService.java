// Stand-in for Connect SDK 1.6's DeviceService (cast devices, not served here): one plain service that
// does every capability the app uses from what it was told, with no network.
package com.connectsdk.service;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.WebAppLauncher;
import com.connectsdk.service.capability.listeners.ErrorListener;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.connectsdk.service.sessions.WebAppSession;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device's service. It keeps the media it was told to play, the play state, the position (in ms, moving
 * with the clock while playing) and the volume (0 to 1), and answers from them. Nothing is opened, so the
 * duration (ms) is what the run sets in the system property connectsdk.duration, else -1: unknown, as the
 * real SDK answers for a live stream. Answers and subscription updates are posted to the main looper, as the real SDK
 * does; without media, play, pause, seek, stop and getMediaInfo fail.
 */
public class DeviceService implements MediaPlayer, MediaControl, VolumeControl, KeyControl, WebAppLauncher {

    /** How a device asks to be paired before it is ready. */
    public enum PairingType {
        NONE,
        FIRST_SCREEN,
        PIN_CODE,
        MIXED
    }

    private static final List<String> CAPABILITIES = Arrays.asList(MediaInfo_Get, MediaInfo_Subscribe,
            Subtitle_SRT, Subtitle_WebVTT, PlayState, PlayState_Subscribe, Duration, Position, Seek,
            Volume_Get, Volume_Set, Volume_Subscribe, Back);

    private final String serviceName;
    private final List<PlayStateListener> playStateListeners = new CopyOnWriteArrayList<>();
    private final List<MediaInfoListener> mediaInfoListeners = new CopyOnWriteArrayList<>();
    private final List<VolumeListener> volumeListeners = new CopyOnWriteArrayList<>();
    private MediaInfo mediaInfo;
    private PlayStateStatus playState = PlayStateStatus.Idle;
    private long position;
    private long positionTime;
    private float volume = 0.5f;

    public DeviceService(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getServiceName() {
        return serviceName;
    }

    /**
     * Every service answers the same fixed list here, whatever its name; in Connect SDK each
     * service reports the capabilities of its own kind of device.
     */
    public boolean hasCapability(String capability) {
        return CAPABILITIES.contains(capability);
    }

    @Override
    public void playMedia(MediaInfo mediaInfo, boolean shouldLoop, MediaPlayer.LaunchListener listener) {
        this.mediaInfo = mediaInfo;
        for (MediaInfoListener l : mediaInfoListeners) reply(l, mediaInfo);
        setState(PlayStateStatus.Playing, 0, null);
        reply(listener, new MediaLaunchObject());
    }

    @Override
    public void getMediaInfo(MediaInfoListener listener) {
        if (mediaInfo == null) fail(listener); else reply(listener, mediaInfo);
    }

    @Override
    public ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener) {
        if (mediaInfo != null) reply(listener, mediaInfo);
        return subscribe(mediaInfoListeners, listener);
    }

    @Override
    public void play(ResponseListener<Object> listener) {
        setState(PlayStateStatus.Playing, currentPosition(), listener);
    }

    @Override
    public void pause(ResponseListener<Object> listener) {
        setState(PlayStateStatus.Paused, currentPosition(), listener);
    }

    /** Ends the media: the device is idle and has none. */
    @Override
    public void stop(ResponseListener<Object> listener) {
        setState(PlayStateStatus.Idle, 0, listener);
        mediaInfo = null;
    }

    /** Steps 10 s back. */
    @Override
    public void rewind(ResponseListener<Object> listener) {
        setState(playState, currentPosition() - 10000, listener);
    }

    /** Steps 10 s ahead. */
    @Override
    public void fastForward(ResponseListener<Object> listener) {
        setState(playState, currentPosition() + 10000, listener);
    }

    @Override
    public void seek(long position, ResponseListener<Object> listener) {
        setState(playState, position, listener);
    }

    @Override
    public void getDuration(DurationListener listener) {
        reply(listener, Long.getLong("connectsdk.duration", -1L));
    }

    @Override
    public void getPosition(PositionListener listener) {
        reply(listener, currentPosition());
    }

    @Override
    public void getPlayState(PlayStateListener listener) {
        reply(listener, playState);
    }

    @Override
    public ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener) {
        reply(listener, playState);
        return subscribe(playStateListeners, listener);
    }

    @Override
    public void getVolume(VolumeListener listener) {
        reply(listener, volume);
    }

    @Override
    public void setVolume(float volume, ResponseListener<Object> listener) {
        this.volume = volume;
        for (VolumeListener l : volumeListeners) reply(l, volume);
        reply(listener, null);
    }

    @Override
    public ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener) {
        reply(listener, volume);
        return subscribe(volumeListeners, listener);
    }

    @Override
    public void back(ResponseListener<Object> listener) {
        reply(listener, null);
    }

    @Override
    public void launchWebApp(String webAppId, boolean relaunchIfRunning, WebAppSession.LaunchListener listener) {
        reply(listener, new WebAppSession());
    }

    private long currentPosition() {
        return playState == PlayStateStatus.Playing ? position + SystemClock.elapsedRealtime() - positionTime : position;
    }

    /** Sets play state and position (not below 0), telling play state subscribers of a change. */
    private void setState(PlayStateStatus state, long position, ResponseListener<Object> listener) {
        if (mediaInfo == null) {
            fail(listener);
            return;
        }
        this.position = Math.max(0, position);
        positionTime = SystemClock.elapsedRealtime();
        if (playState != state) {
            playState = state;
            for (PlayStateListener l : playStateListeners) reply(l, state);
        }
        reply(listener, null);
    }

    private static <T> ServiceSubscription<T> subscribe(final List<T> listeners, final T listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    private static <T> void reply(final ResponseListener<T> listener, final T value) {
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(value));
    }

    private static void fail(final ErrorListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(new ServiceCommandError(0, "No media loaded")));
        }
    }
}
