/*
 * Runs a foreground service that, on each start command with an intent, shows a notification,
 * resets the shared static playback fields and starts a DlnaHlsServer for the intent's media URL,
 * headers and user agent, replacing any server already running. The server reports back through a
 * ResultReceiver on the main looper, whose result code 100 sets the duration and start position
 * that other classes read from the static fields. Tapping the notification broadcasts a stop
 * action that stopReceiver turns into stopService. onDestroy then stops the server, unregisters
 * the receiver and removes the notification.
 */
package com.velmevel.android.service;

import app.hls.proxy.DlnaHlsServer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;

/**
 * Foreground service that runs a DlnaHlsServer on port 3491 for one HLS playlist (extras MediaName,
 * MediaUrl, Headers, UserAgent), so devices that cannot play HLS get it as one MPEG stream at
 * /stream.mpeg?startPosition=N.
 */
public class TranscodeService extends Service {

    /** Length of the playlist in seconds, -1 while it is live. */
    public static double duration = -1;
    /** Second of the media that the device's position 0 stands for; PlaybackController sets it on a seek. */
    public static double startPosition = 0;
    /** Start of the segment the stream began with, in seconds. */
    public static double positionSeconds = 0;

    /**
     * The one running server; null before the first start command with an intent and again after
     * onDestroy.
     */
    private DlnaHlsServer server;

    /**
     * Registered in onStartCommand for the same action string the notification's PendingIntent
     * broadcasts, so a tap ends in onDestroy through stopService.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, TranscodeService.class));
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The service can be destroyed without ever having received an intent, in which case no
        // server exists.
        if (server != null) {
            server.stop();
            server = null;
        }
        // unregisterReceiver throws if the receiver was never registered, for example when only
        // null intents arrived; catching it lets stopForeground still run.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent sets up nothing, and the service still returns START_NOT_STICKY.
        if (intent != null) {
            // A tap broadcasts TranscodeServiceStop, and stopReceiver then stops this service.
            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.TranscodeServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "TranscodeService")
                    .setTicker(getString(R.string.webservice_Ticker))
                    .setContentTitle(intent.getStringExtra("MediaName"))
                    .setContentText(getString(R.string.webservice_ContentText))
                    .setSmallIcon(R.drawable.ic_stat_localmedia)
                    .setContentIntent(contentIntent)
                    .setWhen(System.currentTimeMillis());

            // Notification channels only exist from Android O; creating one that already exists
            // with the same values does nothing, so repeated starts are harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(new NotificationChannel("TranscodeService", "Transcode Service", NotificationManager.IMPORTANCE_MIN));
                }
            }

            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps "clear all" from dismissing the notification while the stream
            // runs.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 7 keeps this notification apart from the local media (5) and proxy (6) ones.
            startForeground(7, notification);

            // A new media starts from its beginning; the server then reports what it streams.
            duration = -1;
            startPosition = 0;
            positionSeconds = 0;
            // The Handler on the main looper makes onReceiveResult run on the main thread,
            // whatever thread the server sends from.
            ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // Other result codes are ignored. Example: duration 10.0 and position 2.0
                    // leave duration 10, positionSeconds 2 and startPosition 2.
                    if (resultCode == 100) {
                        duration = resultData.getDouble("duration");
                        // The stream starts at a segment boundary, which becomes the device's 0.
                        positionSeconds = resultData.getDouble("position");
                        startPosition = positionSeconds;
                    }
                }
            };

            // The old server is stopped first so that port 3491 is free for the new one.
            if (server != null) server.stop();
            server = new DlnaHlsServer(this, 3491, intent.getStringExtra("MediaUrl"), intent.getStringExtra("Headers"), intent.getStringExtra("UserAgent"), receiver);
            server.start();

            // The filter carries the same package-prefixed action as the PendingIntent built
            // above, so only this app's stop broadcast matches.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.TranscodeServiceStop");
            registerReceiver(stopReceiver, intentFilter);
        }
        // The system does not recreate the service after killing it, so a stream is never
        // restarted without its extras.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers control the service through intents and read its state
        // from the static fields.
        return null;
    }
}
