/*
 * Started service that keeps one CountDownTimer. The timer ticks each minute to refresh the
 * foreground notification. When it finishes, the service stops the listed services, launches
 * SleepMode to clear the task and stops itself. A new start replaces any running countdown, and
 * destroying the service cancels it, so closeApp does not run after the service is stopped.
 */
package com.velmevel.android.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;
import com.velmevel.android.activity.SleepMode;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.playertype.PopupPlayer;

/**
 * Sleep timer started by SleepModeDialog with the int extra "Time" in minutes. It counts them down,
 * then closes the app: its players, its services and its screens. Stopping it cancels the timer.
 */
public class SleepModeService extends Service {

    private CountDownTimer timer;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing extra gives 0 minutes, and a zero-length CountDownTimer finishes at once,
        // closing the app.
        int minutes = intent.getIntExtra("Time", 0);
        showMinutes(minutes);

        // Cancels an earlier countdown so only the newest Time value can close the app.
        if (timer != null) timer.cancel();
        // The long multiply avoids int overflow, and ticks come every 60000 ms.
        timer = new CountDownTimer(minutes * 60000L, 60000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounds up to whole minutes: 119000 ms left shows 2, and 60000 ms left shows 1.
                showMinutes((int) ((millisUntilFinished + 59999) / 60000));
            }

            @Override
            public void onFinish() {
                closeApp();
            }
        }.start();
        // The service is not restarted if it is killed, so the countdown ends with the process.
        return START_NOT_STICKY;
    }

    /**
     * From API 26 the service was started with startForegroundService, so it runs in the
     * foreground, and its notification tells the minutes left.
     */
    private void showMinutes(int minutes) {
        // Below API 26 no notification is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager != null) {
                // Creating a channel that already exists does not add a second one, so repeating
                // this on every tick leaves a single channel.
                mNotificationManager.createNotificationChannel(new NotificationChannel("SleepModeService", "Sleep Mode Service", NotificationManager.IMPORTANCE_MIN));
            }
            // Id 8 keeps this notification apart from the other services' ones.
            startForeground(8, new NotificationCompat.Builder(this, "SleepModeService")
                    .setContentTitle(getString(R.string.sleepmode_message_Title))
                    .setContentText(getString(R.string.sleepmode_message_Ok, String.valueOf(minutes)))
                    .setSmallIcon(R.drawable.ic_stat_notification)
                    .setOnlyAlertOnce(true)
                    .build());
        }
    }

    private void closeApp() {
        Class<?>[] services = { BackgroundPlayer.class, PopupPlayer.class, CastCommunicationService.class,
                LocalMediaService.class, ProxyService.class, TranscodeService.class, FFmpegTranscodeService.class,
                HLSRecordService.class, FileDownloadService.class };
        for (Class<?> service : services) {
            // Stopping a service that is not running does nothing, so every class can be listed
            // without checking.
            stopService(new Intent(this, service));
        }
        // SleepMode clears the task of every screen and then ends it.
        startActivity(new Intent(this, SleepMode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        // Leads to onDestroy, which drops the finished timer and removes the notification.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
