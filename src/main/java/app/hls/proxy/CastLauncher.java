/*
 * Decides which URL a cast device receives for a piece of media and starts the helper service that
 * must serve it. It then records the cast in preferences and hands a MediaInfo to the device's
 * MediaPlayer. The service is started before playMedia, so the local port is being opened while
 * the device begins fetching. The preferences are written before the launch, so readers see the
 * new values even when the launch fails. Nothing happens when no connected device with a
 * MediaPlayer capability exists.
 */
package app.hls.proxy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.MimeTypeMap;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.ProxyService;
import com.velmevel.android.service.TranscodeService;

import java.net.URL;
import java.util.Locale;

/**
 * Casts media to CastCommunicationService.connectedDevice and keeps what was cast in the
 * CastPlayer_* preferences that PlaybackController reads.
 */
public class CastLauncher {

    /**
     * A local path is cast from LocalMediaService (port 3489), which the caller has started. An HLS
     * playlist goes to a DLNA device, which cannot play HLS, through TranscodeService as one MPEG
     * stream (port 3491); other http media goes through ProxyService (port 3490) when useProxy is
     * set, else straight. mimeType is a type such as "m3u8" (null: the URL's extension). mode 0 is a
     * stream from the media list, which has no subtitle files; 1 is the app's own media, a record or
     * a relaunch of what plays, whose subtitle files stay. A null userAgent keeps the stored one.
     */
    public static void castMedia(Activity activity, String title, String description, String imageUrl,
                                 String mediaUrl, String mimeType, SubtitleInfo subtitleInfo, String headers,
                                 String userAgent, boolean useProxy, int mode) {
        ConnectableDevice device = CastCommunicationService.connectedDevice;
        // Returning here also skips the preference writes, so the stored CastPlayer_* values still
        // describe the previous cast.
        if (device == null || !device.isConnected()) return;
        MediaPlayer mediaPlayer = device.getCapability(MediaPlayer.class);
        if (mediaPlayer == null) return;

        SharedPreferences preferences = activity.getSharedPreferences("DB", Context.MODE_PRIVATE);
        // Every rewritten URL points at this address, so the device fetches from the phone and not
        // from the origin.
        String ip = MediaUtils.getLocalIpAddress();
        String type = mimeType != null ? mimeType : MimeTypeMap.getFileExtensionFromUrl(mediaUrl).toLowerCase(Locale.ENGLISH);
        // A relaunched URL without an extension keeps the type it was cast with.
        if (type.isEmpty()) type = preferences.getString("CastPlayer_MediaType", "");
        String url = mediaUrl;
        Intent intent = null;
        // Only this branch changes the type, to "mpeg", so the stored type and the MIME type sent
        // match the transcoded stream rather than the playlist.
        if (type.equals("m3u8") && device.getConnectedServiceNames().contains("DLNA")) {
            intent = new Intent(activity, TranscodeService.class);
            url = "http://" + ip + ":3491/stream.mpeg?startPosition=0";
            type = "mpeg";
        } else if (!mediaUrl.startsWith("http://") && !mediaUrl.startsWith("https://")) {
            url = "http://" + ip + ":3489" + mediaUrl.replace(" ", "%20");
        } else if (useProxy) {
            intent = new Intent(activity, ProxyService.class);
            try {
                url = "http://" + ip + ":3490" + new URL(mediaUrl).getFile();
            } catch (Exception e) {
                e.printStackTrace();
                // A malformed URL stops the cast before any service starts or anything is stored.
                return;
            }
        }
        if (intent != null) {
            // The services get the original URL, headers and user agent, while the device only
            // ever sees the rewritten url.
            intent.putExtra("MediaName", title);
            intent.putExtra("MediaUrl", mediaUrl);
            intent.putExtra("Headers", headers);
            intent.putExtra("UserAgent", userAgent);
            MediaUtils.startServiceCompat(activity, intent);
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("CastPlayer_MediaName", title);
        editor.putString("CastPlayer_ThumbUrl", imageUrl);
        editor.putString("CastPlayer_MediaUrl", url);
        editor.putString("CastPlayer_MediaType", type);
        // Any mode other than 0 leaves the stored subtitle list as it was.
        if (mode == 0) editor.putString("CastPlayer_SubtitleFiles", "[]");
        if (userAgent != null) {
            String deviceName = device.getFriendlyName() != null ? device.getFriendlyName() : "Unknown";
            // The user agent is stored per device under the MD5 of its friendly name, so each
            // device keeps its own; devices without a name share the "Unknown" key.
            editor.putString("CastUserAgent-" + AppSession.getHash(deviceName), userAgent);
        }
        editor.apply();

        MediaInfo mediaInfo = new MediaInfo.Builder(url, MediaUtils.getMimeType(type))
                .setTitle(title)
                .setDescription(description)
                .setIcon(imageUrl)
                .setSubtitleInfo(subtitleInfo)
                .build();
        // Success is ignored and errors are only logged, so the caller is never told whether the
        // launch worked.
        mediaPlayer.playMedia(mediaInfo, false, new MediaPlayer.LaunchListener() {
            @Override
            public void onSuccess(MediaPlayer.MediaLaunchObject object) {
            }

            @Override
            public void onError(ServiceCommandError error) {
                error.printStackTrace();
            }
        });
    }
}
