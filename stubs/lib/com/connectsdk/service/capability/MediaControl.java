// Stand-in for Connect SDK 1.6's MediaControl (cast devices, not served here): transport control and
// play state of the media on a device.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaControl {
    String PlayState = "MediaControl.PlayState";
    String PlayState_Subscribe = "MediaControl.PlayState.Subscribe";
    String Duration = "MediaControl.Duration";
    String Position = "MediaControl.Position";
    String Seek = "MediaControl.Seek";

    /** Callers switch on the ordinals, so the order is the real one. */
    enum PlayStateStatus {
        Unknown,
        Idle,
        Playing,
        Paused,
        Buffering,
        Finished
    }

    void play(ResponseListener<Object> listener);

    void pause(ResponseListener<Object> listener);

    void stop(ResponseListener<Object> listener);

    void rewind(ResponseListener<Object> listener);

    void fastForward(ResponseListener<Object> listener);

    /** position in milliseconds. */
    void seek(long position, ResponseListener<Object> listener);

    void getDuration(DurationListener listener);

    void getPosition(PositionListener listener);

    void getPlayState(PlayStateListener listener);

    ServiceSubscription<PlayStateListener> subscribePlayState(PlayStateListener listener);

    interface PlayStateListener extends ResponseListener<PlayStateStatus> {
    }

    interface PositionListener extends ResponseListener<Long> {
    }

    interface DurationListener extends ResponseListener<Long> {
    }
}
