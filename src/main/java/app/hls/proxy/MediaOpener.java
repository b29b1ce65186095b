/*
 * Opens a media item according to its openType string. "direct" sends the values straight to the
 * callback. "jsonitem" and "callback" fetch a JSON object that describes another item and re-enter
 * openMedia with it. "graphm3u8", "pattern" and "staticpattern" start a fetch task on a new
 * thread, and that task's UI-thread handler builds the message. Every successful path ends in
 * callback.handleMessage with the same twelve Bundle keys, and every network path shows a progress
 * dialog that its UI-thread handler dismisses.
 */
package app.hls.proxy;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.velmevel.android.R;

import java.util.HashMap;

import org.json.JSONObject;

public class MediaOpener {

    /**
     * Expected on the UI thread, since the network cases create a ProgressDialog and a Toast here,
     * and the "direct" case invokes the callback synchronously on the calling thread. openType
     * must not be null, because a switch on a null String throws NullPointerException.
     */
    public void openMedia(final Activity activity, final String mediaNo, final String mediaName, final String mediaUrl,
                   final String mediaType, final String playerType, final String playerControl,
                   final String openType, final String patternText, final String staticText, final String linkIndex,
                   final String headers, final String userAgent, final Handler.Callback callback) {

        // A finishing activity gets nothing: no dialog, no toast and no callback.
        if (!activity.isFinishing()) {
            switch(openType) {
                case "direct":
                    // These Bundle keys are the contract the callback reads, and every other path
                    // fills the same twelve keys, so a key added here has to be added to all of
                    // them.
                    Bundle bundle = new Bundle();
                    bundle.putString("MediaNo", mediaNo);
                    bundle.putString("MediaName", mediaName);
                    bundle.putString("MediaUrl", mediaUrl);
                    bundle.putString("MediaType", mediaType);
                    bundle.putString("PlayerType", playerType);
                    bundle.putString("PlayerControl", playerControl);
                    bundle.putString("OpenType", openType);
                    bundle.putString("PatternText", patternText);
                    bundle.putString("StaticText", staticText);
                    bundle.putString("LinkIndex", linkIndex);
                    bundle.putString("Headers", headers);
                    bundle.putString("UserAgent", userAgent);
                    Message message = new Message();
                    message.setData(bundle);
                    callback.handleMessage(message);
                    break;
                case "callback":
                    // The four-argument show makes the dialog indeterminate and not cancelable, so
                    // it stays up until the UI-thread handler dismisses it.
                    final ProgressDialog callbackDialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true);
                    callbackDialog.show();
                    Runnable callbackTask = new Runnable() {
                        @Override
                        public void run() {
                            HttpHelper httpHelper = new HttpHelper();
                            // Two requests run in order on this worker thread: first mediaUrl,
                            // then staticText, with the first response passed under the argument
                            // name "source".
                            final String link = httpHelper.fetch(mediaUrl, null, headers, userAgent);

                            HashMap<String, String> passArgs = new HashMap<>();
                            passArgs.put("source", link);

                            // The second response must be a JSON object carrying all twelve item
                            // keys; it is parsed on the UI thread below.
                            final String itemJson = new HttpHelper().fetch(staticText, passArgs, headers, userAgent);

                            // Dismissing the dialog and re-entering openMedia are UI work, so the
                            // result is posted to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        callbackDialog.dismiss();
                                        if (itemJson.equals("") || itemJson.equals("error")) {
                                            Toast.makeText(activity,activity.getString(R.string.opentype_Error),Toast.LENGTH_LONG).show();
                                        } else {
                                            try {
                                                JSONObject root = new JSONObject(itemJson);
                                                // Re-enters openMedia with the item described by the
                                                // response, so that item's own OpenType decides the
                                                // next step. An OpenType of "jsonitem" or "callback"
                                                // leads to another fetch.
                                                openMedia(activity,
                                                        root.getString("MediaNo"),
                                                        root.getString("MediaName"),
                                                        root.getString("MediaUrl"),
                                                        root.getString("MediaType"),
                                                        root.getString("PlayerType"),
                                                        root.getString("PlayerControl"),
                                                        root.getString("OpenType"),
                                                        root.getString("PatternText"),
                                                        root.getString("StaticText"),
                                                        root.getString("LinkIndex"),
                                                        root.getString("Headers"),
                                                        root.getString("UserAgent"),callback);
                                            } catch(Exception e) {
                                                // getString throws when a key is missing, and the
                                                // constructor throws when the text is not a JSON
                                                // object; both cases end in the generic error toast.
                                                // An exception thrown by the nested openMedia or by
                                                // the callback also lands here.
                                                Toast.makeText(activity,activity.getString(R.string.opentype_Error),Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    };
                    new Thread(callbackTask).start();
                    break;
                case "jsonitem":
                    final ProgressDialog dialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true);
                    dialog.show();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            HttpHelper httpHelper = new HttpHelper();
                            // Makes one request, and its body is the JSON item itself, unlike the
                            // "callback" case, which first sends the body to a second URL.
                            final String link = httpHelper.fetch(mediaUrl, null, headers, userAgent);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!activity.isFinishing()) {
                                        dialog.dismiss();
                                        if (link.equals("") || link.equals("error")) {
                                            Toast.makeText(activity,activity.getString(R.string.opentype_Error),Toast.LENGTH_LONG).show();
                                        } else {
                                            try {
                                                JSONObject root = new JSONObject(link);
                                                // Re-enters openMedia the same way as the "callback"
                                                // case, with the fetched object as the new item.
                                                openMedia(activity,
                                                        root.getString("MediaNo"),
                                                        root.getString("MediaName"),
                                                        root.getString("MediaUrl"),
                                                        root.getString("MediaType"),
                                                        root.getString("PlayerType"),
                                                        root.getString("PlayerControl"),
                                                        root.getString("OpenType"),
                                                        root.getString("PatternText"),
                                                        root.getString("StaticText"),
                                                        root.getString("LinkIndex"),
                                                        root.getString("Headers"),
                                                        root.getString("UserAgent"),callback);
                                            } catch(Exception e) {
                                                Toast.makeText(activity,activity.getString(R.string.opentype_Error),Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    };
                    new Thread(runnable).start();
                    break;
                case "graphm3u8":
                    final ProgressDialog graphDialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true);
                    graphDialog.show();
                    // LinkFetchTask carries every value, and the dialog to dismiss, so the
                    // UI-thread LinkSelector can build the message later.
                    LinkFetchTask task = new LinkFetchTask(this, mediaUrl, headers, userAgent, activity, graphDialog, linkIndex, mediaName, mediaNo, mediaType, playerType, playerControl, openType, patternText, staticText, callback);
                    new Thread(task).start();
                    break;
                case "pattern":
                    final ProgressDialog patternDialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true);
                    patternDialog.show();
                    // PatternFetchTask extracts one link using patternText and linkIndex. Its
                    // constructor order differs from those of LinkFetchTask and StaticFetchTask,
                    // so arguments must be matched by position with care.
                    PatternFetchTask ptask = new PatternFetchTask(this, mediaUrl, headers, userAgent, patternText, linkIndex, activity, patternDialog, mediaNo, mediaName, mediaType, playerType, playerControl, openType, staticText, callback);
                    new Thread(ptask).start();
                    break;
                case "staticpattern":
                    final ProgressDialog staticDialog = ProgressDialog.show(activity, "", activity.getString(R.string.opentype_Connecting), true);
                    staticDialog.show();
                    // Does the same fetch as "pattern", but StaticResultHandler puts staticText in
                    // front of the extracted link.
                    StaticFetchTask stask = new StaticFetchTask(this, mediaUrl, headers, userAgent, patternText, linkIndex, activity, staticDialog, mediaNo, mediaName, staticText, mediaType, playerType, playerControl, openType, callback);
                    new Thread(stask).start();
                    break;
                default:
                    // Any other openType value, including a different letter case, shows a short
                    // toast and opens nothing.
                    Toast.makeText(activity,activity.getString(R.string.opentype_IncompatibleContent),Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
