/*
 * Runs on the UI thread after LinkFetchTask and decides how the parsed links are opened. Failure
 * markers show a toast. A JSON array with more than one link and an empty linkIndex shows a
 * chooser whose taps go to LinkItemClickListener. Otherwise linkIndex picks one link directly, and
 * the result goes to the task's callback as a Bundle message.
 */
package app.hls.proxy;

import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velmevel.android.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

class LinkSelector implements Runnable {
    final LinkFetchTask task;
    final String links;

    LinkSelector(LinkFetchTask task, String links) {
        this.task = task;
        this.links = links;
    }

                    @Override
                    public void run() {
                        // The activity may have finished while the fetch ran, so this check comes
                        // first to avoid dismissing the dialog or showing a toast against a
                        // finishing window.
                        if (!task.activity.isFinishing()) {
                            task.dialog.dismiss();
                            // "notfound" gets its own message, while "" and "error" share the
                            // generic error message.
                            if (links.equals("") || links.equals("error") || links.equals("notfound")) {
                                if (links.equals("notfound")) {
                                    Toast.makeText(task.activity, task.activity.getString(R.string.opentype_Notfound), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(task.activity, task.activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                try {
                                    // A string that is not a JSON array throws here and lands in
                                    // the outer catch, so nothing opens and no toast is shown;
                                    // only a stack trace is printed.
                                    JSONArray root = new JSONArray(links);
                                    // The chooser appears only when there is a real choice and no
                                    // index was preset; a single link, or any non-empty linkIndex,
                                    // goes to the else branch. A null linkIndex throws on equals
                                    // and ends in the outer catch.
                                    if (root.length() > 1 && task.linkIndex.equals("")) {
                                        List<CharSequence> list = new ArrayList<>();
                                        // Labels count from 1 for display while array positions
                                        // count from 0, so three links give "Link 1", "Link 2" and
                                        // "Link 3".
                                        for (int x = 1; x <= root.length(); x++) {
                                            list.add("Link " + x);
                                        }
                                        CharSequence[] seqList = list.toArray(new CharSequence[list.size()]);
                                        AlertDialog.Builder builder= new AlertDialog.Builder(task.activity);
                                        builder.setTitle(task.mediaName);
                                        // The listener gets the array itself rather than the
                                        // labels, so it can map the tapped position back to a URL.
                                        builder.setItems(seqList, new LinkItemClickListener(LinkSelector.this, root));
                                        builder.show();
                                    } else {
                                        // "last" selects length-1. A number is used only when it
                                        // is a position in the array, and anything else keeps 0.
                                        // For example, linkIndex "5" with three links opens the
                                        // first one.
                                        int x = 0;
                                        try {
                                            if (task.linkIndex.equals("last")) {
                                                x = root.length() - 1;
                                            } else {
                                                int index = Integer.valueOf(task.linkIndex);
                                                if (index >= 0 && index < root.length()) {
                                                    x = index;
                                                }
                                            }
                                        } catch(Exception e) {
                                            // an unusable index keeps the first link
                                        }
                                        // An empty array reaches here with x as 0, or -1 for
                                        // "last". getString then throws, the exception is caught
                                        // below, and nothing opens.
                                        try {
                                            Bundle bundle = new Bundle();
                                            bundle.putString("MediaNo", task.mediaNo);
                                            bundle.putString("MediaName", task.mediaName);
                                            bundle.putString("MediaUrl", root.getString(x));
                                            bundle.putString("MediaType", task.mediaType);
                                            bundle.putString("PlayerType", task.playerType);
                                            bundle.putString("PlayerControl", task.playerControl);
                                            bundle.putString("OpenType", task.openType);
                                            bundle.putString("PatternText", task.patternText);
                                            bundle.putString("StaticText", task.staticText);
                                            bundle.putString("LinkIndex", task.linkIndex);
                                            bundle.putString("Headers", task.headers);
                                            bundle.putString("UserAgent", task.userAgent);
                                            Message message = new Message();
                                            message.setData(bundle);
                                            // The callback runs on the UI thread, inside this
                                            // Runnable.
                                            task.callback.handleMessage(message);
                                        } catch(Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
}
