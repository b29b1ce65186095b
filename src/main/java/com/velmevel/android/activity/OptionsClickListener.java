/*
 * Acts on the choice made in a record's options dialog, which RecordClickListener builds. The
 * which index follows that dialog's item order: play, play with, cast, popup, background, share,
 * rename and remove. It holds the record's index in the shared records list, its absolute playlist
 * path, the file and the list row. RenameClickListener, CancelClickListener, MediaUrlHandler and
 * SubtitleSaveTask receive this object to reach those values and the Downloads activity.
 */
package com.velmevel.android.activity;

import app.hls.proxy.AppSession;
import app.hls.proxy.MediaUtils;
import app.hls.proxy.PlayerLauncher2;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.velmevel.android.R;
import com.velmevel.android.service.LocalMediaService;
import com.velmevel.android.service.ProxyService;
import com.velmevel.android.service.TranscodeService;

import java.io.File;

class OptionsClickListener implements DialogInterface.OnClickListener
{
    final RecordClickListener recordListener;
    /**
     * An index into recordListener.records, already mapped from the shown row.
     */
    final int position;
    /**
     * The absolute file path of the record's media, not a network address.
     */
    final String url;
    final File file;
    /**
     * The tapped list row, kept so the remove option can fire its long press.
     */
    final View view;

    OptionsClickListener(RecordClickListener recordListener, int position, String url, File file, View view)
    {
        this.recordListener = recordListener;
        this.position = position;
        this.url = url;
        this.file = file;
        this.view = view;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The case numbers must stay in step with the order of optionList in RecordClickListener;
        // any other index does nothing.
        switch (which)
        {
            case 0:
                //OPEN VIDEO LOCATION WITH PLAYER...
                PlayerLauncher2.launchPlayer(recordListener.downloads,
                        "mainplayer", "true",
                        recordListener.records.get(position).getRecordNo(),
                        recordListener.records.get(position).getRecordName(),
                        url, null, null, null);
                break;
            case 1:
                //LAUNCH PLAY WITH DIALOG...
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    // The path is parsed as a Uri without a scheme. If no installed app takes it,
                    // startActivity throws, and the catch falls back to the main player.
                    i.setDataAndType(Uri.parse(url), "video/*");
                    recordListener.downloads.startActivity(i);
                } catch (Exception e) {
                    //FALL BACK TO MAIN PLAYER...
                    PlayerLauncher2.launchPlayer(recordListener.downloads,
                            "mainplayer", "true",
                            recordListener.records.get(position).getRecordNo(),
                            recordListener.records.get(position).getRecordName(),
                            url, null, null, null);
                }
                break;
            // Casting needs a connected device. LocalMediaService is started only if it is not
            // running, ProxyService and TranscodeService are stopped, and the rest continues on a
            // worker thread.
            case 2:
                //PLAY THROUGH CHROMECAST...
                if (recordListener.downloads.isCastConnected())
                {
                    //START LOCAL MEDIA SERVICE IF NOT RUNNING...
                    if (!AppSession.isServiceRunning(recordListener.downloads, LocalMediaService.class)) {
                        MediaUtils.startServiceCompat(recordListener.downloads, new Intent(recordListener.downloads, LocalMediaService.class));
                    }

                    //STOP PREVIOUS MEDIA PROXY IF, ANY...
                    recordListener.downloads.stopService(new Intent(recordListener.downloads, ProxyService.class));
                    recordListener.downloads.stopService(new Intent(recordListener.downloads, TranscodeService.class));

                    //SHOW PROGRESS...
                    ProgressDialog progressDialog = new ProgressDialog(recordListener.downloads);
                    progressDialog.setTitle(recordListener.records.get(position).getRecordName());
                    progressDialog.setMessage(recordListener.downloads.getString(R.string.file_loading_Message));
                    // The dialog cannot be cancelled; CastMediaTask dismisses it after the cast
                    // call.
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    //SAVE SUBTITLE FILES AND CAST MEDIA...
                    new Thread(new SubtitleSaveTask(this, progressDialog)).start();
                }
                else
                {
                    Toast.makeText(recordListener.downloads, recordListener.downloads.getString(R.string.mediaList_CastError), Toast.LENGTH_SHORT).show();
                }
                break;
            case 3:
                //PLAY WITH POPUP PLAYER...
                PlayerLauncher2.launchPlayer(recordListener.downloads,
                        "popupplayer", "true",
                        recordListener.records.get(position).getRecordNo(),
                        recordListener.records.get(position).getRecordName(),
                        url, null, null, null);
                break;

            case 4:
                //PLAY WITH BACKGROUND PLAYER...
                PlayerLauncher2.launchPlayer(recordListener.downloads,
                        "backgroundplayer", "true",
                        recordListener.records.get(position).getRecordNo(),
                        recordListener.records.get(position).getRecordName(),
                        url, null, null, null);
                break;

            case 5:
                //SHARE...
                if(url.endsWith(".m3u8"))
                {
                    //REQUEST MEDIA URL BEFORE SHARING...
                    MediaUtils.requestMediaUrl(recordListener.downloads, url, new MediaUrlHandler(this));
                }
                else
                {
                    //SHARE FILE DIRECT...
                    MediaUtils.shareMedia(recordListener.downloads, recordListener.records.get(position).getRecordName(), url);
                }
                break;
            case 6:
                //RENAME...
                AlertDialog.Builder builder = new AlertDialog.Builder(recordListener.downloads);
                builder.setView(R.layout.dialog_rename);
                builder.setCancelable(true);
                // The OK listener reads the typed text through downloads.renameInput, which is set
                // just below.
                builder.setPositiveButton(android.R.string.ok, new RenameClickListener(this));
                builder.setNegativeButton(android.R.string.cancel, new CancelClickListener(this));

                //SHOW DIALOG
                AlertDialog renameDialog = builder.create();
                renameDialog.show();

                //GET LAYOUT FROM DIALOG...
                recordListener.downloads.renameInput = renameDialog.findViewById(R.id.Rename);
                if (recordListener.downloads.renameInput != null) {
                    if (recordListener.downloads.useDarkTheme) {
                        recordListener.downloads.renameInput.setBackground(ContextCompat.getDrawable(recordListener.downloads, R.drawable.buttonshape_dark));
                    }
                    // The field starts with the current name, so the user edits rather than
                    // retypes it.
                    recordListener.downloads.renameInput.setText(recordListener.records.get(position).getRecordName());
                }
                break;
            case 7:
                //SHOW REMOVE DIALOG FOR THE SELECTED ITEM...
                view.performLongClick();
                break;
            default:
                break;
        }
    }
}
