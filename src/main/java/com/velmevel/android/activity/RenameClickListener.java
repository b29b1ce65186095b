/*
 * Handles the OK button of the rename dialog. It reads the trimmed text from
 * Downloads.renameInput, sets it as the record's name in the shared list and refreshes the
 * adapter. It then rewrites the record's info.txt with the new name and the other four fields.
 */
package com.velmevel.android.activity;

import app.hls.proxy.FileUtils;

import android.content.DialogInterface;

import java.io.File;

import org.json.JSONObject;

class RenameClickListener implements DialogInterface.OnClickListener
{
    final OptionsClickListener options;

    RenameClickListener(OptionsClickListener options)
    {
        this.options = options;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        //GET NEW NAME VALUE...
        String name = this.options.recordListener.downloads.renameInput.getText().toString().trim();

        //SET MEDIA NAME...
        options.recordListener.records.get(options.position).setRecordName(name);

        //REFRESH LIST...
        options.recordListener.downloads.adapter.notifyDataSetChanged();

        //SAVE NEW RECORD NAME IN INFO FILE...
        String infoFileLocation = options.file.getParent() + "/info.txt";
        File fileInfo = new File(infoFileLocation);
        if(fileInfo.exists())
        {
            // The file is replaced by deleting and rewriting it. If the delete fails, the on-disk
            // name stays old while the list already shows the new one.
            if(fileInfo.delete())
            {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("RecordNo", options.recordListener.records.get(options.position).getRecordNo());
                    jsonObject.put("RecordName", name);
                    jsonObject.put("Description", options.recordListener.records.get(options.position).getDescription());
                    jsonObject.put("RecordDate", options.recordListener.records.get(options.position).getRecordDate());
                    jsonObject.put("PlaylistFile", options.recordListener.records.get(options.position).getPlaylistUrl());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                //SAVE TO FILE...
                FileUtils.writeTextFile(infoFileLocation, jsonObject.toString());
            }
        }
    }
}
