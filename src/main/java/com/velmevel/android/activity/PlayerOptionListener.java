/*
 * Carries out the choice made in the nine-entry option menu built by ItemOptionsDialogTask, using
 * the url, type, headers and user agent that task resolved. Indices 0 to 8 follow the order in
 * which that task adds its entries: main player, external app, cast, popup, background, download,
 * sort, reset and layout switch.
 */
package com.velmevel.android.activity;

import app.hls.proxy.MediaUtils;
import app.hls.proxy.PlayerLauncher2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

class PlayerOptionListener implements DialogInterface.OnClickListener {

    private final ItemOptionsDialogTask task;
    private final String url;
    private final String type;
    private final String headers;
    private final String userAgent;

    PlayerOptionListener(ItemOptionsDialogTask task, String url, String type, String headers, String userAgent) {
        this.task = task;
        this.url = url;
        this.type = type;
        this.headers = headers;
        this.userAgent = userAgent;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        switch (item) {
            // The in-app player choices pass a fixed player type with control "true" instead of
            // the item's own player settings.
            case 0:
                PlayerLauncher2.launchPlayer(task.handler.main, "mainplayer", "true", task.handler.item.getMediaNo(),
                                             task.handler.item.getMediaName(), url, type, headers, userAgent);
                break;
            case 1:
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.parse(url), "video/*");
                    task.handler.main.startActivity(intent);
                } catch (Exception ex) {
                    PlayerLauncher2.launchPlayer(task.handler.main, "mainplayer", "true", task.handler.item.getMediaNo(),
                                                 task.handler.item.getMediaName(), url, type, headers, userAgent);
                }
                break;
            case 2:
                // Goes through the stream probe first, so the cast gets the detected type;
                // StreamTypeResultTask casts only while a device is connected.
                task.handler.main.probeStreamAndPlay(url, type, headers, userAgent, task.handler.item);
                break;
            case 3:
                PlayerLauncher2.launchPlayer(task.handler.main, "popupplayer", "true", task.handler.item.getMediaNo(),
                                             task.handler.item.getMediaName(), url, type, headers, userAgent);
                break;
            case 4:
                PlayerLauncher2.launchPlayer(task.handler.main, "backgroundplayer", "true", task.handler.item.getMediaNo(),
                                             task.handler.item.getMediaName(), url, type, headers, userAgent);
                break;
            case 5:
                // Downloading needs storage permission; without it only the permission dialog is
                // shown.
                if (MediaUtils.hasStoragePermission(task.handler.main)) {
                    PlayerLauncher2.launchPlayer(task.handler.main, "downloadservice", "true", task.handler.item.getMediaNo(),
                                                 task.handler.item.getMediaName(), url, type, headers, userAgent);
                } else {
                    MediaUtils.showPermissionDialog(task.handler.main);
                }
                break;
            case 6:
                task.handler.main.setDragMode(true);
                break;
            case 7:
                // Resets "LastUpdate" to 0 and clears "MediaListHash" before refreshing. commit is
                // used because the refresh must not start before these values are written, and
                // onRefresh fetches only when no filter is active.
                SharedPreferences.Editor editor = task.handler.main.preferences.edit();
                editor.putLong("LastUpdate", 0);
                editor.putString("MediaListHash", "");
                if (editor.commit()) {
                    task.handler.main.onRefresh();
                }
                break;
            case 8:
                task.handler.main.toggleLayout();
                break;
        }
    }
}
