/*
 * Worker-thread half of the "staticpattern" open type, doing the same fetch and pattern extraction
 * as PatternFetchTask. The single link it gets is handed to StaticResultHandler on the UI thread,
 * which joins it to staticText. MediaOpener creates the task with the progress dialog it shows and
 * starts it on a new Thread.
 */
package app.hls.proxy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

class StaticFetchTask implements Runnable {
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
    /**
     * run does not read this; it is kept for StaticResultHandler, which puts it in front of the
     * extracted link.
     */
    final String staticText;
    final String linkIndex;
    final Handler.Callback callback;
    final ProgressDialog dialog;

    StaticFetchTask(MediaOpener mediaOpener, String mediaUrl, String headers, String userAgent, String patternText, String linkIndex, Activity activity, ProgressDialog dialog, String mediaNo, String mediaName, String staticText, String mediaType, String playerType, String playerControl, String openType, Handler.Callback callback) {
        this.url = mediaUrl;
        this.headers = headers;
        this.userAgent = userAgent;
        this.patternText = patternText;
        this.linkIndex = linkIndex;
        this.activity = activity;
        this.dialog = dialog;
        this.mediaNo = mediaNo;
        this.mediaName = mediaName;
        this.staticText = staticText;
        this.mediaType = mediaType;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpHelper httpHelper = new HttpHelper();
        // Runs on the worker thread, so this fetch can block without freezing the UI.
        final String sourcePlaylist = httpHelper.fetch(url, null, headers, userAgent);
        LinkParser linkParser = new LinkParser();
        final String link = linkParser.parseLinksWithPattern(sourcePlaylist, patternText, linkIndex);
        activity.runOnUiThread(new StaticResultHandler(StaticFetchTask.this, link));
    }
}
