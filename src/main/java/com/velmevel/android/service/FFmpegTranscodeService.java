/*
 * Service with no behaviour of its own that cannot be bound.
 */
package com.velmevel.android.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FFmpegTranscodeService extends Service {
    public FFmpegTranscodeService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
