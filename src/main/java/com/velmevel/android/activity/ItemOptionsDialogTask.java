/*
 * Builds and shows the long-press option dialog for one media item once MediaOpener has resolved
 * its stream details. ItemOptionsHandler posts this task with a copy of the resolved Message, and
 * run reads the url, type, headers and user agent from that message's Bundle. Items whose player
 * type plays media get a nine-entry menu of play, cast, download and list actions; every other
 * type gets a three-entry menu of list actions. The tapped row index goes to PlayerOptionListener
 * or SortOptionListener, which map indices to actions, so the order of the options built here must
 * match the case numbers there.
 */
package com.velmevel.android.activity;

import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.velmevel.android.R;

import java.util.ArrayList;
import java.util.List;

class ItemOptionsDialogTask implements Runnable {

    private final Message msg;
    /**
     * Package-private so the two option listeners can reach the activity and the item through this
     * task.
     */
    final ItemOptionsHandler handler;

    ItemOptionsDialogTask(ItemOptionsHandler handler, final Message message) {
        this.handler = handler;
        this.msg = message;
    }

    @Override
    public void run() {
        // Get the correct media url
        String mediaUrl = msg.getData().getString("MediaUrl");

        // Get the correct media type
        String mediaType;
        // A url containing "/hls/" is always treated as m3u8, whatever type the opener reported;
        // otherwise the Bundle value is used, and it is null when the key is absent.
        if (mediaUrl != null && mediaUrl.contains("/hls/")) {
            mediaType = "m3u8";
        } else {
            mediaType = msg.getData().getString("MediaType");
        }

        String headers = msg.getData().getString("Headers");
        String userAgent = msg.getData().getString("UserAgent");

        // The seven player types listed first are the same set PlayTask sends to casting, so both
        // paths agree on which items can be played or cast.
        switch (handler.item.getPlayerType()) {
            case "defaultplayer":
            case "vitamioplayer":
            case "mediaplayer":
            case "mainplayer":
            case "backgroundplayer":
            case "defaultserviceplayer":
            case "vitamioserviceplayer":
                // The dialog is posted after a delay, so the activity may be closing by the time
                // this runs; showing a dialog on a finishing activity is skipped.
                if (!handler.main.isFinishing()) {

                    // Entry positions 0 to 8 are the case numbers handled by PlayerOptionListener;
                    // adding, removing or reordering an entry shifts every action after it.
                    List<String> options = new ArrayList<>();

                    options.add(handler.main.getString(R.string.open_menu_Play));
                    options.add(handler.main.getString(R.string.open_menu_PlayWith));
                    options.add(handler.main.getString(R.string.open_menu_PlayWithChromecast));
                    options.add(handler.main.getString(R.string.open_menu_PopupPlay));
                    options.add(handler.main.getString(R.string.open_menu_BackgroundPlay));
                    options.add(handler.main.getString(R.string.open_menu_Download));
                    options.add(handler.main.getString(R.string.open_menu_Sort));
                    options.add(handler.main.getString(R.string.open_menu_Reset));

                    // The last entry names the layout the user can switch to, so its label is the
                    // opposite of the current "UseGridView" setting, while its index stays the
                    // same.
                    boolean useGridView = handler.main.preferences.getBoolean("UseGridView", false);

                    if (useGridView) {
                        options.add(handler.main.getString(R.string.open_menu_ListView));
                    } else {
                        options.add(handler.main.getString(R.string.open_menu_GridView));
                    }

                    CharSequence[] charSequence = options.toArray(new CharSequence[options.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(handler.main);
                    builder.setTitle(handler.item.getMediaName());
                    builder.setItems(charSequence, new PlayerOptionListener(this, mediaUrl, mediaType, headers, userAgent));
                    builder.show();
                }
                break;
            // "none" and any unknown player type get only sort, reset and layout switch, at
            // indices 0 to 2 as SortOptionListener expects.
            case "none":
            default:
                if (!handler.main.isFinishing()) {

                    List<String> options = new ArrayList<>();

                    options.add(handler.main.getString(R.string.open_menu_Sort));
                    options.add(handler.main.getString(R.string.open_menu_Reset));

                    boolean useGridView = handler.main.preferences.getBoolean("UseGridView", false);

                    if (useGridView) {
                        options.add(handler.main.getString(R.string.open_menu_ListView));
                    } else {
                        options.add(handler.main.getString(R.string.open_menu_GridView));
                    }

                    CharSequence[] charSequence = options.toArray(new CharSequence[options.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(handler.main);
                    builder.setTitle(handler.item.getMediaName());
                    builder.setItems(charSequence, new SortOptionListener(this));
                    builder.show();
                }
                break;
        }
    }
}
