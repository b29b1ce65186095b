/*
 * Keeps a foreground notification and a media session alive while the cast device in the static
 * connectedDevice field stays connected, and mirrors that device's play state and volume.
 * onStartCommand takes wake and Wi-Fi locks, subscribes to play state and volume where the device
 * supports it, hands volume keys to CastVolumeProvider through a remote-playback media session,
 * and starts a 2.5-second poll that refreshes play state or stops the service once the device
 * drops. The playState field is shared by the subscription, the poll and the play/pause receiver,
 * and each place that changes it also rebuilds the notification. The notification's buttons
 * broadcast actions caught by the two receivers, and onDestroy undoes what onStartCommand set up.
 */
package com.velmevel.android.service;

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
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.media.VolumeProviderCompat;

import com.velmevel.android.R;
import com.velmevel.android.activity.Splash;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

import java.util.Timer;
import java.util.TimerTask;

public class CastCommunicationService extends Service {
    private Timer pollTimer;
    /**
     * Shared with CastVolumeProvider and read on every path here; a start command does nothing
     * unless this is non-null and connected at that moment.
     */
    public static ConnectableDevice connectedDevice;

    /**
     * Registered in onStartCommand for the package-prefixed "CastCommunicationServiceStop" action,
     * which the notification's stop button broadcasts.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopPlayback(context);
        }
    };

    /**
     * Kept so that a repeated start command can drop the old subscription before making a new one,
     * and so that onDestroy can unsubscribe.
     */
    private ServiceSubscription playStateSubscription, volumeSubscription;
    /**
     * Set before each polled getPlayState call and cleared in both of its callbacks, so the poll
     * sends a new request only after the previous one has answered.
     */
    private boolean playStateRequestPending = false;

    // Ordinal of MediaControl.PlayStateStatus, or 10 when the device cannot report its play state
    private int playState = -1;
    private MediaSessionCompat mediaSession;

