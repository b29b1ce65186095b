/*
 * Keeps a StreamServer running on port 3489 in a foreground service, together with a partial wake
 * lock and a high-performance Wi-Fi lock. onStartCommand stops FFmpegTranscodeService, posts the
 * notification, broadcasts showDialog, takes both locks and starts the server. A repeated start
 * replaces the earlier server and locks. onDestroy, reached through stopService or the stop
 * broadcast sent by tapping the notification, stops the server and releases the locks.
 */
package com.velmevel.android.service;

import app.hls.proxy.StreamServer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;

public class LocalMediaService extends Service {

    private StreamServer localServer;
    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    /**
     * Handles the LocalMediaServiceStop action, the same one the notification's content intent
     * broadcasts.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent serviceIntent = new Intent(context, LocalMediaService.class);
            context.stopService(serviceIntent);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops the server first, then releases the Wi-Fi and wake locks taken in onStartCommand.
        if (localServer != null) {
            localServer.stop();
            localServer = null;
        }

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // Registration happens only on a start with a non-null intent, so this may throw; the
        // exception is logged and teardown goes on.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Any running FFmpegTranscodeService is stopped before this service sets up its own
            // server.
            Intent serviceIntent = new Intent(LocalMediaService.this, FFmpegTranscodeService.class);
            stopService(serviceIntent);

            PendingIntent contentIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.LocalMediaServiceStop"), PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "LocalMediaService")
                    .setTicker(getString(R.string.webservice_Ticker))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.webservice_ContentText))
                    .setSmallIcon(R.drawable.ic_stat_localmedia)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    NotificationChannel notificationChannel = new NotificationChannel("LocalMediaService", "Local Media Service", NotificationManager.IMPORTANCE_MIN);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
            }

            Notification notification = notificationBuilder.build();
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 5 keeps this notification apart from the ids 3 and 6 used by the download and
            // proxy services.
            startForeground(5, notification);

            // Sent with no extras, before the locks are taken and the server is started.
            Intent showDialogIntent = new Intent();
            showDialogIntent.setAction(getPackageName() + ".receiver.showDialog");
            sendBroadcast(showDialogIntent);

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // A repeated start releases the lock from the previous start before creating a new
                // one, so only one is held; the new one times out after 24 hours if not released.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp:LocalMediaServiceWakeLock");
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(24 * 60 * 60 * 1000L);
                }
            }

            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            if (wm != null) {
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                // WIFI_MODE_FULL_HIGH_PERF keeps Wi-Fi at full performance while the service runs.
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "LocalMediaServiceWifiLock");
                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                    wifiLock.setReferenceCounted(true);
                }
            }

            // The previous instance is stopped first, so at most one server from this service runs
            // at a time.
            if (localServer != null) localServer.stop();
            localServer = new StreamServer(this, 3489, "/");
            localServer.start();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPackageName() + ".receiver.LocalMediaServiceStop");
            registerReceiver(stopReceiver, intentFilter);
        }
        // The system does not restart the service on its own if it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
