/*
 * Finishes a stream probe on the UI thread. It dismisses the progress dialog and casts the item
 * only when a device is still connected and the probe reached the stream, passing the detected
 * type and the "UseProxy" setting. When the activity is finishing, nothing is done, and the dialog
 * is not dismissed.
 */
package com.velmevel.android.activity;

import app.hls.proxy.CastLauncher;

class StreamTypeResultTask implements Runnable {

    private final boolean isOnline;
    private final String checkedType;
    private final StreamTypeProbe probe;

    StreamTypeResultTask(StreamTypeProbe probe, boolean isOnline, String checkedType) {
        this.probe = probe;
        this.isOnline = isOnline;
        this.checkedType = checkedType;
    }

    @Override
    public void run() {
        if (!probe.main.isFinishing()) {

            probe.dialog.dismiss();

            // The connection is checked again here because the device may have disconnected while
            // the probe ran.
            if (probe.main.isCastConnected() && isOnline) {
                boolean useProxy = probe.main.preferences.getBoolean("UseProxy", false);
                CastLauncher.castMedia(probe.main, probe.item.getMediaName(), probe.item.getDescription(), probe.item.getMediaLogo(),
                                    probe.url, checkedType, null, probe.headers, probe.userAgent, useProxy, 0);
            }
        }
    }
}
