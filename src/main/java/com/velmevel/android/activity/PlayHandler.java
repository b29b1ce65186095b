/*
 * Receives MediaOpener's result for a tapped item and, 100 ms later, runs PlayTask with a copy,
 * since the Looper recycles the original after dispatch.
 */
package com.velmevel.android.activity;

import app.media.list.MediaItem;

import android.os.Handler;
import android.os.Message;

class PlayHandler implements Handler.Callback {

    final MediaItem item;
    final Main main;

    PlayHandler(Main main, MediaItem item) {
        this.main = main;
        this.item = item;
    }

    @Override
    public boolean handleMessage(Message message) {
        Message msg = Message.obtain(message);
        new Handler().postDelayed(new PlayTask(this, msg), 100);

        return false;
    }
}
