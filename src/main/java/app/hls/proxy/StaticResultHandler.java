/*
 * UI-thread end of the "staticpattern" open type. After the activity check it dismisses the dialog
 * and turns "notfound", "error" and "" into toasts. Otherwise it sends the callback a message
 * whose MediaUrl is staticText followed by the extracted link.
 */
package app.hls.proxy;

import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.velmevel.android.R;

class StaticResultHandler implements Runnable {
    final StaticFetchTask task;
    final String link;

    StaticResultHandler(StaticFetchTask task, String link) {
        this.task = task;
        this.link = link;
    }

    @Override
    public void run() {
        // A finishing activity gets no dismissal, no toast and no callback.
        if (!task.activity.isFinishing()) {
            task.dialog.dismiss();
            if (link.equals("") || link.equals("error") || link.equals("notfound")) {
                if (link.equals("notfound")) {
                    Toast.makeText(task.activity, task.activity.getString(R.string.opentype_Notfound), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(task.activity, task.activity.getString(R.string.opentype_Error), Toast.LENGTH_LONG).show();
                }
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("MediaNo", task.mediaNo);
                bundle.putString("MediaName", task.mediaName);
                // This is plain concatenation with no separator added, so staticText "base/" and
                // link "a.m3u8" give "base/a.m3u8", while "base" would give "basea.m3u8".
                bundle.putString("MediaUrl", task.staticText + link);
                bundle.putString("MediaType", task.mediaType);
                bundle.putString("PlayerType", task.playerType);
                bundle.putString("PlayerControl", task.playerControl);
                bundle.putString("OpenType", task.openType);
                bundle.putString("PatternText", task.patternText);
                // staticText is also sent on its own under its own key, so the receiver sees both
                // the base and the full joined URL.
                bundle.putString("StaticText", task.staticText);
                bundle.putString("LinkIndex", task.linkIndex);
                bundle.putString("Headers", task.headers);
                bundle.putString("UserAgent", task.userAgent);
                Message message = new Message();
                message.setData(bundle);
                task.callback.handleMessage(message);
            }
        }
    }
}
