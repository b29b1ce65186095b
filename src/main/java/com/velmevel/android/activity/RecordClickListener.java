/*
 * Handles a tap on a recording in the Downloads list. It maps the shown row to an index in the
 * shared records list and stops the background and popup players. If the playlist file still
 * exists, it closes an HLS playlist that is not being recorded, then opens the options dialog. The
 * choice goes to an OptionsClickListener that holds this listener, so basePath, records and the
 * activity are reachable from every option.
 */
package com.velmevel.android.activity;

import app.media.list.RecordItem;
import app.hls.proxy.AppSession;
import app.hls.proxy.FileUtils;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.app.AlertDialog;

import com.velmevel.android.R;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.playertype.PopupPlayer;
import com.velmevel.android.service.FileDownloadService;
import com.velmevel.android.service.HLSRecordService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class RecordClickListener implements AdapterView.OnItemClickListener
{
    final String basePath;
    /**
     * The same list object that Downloads fills and the adapter shows, so edits made through it
     * appear in the list.
     */
    final List<RecordItem> records;
    final Downloads downloads;

    RecordClickListener(Downloads downloads, String basePath, List<RecordItem> records)
    {
        this.downloads = downloads;
        this.basePath = basePath;
        this.records = records;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int shownPosition, long id)
    {
        // The clicked item is found by identity, since search filtering can make shown rows differ
        // from list indices.
        final int position = records.indexOf(parent.getItemAtPosition(shownPosition));
        //STOP BACKGROUND AND POPUP PLAYERS...
        downloads.stopService(new Intent(downloads, BackgroundPlayer.class));
        downloads.stopService(new Intent(downloads, PopupPlayer.class));

        //LOAD RECORD INFO...
        final File file = new File(basePath + records.get(position).getPlaylistUrl());
        // If the playlist file is gone, the tap does nothing.
        if(file.exists())
        {
            String file_url = file.getAbsolutePath();
            //CLOSE THE PLAYLIST IF IT IS NOT BEING RECORDED...
            if(file.getAbsolutePath().endsWith("playlist.m3u8"))
            {
                // The playlist is closed when neither the download nor the record service is
                // running, or when RecordMediaNo names a different record. For example, if
                // HLSRecordService runs with RecordMediaNo "12" and this record is "12", both
                // sides are false and the playlist stays open.
                if((!AppSession.isServiceRunning(downloads, FileDownloadService.class) && !AppSession.isServiceRunning(downloads, HLSRecordService.class))
                        ||
                        !records.get(position).getRecordNo().equals(downloads.prefs.getString("RecordMediaNo","")))
                {
                    String m3u8Playlist = FileUtils.readFile(file_url);
                    // #EXT-X-ENDLIST marks an HLS playlist as complete; the check keeps it from
                    // being appended twice.
                    if(!m3u8Playlist.contains("#EXT-X-ENDLIST"))
                    {
                        FileUtils.appendLine(file_url, "#EXT-X-ENDLIST");
                    }
                }
            }

            //LOAD OPEN OPTIONS DIALOG...
            List<CharSequence> optionList = new ArrayList<>();
            optionList.add(downloads.getString(R.string.open_menu_Play));
            optionList.add(downloads.getString(R.string.open_menu_PlayWith));
            optionList.add(downloads.getString(R.string.open_menu_PlayWithChromecast));
            optionList.add(downloads.getString(R.string.open_menu_PopupPlay));
            optionList.add(downloads.getString(R.string.open_menu_BackgroundPlay));
            optionList.add(downloads.getString(R.string.open_menu_Share));
            optionList.add(downloads.getString(R.string.open_menu_Rename));
            optionList.add(downloads.getString(R.string.open_menu_Remove));
            // The order of these entries sets the which index that OptionsClickListener switches
            // on.
            CharSequence[] options = optionList.toArray(new CharSequence[optionList.size()]);

            AlertDialog.Builder builder = new AlertDialog.Builder(downloads);
            builder.setTitle(records.get(position).getRecordName());
            builder.setItems(options, new OptionsClickListener(this, position, file_url, file, view));
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
