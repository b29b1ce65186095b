/*
 * Runs on the worker thread started by Main.probeStreamAndPlay and checks the stream before
 * casting. For http and https urls it opens a connection with the item's headers and user agent
 * and reads the start of the response. Text beginning "#extm3u" makes the type m3u8 and text
 * containing "<mpd " makes it mpd; otherwise the passed type is kept. A missing connection marks
 * the stream offline, while a read error keeps the passed type and still counts as online. Other
 * url schemes skip the probe.
 */
package com.velmevel.android.activity;

import app.media.list.MediaItem;
import app.hls.proxy.HttpHelper;

import android.app.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

class StreamTypeProbe implements Runnable {

    final Main main;
    private final String type;
    final String url;
    final String headers;
    final String userAgent;
    final ProgressDialog dialog;
    final MediaItem item;

    StreamTypeProbe(Main main, String type, String url, String headers, String userAgent, ProgressDialog dialog, MediaItem item) {
        this.main = main;
        this.type = type;
        this.url = url;
        this.headers = headers;
        this.userAgent = userAgent;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void run() {
        boolean isOnline = true;

        String checkedType = type;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            HttpHelper helper = new HttpHelper();
            HttpURLConnection urlConnection = helper.openConnection(url, null, headers, userAgent);
            if (urlConnection == null) {
                isOnline = false;
            } else {
                try {
                    // Detect the stream type from the first bytes of the response
                    InputStream inputStream = urlConnection.getInputStream();
                    // Only one read is made, so the check sees whatever the first read returns, at
                    // most 4096 bytes.
                    byte[] buffer = new byte[1024 * 4];
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    int bytes = inputStream.read(buffer);
                    if (bytes >= 0) {
                        out.write(buffer, 0, bytes);
                        // The text is decoded as US-ASCII, trimmed and lowercased, so leading
                        // whitespace and letter case do not affect the matches.
                        String temp = new String(out.toByteArray(), "US-ASCII").trim().toLowerCase();
                        if (temp.startsWith("#extm3u")) {
                            checkedType = "m3u8";
                        } else if (temp.contains("<mpd ")) {
                            checkedType = "mpd";
                        }
                    }
                    inputStream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                urlConnection.disconnect();
            }
        }
        // The result always goes back to the UI thread, which is the only place the progress
        // dialog is dismissed.
        main.runOnUiThread(new StreamTypeResultTask(this, isOnline, checkedType));
    }
}
