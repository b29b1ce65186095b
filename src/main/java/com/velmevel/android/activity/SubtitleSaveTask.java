/*
 * Runs on the worker thread that the cast option starts. It lists the subtitle files in the
 * record's folder and stores that list in prefs under CastPlayer_SubtitleFiles. It then posts
 * CastMediaTask to the UI thread, passing itself so that task can reach the options and the
 * progress dialog.
 */
package com.velmevel.android.activity;

import app.hls.proxy.SubtitleConverter;

import android.app.ProgressDialog;
import android.content.SharedPreferences;

class SubtitleSaveTask implements Runnable
{
    final OptionsClickListener options;
    final ProgressDialog progressDialog;

    SubtitleSaveTask(OptionsClickListener options, ProgressDialog progressDialog)
    {
        this.options = options;
        this.progressDialog = progressDialog;
    }

    @Override
    public void run()
    {
        String currentDir = options.file.getParent();
        String subtitleFiles = SubtitleConverter.listSubtitleFiles(currentDir);
        //POPULATE PREFERENCES WITH SUBTITLE LIST...
        SharedPreferences.Editor editor = options.recordListener.downloads.prefs.edit();
        editor.putString("CastPlayer_SubtitleFiles", subtitleFiles);
        // apply updates the in-memory prefs at once and writes to disk later, so the cast player's
        // later reads see the new list.
        editor.apply();
        //LOAD CAST MEDIA...
        options.recordListener.downloads.runOnUiThread(new CastMediaTask(this));
    }
}
