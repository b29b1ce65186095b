/*
 * Starts playback for a tapped item from the resolved message's url, type, headers and user agent.
 * When a cast device is connected and the item uses one of the seven player types that
 * ItemOptionsDialogTask also treats as playable, the stream is probed and then cast through
 * Main.probeStreamAndPlay. Every other case goes straight to PlayerLauncher2 with the item's own
 * player type and control value.
 */
package com.velmevel.android.activity;

import app.hls.proxy.PlayerLauncher2;

import android.os.Message;

class PlayTask implements Runnable {

    private final Message msg;
    private final PlayHandler handler;

    PlayTask(PlayHandler handler, final Message message) {
        this.handler = handler;
        this.msg = message;
    }

    @Override
    public void run() {
        // Get the correct media url
        String mediaUrl = msg.getData().getString("MediaUrl");

        // Get the correct media type
        String mediaType;
        // A url containing "/hls/" is always treated as m3u8, the same rule as in
        // ItemOptionsDialogTask.
        if (mediaUrl != null && mediaUrl.contains("/hls/")) {
            mediaType = "m3u8";
        } else {
            mediaType = msg.getData().getString("MediaType");
        }

        String headers = msg.getData().getString("Headers");
        String userAgent = msg.getData().getString("UserAgent");

        if (handler.main.isCastConnected() && (handler.item.getPlayerType().equals("defaultplayer")
                                               || handler.item.getPlayerType().equals("mainplayer") || handler.item.getPlayerType().equals("mediaplayer")
                                               || handler.item.getPlayerType().equals("vitamioplayer") || handler.item.getPlayerType().equals("backgroundplayer")
                                               || handler.item.getPlayerType().equals("defaultserviceplayer") || handler.item.getPlayerType().equals("vitamioserviceplayer"))) {
            handler.main.probeStreamAndPlay(mediaUrl, mediaType, headers, userAgent, handler.item);
        } else {
            PlayerLauncher2.launchPlayer(handler.main, handler.item.getPlayerType(), handler.item.getPlayerControl(),
                                         handler.item.getMediaNo(), handler.item.getMediaName(), mediaUrl, mediaType, headers, userAgent);
        }
    }
}