    /**
     * Chooses the command from the cached playState: 2 sends pause, 3 sends play, 10 (state
     * unknown) sends play with no listener, and any other value, including the initial -1, does
     * nothing.
     */
    BroadcastReceiver playPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (connectedDevice != null && connectedDevice.isConnected()) {
                MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
                if (mediaControl != null) {
                    switch (playState) {
                        case 2: // playing
                            mediaControl.pause(new ResponseListener<Object>() {

                                @Override
                                public void onSuccess(Object object) {
                                    // The subscription or the poll may already have set the new
                                    // state; the check avoids rebuilding an unchanged
                                    // notification.
                                    if (playState != 3) {
                                        playState = 3;
                                        updateNotification(playState);
                                    }
                                }

                                @Override
                                public void onError(ServiceCommandError error) {
                                }
                            });
                            break;
                        case 3: // paused
                            mediaControl.play(new ResponseListener<Object>() {

                                @Override
                                public void onSuccess(Object object) {
                                    if (playState != 2) {
                                        playState = 2;
                                        updateNotification(playState);
                                    }
                                }

                                @Override
                                public void onError(ServiceCommandError error) {
                                }
                            });
                            break;
                        case 10:
                            // No listener, so playState stays 10 and the button keeps its play
                            // icon.
                            mediaControl.play(null);
                            break;
                    }
                }
            }
        }
    };

    /**
     * Cancels the poll first so that a pending tick cannot query the device or call stopService
     * while the rest is being torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer = null;
        }

        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }

        // If the device is still connected, this sends stop, then the back key, then disconnects;
        // those steps finish asynchronously after this method has returned.
        if (connectedDevice != null && connectedDevice.isConnected()) {
            stopPlayback(this);
        }

        // Also stops the app's helper services, so ending the cast session ends them too.
        stopService(new Intent(this, TranscodeService.class));
        stopService(new Intent(this, ProxyService.class));
        stopService(new Intent(this, LocalMediaService.class));
        stopService(new Intent(this, FFmpegTranscodeService.class));

        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        if (playStateSubscription != null) {
            playStateSubscription.unsubscribe();
        }

        if (volumeSubscription != null) {
            volumeSubscription.unsubscribe();
        }

        // unregisterReceiver throws when the receiver was never registered, for example when
        // onStartCommand took its early-return path, so each call is guarded on its own.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver(playPauseReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // true also removes the ongoing notification.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private PowerManager.WakeLock wakeLock = null;
    private WifiManager.WifiLock wifiLock = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every setup step below needs a live device; without one the service returns without
        // going to the foreground.
        if (intent != null && connectedDevice != null && connectedDevice.isConnected()) {
            // Id 100 is also used by updateNotification, so later calls replace this notification
            // instead of posting a second one.
            startForeground(100, buildNotification(playState));

            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                // A repeated start command would otherwise overwrite a held lock without releasing
                // it.
                if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        "MyApp:CastCommunicationServiceWakeLock"
                );

                if (!wakeLock.isHeld()) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, so the wake lock releases itself after
                    // one day even if onDestroy never runs.
                    wakeLock.acquire(24 * 60 * 60 * 1000L);
                }
            }

            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "CastCommunicationServiceWifiLock"
                );

                if (!wifiLock.isHeld()) {
                    wifiLock.acquire();
                    wifiLock.setReferenceCounted(true);
                }
            }

            // Subscription is used only when the device reports this capability; otherwise
            // playState is set to 10 and the timer poll is left to fill it in.
            boolean hasCapability_PlayState_Sub = connectedDevice.hasCapability("MediaControl.PlayState.Subscribe");
            MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null) {
                if (hasCapability_PlayState_Sub) {
                    if (playStateSubscription != null) playStateSubscription.unsubscribe();
                    playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {

                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus playState) {
                            // The parameter shadows the field, hence the qualified this; the
                            // comparison is made on the enum's ordinal.
                            if (CastCommunicationService.this.playState != playState.ordinal()) {
                                CastCommunicationService.this.playState = playState.ordinal();
                                updateNotification(CastCommunicationService.this.playState);
                            }
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });
                } else {
                    // 10 marks the state as unknown: the notification shows a play button, and the
                    // poll overwrites it if the device supports getting its play state.
                    playState = 10;
                    updateNotification(playState);
                }
            }

            // Volume runs on a 0 to 25 scale and starts at 3 until the device reports its volume.
            final VolumeProviderCompat volumeProvider = new CastVolumeProvider(this,
                    VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 25, 3);

            boolean hasCapability_Vol_Get = connectedDevice.hasCapability("VolumeControl.Get");
            boolean hasCapability_Vol_Sub = connectedDevice.hasCapability("VolumeControl.Subscribe");
            VolumeControl volumeControl = connectedDevice.getCapability(VolumeControl.class);
            if (volumeControl != null) {
                if (hasCapability_Vol_Get) {
                    volumeControl.getVolume(new VolumeControl.VolumeListener() {
                        @Override
                        public void onSuccess(Float volume) {
                            // The device's volume is scaled by 25 and truncated, for example 0.5
                            // gives 12.5, stored as 12.
                            volumeProvider.setCurrentVolume((int) (volume * 25));
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });
                }

                if (hasCapability_Vol_Sub) {
                    // Replaces any earlier subscription left by a previous start command.
                    if (volumeSubscription != null) volumeSubscription.unsubscribe();
                    volumeSubscription = volumeControl.subscribeVolume(new VolumeControl.VolumeListener() {
                        @Override
                        public void onSuccess(Float volume) {
                            volumeProvider.setCurrentVolume((int) (volume * 25));
                        }

                        @Override
                        public void onError(ServiceCommandError error) {

                        }
                    });
                }
            }

            // The session routes hardware volume keys to volumeProvider through
            // setPlaybackToRemote; any earlier session is released first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (mediaSession != null) mediaSession.release();
                mediaSession = new MediaSessionCompat(this, "CastCommunicationService");
                mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
                // The state is always reported as playing at position 0 and speed 0, and it is
                // never updated from playState.
                mediaSession.setPlaybackState(
                        new PlaybackStateCompat.Builder()
                                .setState(PlaybackStateCompat.STATE_PLAYING, 0, 0)
                                .build()
                );
                mediaSession.setPlaybackToRemote(volumeProvider);
                mediaSession.setActive(true);
            }

            if (pollTimer != null) pollTimer.cancel();
            pollTimer = new Timer();
            // Starts at once and runs every 2500 ms on the Timer's own background thread, not the
            // main thread.
            pollTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (connectedDevice != null && connectedDevice.isConnected()) {
                        boolean hasCapability_PlayState_Get = connectedDevice.hasCapability("MediaControl.PlayState");
                        MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
                        if (mediaControl != null) {
                            if (hasCapability_PlayState_Get) {
                                if (!playStateRequestPending) {
                                    playStateRequestPending = true;

                                    mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                                        @Override
                                        public void onSuccess(MediaControl.PlayStateStatus playState) {
                                            playStateRequestPending = false;

                                            if (CastCommunicationService.this.playState != playState.ordinal()) {
                                                CastCommunicationService.this.playState = playState.ordinal();
                                                updateNotification(CastCommunicationService.this.playState);
                                            }
                                        }

                                        @Override
                                        public void onError(ServiceCommandError error) {
                                            playStateRequestPending = false;
                                        }
                                    });
                                }
                            } else if (playState != 10) {
                                playState = 10;
                                updateNotification(playState);
                            }
                        }
                    } else {
                        // Stopping the service runs onDestroy, which cancels this timer.
                        stopService(new Intent(CastCommunicationService.this, CastCommunicationService.class));
                    }
                }
            }, 0, 2500);

            IntentFilter stopFilter = new IntentFilter();
            stopFilter.addAction(getPackageName() + ".receiver.CastCommunicationServiceStop");
            // The receivers are registered only on this path, which is why onDestroy guards its
            // unregister calls.
            registerReceiver(stopReceiver, stopFilter);

            IntentFilter playPauseFilter = new IntentFilter();
            playPauseFilter.addAction(getPackageName() + ".receiver.CastCommunicationServicePlayPause");
            registerReceiver(playPauseReceiver, playPauseFilter);

            // Not sticky: the system does not restart the service after killing it.
            return START_NOT_STICKY;
        }

        return START_NOT_STICKY;
    }

    /**
     * Calling startForeground again with the same id refreshes the posted notification in place.
     */
    private void updateNotification(int status) {
        startForeground(100, buildNotification(status));
    }

    /**
     * Builds the panel from status: 2 shows a pause icon; 3, 4 and 10 show a play icon; any other
     * value, including -1, hides the play/pause button.
     */
    private Notification buildNotification(int status) {
        RemoteViews notificationLayout = new RemoteViews(getPackageName(), R.layout.notification_panel);

        Intent playPause = new Intent(getPackageName() + ".receiver.CastCommunicationServicePlayPause");
        // Both buttons send broadcasts to this service's receivers, using request code 0 and no
        // flags.
        notificationLayout.setOnClickPendingIntent(R.id.notificationPlayPauseButton,
                PendingIntent.getBroadcast(this, 0, playPause, 0));

        Intent stop = new Intent(getPackageName() + ".receiver.CastCommunicationServiceStop");
        notificationLayout.setOnClickPendingIntent(R.id.notificationStopButton,
                PendingIntent.getBroadcast(this, 0, stop, 0));

        PendingIntent startActIntent = PendingIntent.getActivity(this, 0, new Intent(this, Splash.class), 0);

        switch (status) {
            case 2: // playing
                notificationLayout.setViewVisibility(R.id.notificationPlayPauseButton, View.VISIBLE);
                notificationLayout.setImageViewResource(R.id.notificationPlayPauseButton, R.drawable.ic_pause_black_24dp);
                break;
            case 3: // paused
            case 4:
            case 10:
                notificationLayout.setViewVisibility(R.id.notificationPlayPauseButton, View.VISIBLE);
                notificationLayout.setImageViewResource(R.id.notificationPlayPauseButton, R.drawable.ic_play_arrow_black_24dp);
                break;
            default:
                notificationLayout.setViewVisibility(R.id.notificationPlayPauseButton, View.GONE);
                break;
        }

        // Falls back to "Unknown" when there is no device or it has no friendly name.
        String contentText = getString(R.string.connectsdk_notification_connected, connectedDevice != null && connectedDevice.getFriendlyName() != null ? connectedDevice.getFriendlyName() : "Unknown");
        notificationLayout.setTextViewText(R.id.notificationContent, contentText);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "CastCommunicationService")
                .setSmallIcon(R.drawable.ic_stat_connected)
                .setContent(notificationLayout)
                .setContentIntent(startActIntent)
                .setGroupSummary(true)
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        }

        // Creating a channel with an id that already exists is allowed, so this runs on every
        // rebuild.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                NotificationChannel channel = new NotificationChannel("CastCommunicationService", "Cast Communication Service", NotificationManager.IMPORTANCE_MIN);
                manager.createNotificationChannel(channel);
            }
        }

        Notification noti = builder.build();
        // The ongoing flag stops the user from swiping the notification away.
        noti.flags |= Notification.FLAG_ONGOING_EVENT;

        return noti;
    }

    /**
     * Sends stop to the media and then calls disconnectAndStop whether the stop succeeds or fails;
     * with no live device it only stops the service.
     */
    private void stopPlayback(Context context) {
        if (connectedDevice != null && connectedDevice.isConnected()) {
            final MediaControl mediaControl = connectedDevice.getCapability(MediaControl.class);
            if (mediaControl != null) {
                mediaControl.stop(new ResponseListener<Object>() {

                    @Override
                    public void onSuccess(Object object) {
                        disconnectAndStop(context);
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        disconnectAndStop(context);
                    }
                });
            } else {
                disconnectAndStop(context);
            }
        } else {
            context.stopService(new Intent(context, CastCommunicationService.class));
        }
    }

    /**
     * Sends the back key when supported, then disconnects and stops the service in either
     * callback; the callbacks check the connection again because the device may have dropped in
     * the meantime.
     */
    private void disconnectAndStop(final Context context) {
        if (connectedDevice != null && connectedDevice.isConnected()) {
            boolean hasCapability_KeyCode_Back = connectedDevice.hasCapability("KeyControl.Back");
            KeyControl keyControl = connectedDevice.getCapability(KeyControl.class);

            if (keyControl != null && hasCapability_KeyCode_Back) {
                keyControl.back(new ResponseListener<Object>() {
                    @Override
                    public void onSuccess(Object object) {
                        if (connectedDevice != null && connectedDevice.isConnected()) {
                            connectedDevice.disconnect();
                        }

                        context.stopService(new Intent(context, CastCommunicationService.class));
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                        if (connectedDevice != null && connectedDevice.isConnected()) {
                            connectedDevice.disconnect();
                        }

                        context.stopService(new Intent(context, CastCommunicationService.class));
                    }
                });
            } else {
                connectedDevice.disconnect();
                context.stopService(new Intent(context, CastCommunicationService.class));
            }
        } else {
            context.stopService(new Intent(context, CastCommunicationService.class));
        }
    }
}
