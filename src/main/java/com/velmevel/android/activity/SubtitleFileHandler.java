/*
 * Takes the file chosen in FileUtils.pickFile from the subtitle menu and passes it to
 * SubtitleConverter.loadSubtitles. The media details come from the SubtitleMenuListener that
 * created this handler. The format and local server address are chosen as in that listener's
 * handling of remote tracks. The only difference is that a local file gets empty headers and user
 * agent.
 */
package com.velmevel.android.activity;

import app.hls.proxy.AppSession;
import app.hls.proxy.SubtitleConverter;
import app.hls.proxy.MediaUtils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.LocalMediaService;
import com.velmevel.android.service.ProxyService;
import com.velmevel.android.service.TranscodeService;

import java.net.URL;

class SubtitleFileHandler implements Handler.Callback {

    final SubtitleMenuListener listener;


    /// <summary>
    /// Subtitle File Handler
    /// </summary>
    SubtitleFileHandler( SubtitleMenuListener listener ) {
        this.listener = listener;
    }


    /// <summary>
    /// Handle Message
    /// </summary>
    @Override
    public boolean handleMessage( Message msg ) {
        Bundle bundle = msg.getData();
        // A message without "filePath" in its data bundle is ignored.
        String filePath = bundle.getString( "filePath" );
        if ( filePath != null ) {
            // vtt is used only when the connected service names contain one of these two strings,
            // and all others get srt, as in SubtitleMenuListener.onClick.
            String format = "srt";
            if ( CastCommunicationService.connectedDevice != null
                    && CastCommunicationService.connectedDevice.isConnected() ) {
                String serviceNames = CastCommunicationService.connectedDevice.getConnectedServiceNames();
                if ( serviceNames.contains( "Chromecast" ) || serviceNames.contains( "FireTV" ) )
                    format = "vtt";
            }

            // The route depends on which service is running. LocalMediaService serves on port
            // 3489, and ProxyService on /app/file/proxy/local at port 3490. A running
            // TranscodeService first gets LocalMediaService started and then uses port 3489.
            if ( AppSession.isServiceRunning( listener.controller, LocalMediaService.class ) ) {
                SubtitleConverter.loadSubtitles( listener.controller, listener.mediaName, listener.thumbUrl,
                    listener.mediaUrl, filePath, "", "", format, "http://"+ MediaUtils.getLocalIpAddress() +":3489" );
            } else {
                if ( AppSession.isServiceRunning( listener.controller, ProxyService.class ) ) {
                    SubtitleConverter.loadSubtitles( listener.controller, listener.mediaName, listener.thumbUrl,
                            listener.mediaUrl, filePath, "", "", format, "http://"+ MediaUtils.getLocalIpAddress() +":3490/app/file/proxy/local" );
                } else {
                    if ( AppSession.isServiceRunning( listener.controller, TranscodeService.class ) ) {
                        MediaUtils.startServiceCompat( listener.controller, new Intent( listener.controller, LocalMediaService.class ) );
                        SubtitleConverter.loadSubtitles( listener.controller, listener.mediaName, listener.thumbUrl,
                            listener.mediaUrl, filePath, "", "", format, "http://"+ MediaUtils.getLocalIpAddress() +":3489" );
                    } else {
                        Intent intent = new Intent( listener.controller, ProxyService.class );
                        intent.putExtra( "MediaName", listener.mediaName );
                        intent.putExtra( "MediaUrl", listener.mediaUrl );
                        intent.putExtra( "Headers", listener.headers );
                        intent.putExtra( "UserAgent", listener.userAgent );
                        MediaUtils.startServiceCompat( listener.controller, intent );
                        try {
                            SubtitleConverter.loadSubtitles( listener.controller, listener.mediaName, listener.thumbUrl,
                                    "http://"+ MediaUtils.getLocalIpAddress() +":3490" + ( new URL( listener.mediaUrl ) ).getFile(),
                                    filePath, "", "", format, "http://"+ MediaUtils.getLocalIpAddress() +":3490/app/file/proxy/local" );
                        } catch ( Exception e ) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }

}
