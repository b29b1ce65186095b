/*
 * Worker-thread half of the "pattern" open type. It downloads the source at url, extracts a single
 * link with patternText and linkIndex, and posts the result to PatternResultHandler on the UI
 * thread. MediaOpener constructs it and starts it on a new Thread, and the handler reads this
 * object's fields and dialog to finish the job.
 */
package app.hls.proxy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

class PatternFetchTask implements Runnable {
    final String url;
    final String headers;
    final String userAgent;
    final Activity activity;
    final String mediaNo;
    final String mediaName;
    final String mediaType;
    final String playerType;
    final String playerControl;
    final String openType;
    final String patternText;
    final String staticText;
    final String linkIndex;
    final Handler.Callback callback;
    final ProgressDialog dialog;

    PatternFetchTask(MediaOpener mediaOpener, String mediaUrl, String headers, String userAgent, String patternText, String linkIndex, Activity activity, ProgressDialog dialog, String mediaNo, String mediaName, String mediaType, String playerType, String playerControl, String openType, String staticText, Handler.Callback callback) {
        this.url = mediaUrl;
        this.headers = headers;
        this.userAgent = userAgent;
        this.patternText = patternText;
        this.linkIndex = linkIndex;
        this.activity = activity;
        this.dialog = dialog;
        this.mediaNo = mediaNo;
        this.mediaName = mediaName;
        this.mediaType = mediaType;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.staticText = staticText;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpHelper httpHelper = new HttpHelper();
        final String sourcePlaylist = httpHelper.fetch(url, null, headers, userAgent);
        LinkParser linkParser = new LinkParser();
        // linkIndex is handed to the parser rather than read by the handler, and the handler has
        // no chooser, so a single string comes back and the user is never asked to pick a link.
        final String link = linkParser.parseLinksWithPattern(sourcePlaylist, patternText, linkIndex);
        activity.runOnUiThread(new PatternResultHandler(PatternFetchTask.this, link));
    }
}
