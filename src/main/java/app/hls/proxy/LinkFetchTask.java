/*
 * Fetches a playlist off the UI thread and hands the parsed link list to LinkSelector on the UI
 * thread. MediaOpener builds it for the "graphm3u8" open type and starts it on a new Thread. run
 * does the network fetch and the parsing, then posts LinkSelector, which reads this object's
 * fields to dismiss the dialog and build the result message.
 */
package app.hls.proxy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;

class LinkFetchTask implements Runnable {
    /**
     * The fields are final and set before Thread.start, so the worker thread and the UI-thread
     * LinkSelector both see the same values without further locking.
     */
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

    LinkFetchTask(MediaOpener mediaOpener, String mediaUrl, String headers, String userAgent, Activity activity, ProgressDialog dialog, String linkIndex, String mediaName, String mediaNo, String mediaType, String playerType, String playerControl, String openType, String patternText, String staticText, Handler.Callback callback) {
        this.url = mediaUrl;
        this.headers = headers;
        this.userAgent = userAgent;
        this.activity = activity;
        this.dialog = dialog;
        this.linkIndex = linkIndex;
        this.mediaName = mediaName;
        this.mediaNo = mediaNo;
        this.mediaType = mediaType;
        this.playerType = playerType;
        this.playerControl = playerControl;
        this.openType = openType;
        this.patternText = patternText;
        this.staticText = staticText;
        this.callback = callback;
    }

    @Override
    public void run() {
        HttpHelper httpHelper = new HttpHelper();
        final String sourcePlaylist = httpHelper.fetch(url, null, headers, userAgent);
        LinkParser linkParser = new LinkParser();
        final String links = linkParser.parseLinks(sourcePlaylist);
        // LinkSelector treats "", "error" and "notfound" as failures, so run passes the parser's
        // string on without checking it.
        activity.runOnUiThread(new LinkSelector(LinkFetchTask.this, links));
    }
}
