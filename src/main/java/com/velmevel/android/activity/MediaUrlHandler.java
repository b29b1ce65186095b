/*
 * Receives the result of a media URL request that the share option makes for .m3u8 playlists. The
 * media URL stored under "mediaUrl" becomes the record's new playlist path, and info.txt is
 * rewritten to match. The URL is then shared under the record's name.
 */
package com.velmevel.android.activity;

import app.hls.proxy.FileUtils;
import app.hls.proxy.MediaUtils;

import android.os.Handler;
import android.os.Message;

import java.io.File;

import org.json.JSONObject;

class MediaUrlHandler implements Handler.Callback
{
    final OptionsClickListener options;

    MediaUrlHandler(OptionsClickListener options)
    {
        this.options = options;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        String mediaURL = msg.getData().getString("mediaUrl");
        // A message without a mediaUrl entry is ignored; nothing is saved or shared.
        if(mediaURL != null)
        {
            // Stored relative to basePath, in the same form Downloads builds when it loads
            // info.txt.
            options.recordListener.records.get(options.position).setPlaylistUrl(
                    mediaURL.replace(options.recordListener.basePath, ""));

            //SAVE NEW MEDIA URL IN INFO FILE...
            String infoFileLocation = options.file.getParent() + "/info.txt";
            File fileInfo = new File(infoFileLocation);
            if(fileInfo.exists())
            {
                // info.txt is rewritten whole, by deleting it and writing all five keys again. If
                // the delete fails, the old file stays as it is, but sharing still happens.
                if(fileInfo.delete())
                {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("RecordNo", options.recordListener.records.get(options.position).getRecordNo());
                        jsonObject.put("RecordName", options.recordListener.records.get(options.position).getRecordName());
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

            //SHARE MEDIA...
            MediaUtils.shareMedia(options.recordListener.downloads, options.recordListener.records.get(options.position).getRecordName(), mediaURL);
        }

        // Returning false lets the Handler's own handleMessage run as well.
        return false;
    }
}
