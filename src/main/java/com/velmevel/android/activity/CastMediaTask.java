/*
 * Runs on the UI thread once SubtitleSaveTask has stored the subtitle list. It builds a thumbnail
 * URL from the device's local IP address and the playlist's folder, and casts the selected record
 * with its name and description. It then dismisses the progress dialog that OptionsClickListener
 * showed before the work began.
 */
package com.velmevel.android.activity;

import app.hls.proxy.CastLauncher;
import app.hls.proxy.MediaUtils;

class CastMediaTask implements Runnable
{
    final SubtitleSaveTask saveTask;

    CastMediaTask(SubtitleSaveTask saveTask)
    {
        this.saveTask = saveTask;
    }

    @Override
    public void run()
    {
        String ipAddress = MediaUtils.getLocalIpAddress();
        String playlistPath = saveTask.options.url;
        String imageUrl = "http://" + ipAddress+ ":3489"
                + playlistPath.substring(0, playlistPath.lastIndexOf("/") + 1)
                + "thumb.jpg";
        CastLauncher.castMedia(saveTask.options.recordListener.downloads,
                saveTask.options.recordListener.records.get(saveTask.options.position).getRecordName(),
                saveTask.options.recordListener.records.get(saveTask.options.position).getDescription(),
                imageUrl, saveTask.options.url, null, null, null, null, false, 1);

        saveTask.progressDialog.dismiss();
    }
}
