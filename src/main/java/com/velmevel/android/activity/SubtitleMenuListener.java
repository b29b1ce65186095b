/*
 * Handles a tap in the subtitle dialog that PlaybackController builds, using the media details
 * captured when the dialog opened. An index below the track count loads that remote track through
 * SubtitleConverter.loadSubtitles. The format, vtt or srt, comes from the device's service names.
 * The local server is chosen by which of LocalMediaService, ProxyService or TranscodeService is
 * running, starting one when needed. The two trailing items open a file picker whose result goes
 * to SubtitleFileHandler, or recast the media through CastLauncher.
 */
package com.velmevel.android.activity;

import app.media.list.SubtitleTrack;
import app.hls.proxy.AppSession;
import app.hls.proxy.CastLauncher;
import app.hls.proxy.FileUtils;
import app.hls.proxy.MediaUtils;
import app.hls.proxy.SubtitleConverter;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import com.velmevel.android.R;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.LocalMediaService;
import com.velmevel.android.service.ProxyService;
import com.velmevel.android.service.TranscodeService;

import java.net.URL;
import java.util.List;

class SubtitleMenuListener implements DialogInterface.OnClickListener {

    /**
     * These fields are package-visible because SubtitleFileHandler reads them straight from this
     * listener.
     */
    final PlaybackController controller;
    final String headers;
    final String mediaName;
    final String mediaUrl;
    final String thumbUrl;
    final String userAgent;
    final List<SubtitleTrack> subtitles;


    /// <summary>
    /// Subtitle Menu Listener
    /// </summary>
    SubtitleMenuListener( PlaybackController controller, List<SubtitleTrack> subtitles,
                          String mediaName, String thumbUrl,
                          String mediaUrl, String headers,
                          String userAgent ) {
        this.controller = controller;
        this.subtitles = subtitles;
        this.mediaName = mediaName;
        this.thumbUrl = thumbUrl;
        this.mediaUrl = mediaUrl;
        this.headers = headers;
        this.userAgent = userAgent;
    }


    /// <summary>
    /// On Click
    /// </summary>
    @Override
    public void onClick( DialogInterface dialog, int which ) {
        // which minus the track count is negative for a track and 0 or 1 for the two extra items.
        // With three tracks, index 3 gives 0, the file picker, and index 4 gives 1.
        int position = which - subtitles.size();
        if ( position < 0 ) {
            String subtitleUrl = subtitles.get( which ).getUrl();
            String subtitleHeaders = subtitles.get( which ).getHeaders();
            // Each track brings its own headers and user agent for fetching the subtitle, separate
            // from the media's.
            String subtitleUserAgent = subtitles.get( which ).getUserAgent();

            String format = "srt";
            if ( CastCommunicationService.connectedDevice != null
                    && CastCommunicationService.connectedDevice.isConnected() ) {
                String serviceNames = CastCommunicationService.connectedDevice.getConnectedServiceNames();
                // vtt is used only when the service names contain one of these two strings, and
                // all others get srt.
                if ( serviceNames.contains( "Chromecast" ) || serviceNames.contains( "FireTV" ) )
                    format = "vtt";
            }

            // Routes are tried in order: LocalMediaService on port 3489, then ProxyService on port
            // 3490, then TranscodeService, which first gets LocalMediaService started. Otherwise a
            // new ProxyService is started for this media.
            if ( AppSession.isServiceRunning( controller, LocalMediaService.class ) ) {
                SubtitleConverter.loadSubtitles( controller, mediaName, thumbUrl,
                        mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, format, "http://"+ MediaUtils.getLocalIpAddress() +":3489" );
            } else {
                if ( AppSession.isServiceRunning( controller, ProxyService.class ) ) {
                    SubtitleConverter.loadSubtitles( controller, mediaName, thumbUrl,
                            mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, format, "http://"+ MediaUtils.getLocalIpAddress() +":3490/app/file/proxy/local" );
                } else {
                    if ( AppSession.isServiceRunning( controller, TranscodeService.class ) ) {
                        MediaUtils.startServiceCompat( controller, new Intent( controller, LocalMediaService.class ) );
                        SubtitleConverter.loadSubtitles( controller, mediaName, thumbUrl,
                            mediaUrl, subtitleUrl, subtitleHeaders, subtitleUserAgent, format, "http://"+ MediaUtils.getLocalIpAddress() +":3489" );
                    } else {
                        Intent intent = new Intent( controller, ProxyService.class );
                        intent.putExtra( "MediaName", mediaName );
                        intent.putExtra( "MediaUrl", mediaUrl );
                        intent.putExtra( "Headers", headers );
                        intent.putExtra( "UserAgent", userAgent );
                        MediaUtils.startServiceCompat( controller, intent );
                        // The media URL is moved onto the local proxy, keeping its path and query;
                        // a malformed mediaUrl throws here, and no subtitles are loaded.
                        try {
                            SubtitleConverter.loadSubtitles( controller, mediaName, thumbUrl,
                                    "http://"+ MediaUtils.getLocalIpAddress() +":3490" + ( new URL( mediaUrl ) ).getFile(),
                                    subtitleUrl, subtitleHeaders, subtitleUserAgent, format, "http://"+ MediaUtils.getLocalIpAddress() +":3490/app/file/proxy/local" );
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            switch ( position ) {
                case 0: {
                    // The picker starts at the external storage root, filtered to .srt and .vtt,
                    // and the chosen path comes back to a SubtitleFileHandler that wraps this
                    // listener.
                    FileUtils.pickFile( controller, Environment.getExternalStorageDirectory().getAbsolutePath() + "/", ".srt|.vtt", new SubtitleFileHandler( this ) );
                } break;

                case 1: {
                    // Recasts the current media with null for the four middle arguments, the same
                    // call that seekTo makes.
                    CastLauncher.castMedia( controller,
                            mediaName,
                            controller.getString( R.string.app_name ),
                            thumbUrl,
                            mediaUrl, null, null, null, null,
                            false, 1 );
                } break;
            }
        }
    }

}
