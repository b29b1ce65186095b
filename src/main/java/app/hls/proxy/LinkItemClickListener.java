/*
 * Turns a tap in the multi-link chooser into the same twelve-key message that the other open paths
 * send. LinkSelector builds it with the parsed JSON array; the tapped position picks the URL, and
 * every other value comes from the LinkFetchTask behind the selector.
 */
package app.hls.proxy;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;

import org.json.JSONArray;

class LinkItemClickListener implements DialogInterface.OnClickListener {
    final LinkSelector selector;
    final JSONArray links;


        LinkItemClickListener(LinkSelector selector, JSONArray links) {
        this.selector = selector;
        this.links = links;
        }

                                @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                Bundle bundle = new Bundle();
                bundle.putString("MediaNo", selector.task.mediaNo);
                bundle.putString("MediaName", selector.task.mediaName);
                // which is the 0-based row of the tapped label, and the labels were added in array
                // order, so tapping "Link 2" reads links.getString(1).
                bundle.putString("MediaUrl", links.getString(which));
                bundle.putString("MediaType", selector.task.mediaType);
                bundle.putString("PlayerType", selector.task.playerType);
                bundle.putString("PlayerControl", selector.task.playerControl);
                bundle.putString("OpenType", selector.task.openType);
                bundle.putString("PatternText", selector.task.patternText);
                bundle.putString("StaticText", selector.task.staticText);
                bundle.putString("LinkIndex", selector.task.linkIndex);
                bundle.putString("Headers", selector.task.headers);
                bundle.putString("UserAgent", selector.task.userAgent);
                Message message = new Message();
                message.setData(bundle);
                selector.task.callback.handleMessage(message);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
}
