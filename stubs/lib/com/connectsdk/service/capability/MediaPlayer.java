// Stand-in for Connect SDK 1.6's MediaPlayer (cast devices, not served here): plays media on a device
// and tells what it plays.
package com.connectsdk.service.capability;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface MediaPlayer {
    String MediaInfo_Get = "MediaPlayer.MediaInfo.Get";
    String MediaInfo_Subscribe = "MediaPlayer.MediaInfo.Subscribe";
    String Subtitle_SRT = "MediaPlayer.Subtitle.SRT";
    String Subtitle_WebVTT = "MediaPlayer.Subtitle.WebVTT";

    void playMedia(MediaInfo mediaInfo, boolean shouldLoop, LaunchListener listener);

    void getMediaInfo(MediaInfoListener listener);

    ServiceSubscription<MediaInfoListener> subscribeMediaInfo(MediaInfoListener listener);

    interface LaunchListener extends ResponseListener<MediaLaunchObject> {
    }

    interface MediaInfoListener extends ResponseListener<MediaInfo> {
    }

    /** What playMedia launched; the app keeps nothing of it. */
    class MediaLaunchObject {
    }
}
