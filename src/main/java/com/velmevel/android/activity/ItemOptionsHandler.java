/*
 * Receives MediaOpener's result for a long-pressed item and, 100 ms later on the calling thread,
 * runs ItemOptionsDialogTask with it.
 */
package com.velmevel.android.activity;

import app.media.list.MediaItem;

import android.os.Handler;
import android.os.Message;

class ItemOptionsHandler implements Handler.Callback {

    final MediaItem item;
    final Main main;

    ItemOptionsHandler(Main main, final MediaItem item) {
        this.main = main;
        this.item = item;
    }

    @Override
    public boolean handleMessage(Message message) {

        // The copy is needed because the Looper recycles the original message once handleMessage
        // returns, before the delayed task runs.
        final Message msg = Message.obtain(message);
        new Handler().postDelayed(new ItemOptionsDialogTask(this, msg), 100);

        return false;
    }
}
