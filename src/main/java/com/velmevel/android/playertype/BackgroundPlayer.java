/*
 * Runs media playback as a foreground service. onStartCommand reads the media extras, posts an
 * ongoing notification, builds an ExoPlayer that MediaUtils.setupPlayer loads, and registers
 * receivers for a stop action and for phone-state changes. When HeadSet is "true" and a connected
 * cast device offers MediaControl, a one-second Timer nudges the local player toward the cast
 * device's state and position. Otherwise a ten-second Timer fetches a stream title on a worker
 * thread and refreshes the notification. Broadcasts ending in ".receiver.backgroundPlayerStatus"
 * report started, playing and stopped, and onDestroy tears down everything onStartCommand created.
 */
package com.velmevel.android.playertype;

import app.hls.proxy.MediaUtils;
import app.hls.proxy.media.StreamTitleFetcher;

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
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;
import com.velmevel.android.service.CastCommunicationService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.Player;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fields are shared by the main thread, the two Timer threads, the title worker thread and cast
 * callbacks; mediaName, fullTitle and phoneState are static, so they hold their values across
 * service instances.
 */
public class BackgroundPlayer extends Service {
    private String mediaNo;
    private String mediaUrl;
    private String mediaType;
    private String headers;
    private String userAgent;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private ServiceSubscription playStateSubscription;
    /**
     * Ordinal of the last cast MediaControl.PlayStateStatus received. It stays -1 until the first
     * callback, and -1 matches no case in syncWithCast, so earlier ticks do nothing.
     */
    private int playState = -1;
    public static String mediaName = "";
    /**
     * Set to the app name on each start, then replaced by the fetched title or the "Playing"
     * string; it is also the notification text after each fetch.
     */
    public static String fullTitle = "";
    private SimpleExoPlayer player;
    /**
     * Last telephony EXTRA_STATE seen, so phoneStateReceiver can ignore repeats; onDestroy resets
     * it so the next instance reacts to the first state it gets.
     */
    private static String phoneState;
    /**
     * timer drives syncWithCast and metadataTimer drives fetchStreamTitle; a cancelled Timer
     * cannot schedule again, which is why onStartCommand replaces both.
     */
    private Timer timer = new Timer(), metadataTimer = new Timer();
    /**
     * ready is true only between STATE_READY and a stop, and delayed callbacks check it before
     * touching the player; fetchingMetadata keeps a tick from starting a second fetch thread while
     * one is running.
     */
    private boolean ready = false, suppressSync = false, fetchingMetadata = false;

    static String getPhoneState() {
        return phoneState;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (player != null) {
            // Cleared before stop so pending Handler runnables and cast position callbacks skip
            // the released player.
            ready = false;
            player.stop();
            player.release();
        }

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // May already be null when a failed title fetch cancelled it.
        if (metadataTimer != null) {
            metadataTimer.cancel();
            metadataTimer = null;
        }

        if (playStateSubscription != null) {
            playStateSubscription.unsubscribe();
        }

        if (phoneState != null && !phoneState.equals("")) {
            phoneState = "";
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, as happens when every start came with a null intent, so each call is guarded
        // separately.
        try {
            unregisterReceiver(stopReceiver);
        } catch (Exception exceptionStopReceiver) {
            exceptionStopReceiver.printStackTrace();
        }

        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception exceptionPhoneStateReceiver) {
            exceptionPhoneStateReceiver.printStackTrace();
        }

        // true also removes the id 1 notification.
        stopForeground(true);

        Intent backgroundPlayerStatus = new Intent();
        backgroundPlayerStatus.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
        backgroundPlayerStatus.putExtra("MediaNo", mediaNo);
        backgroundPlayerStatus.putExtra("MediaName", mediaName);
        // FullTitle is sent empty here, unlike the started and playing broadcasts.
        backgroundPlayerStatus.putExtra("FullTitle", "");
        backgroundPlayerStatus.putExtra("Status", "stopped");
        sendBroadcast(backgroundPlayerStatus);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent starts nothing; START_NOT_STICKY keeps the system from restarting the
        // service after it is killed.
        if (intent != null) {
            mediaNo = intent.getStringExtra("MediaNo");
            mediaName = intent.getStringExtra("MediaName");
            mediaUrl = intent.getStringExtra("MediaUrl");
            mediaType = intent.getStringExtra("MediaType");
            headers = intent.getStringExtra("Headers");
            userAgent = intent.getStringExtra("UserAgent");
            String autoStart = intent.getStringExtra("AutoStart");
            // Missing AutoStart and HeadSet extras become "false"; HeadSet enables cast sync only
            // when it is exactly "true".
            autoStart = autoStart == null ? "false" : autoStart;
            String headSet = intent.getStringExtra("HeadSet");
            headSet = headSet == null ? "false" : headSet;
            fullTitle = getString(R.string.app_name);

            //region Bildirim
            Intent backgroundPlayerStatusStarted = new Intent();
            backgroundPlayerStatusStarted.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
            backgroundPlayerStatusStarted.putExtra("MediaNo", mediaNo);
            backgroundPlayerStatusStarted.putExtra("MediaName", mediaName);
            backgroundPlayerStatusStarted.putExtra("FullTitle", fullTitle);
            backgroundPlayerStatusStarted.putExtra("Status", "started");
            sendBroadcast(backgroundPlayerStatusStarted);

            // Tapping the notification sends the stop action, which stopReceiver turns into
            // stopService; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
            // starts.
            final PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, new Intent(getPackageName() + ".receiver.BackgroundPlayerStop"), PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(BackgroundPlayer.this, "BackgroundPlayer")
                    .setTicker(getString(R.string.playerservice_Ticker))
                    .setContentTitle(mediaName)
                    .setContentText(getString(R.string.playerservice_ContentText))
                    .setSmallIcon(R.drawable.ic_stat_backgroudplayer)
                    .setAutoCancel(true)
                    .setContentIntent(stopIntent)
                    .setGroupSummary(true)
                    .setWhen(System.currentTimeMillis());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            // Android 8.0 and later need the "BackgroundPlayer" channel before posting. Creating a
            // channel that already exists does not add a second one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(new NotificationChannel("BackgroundPlayer", "Background Player", NotificationManager.IMPORTANCE_MIN));
                }
            }

            notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the notification from being cleared by the user; id 1 is shared
            // with the refresh in fetchStreamTitle.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            startForeground(1, notification);
            //endregion

            // A start while playing replaces the player, the cast subscription and both timers.
            if (player != null) {
                ready = false;
                player.stop();
                player.release();
            }
            if (playStateSubscription != null) {
                playStateSubscription.unsubscribe();
            }
            timer.cancel();
            timer = new Timer();
            // Null after a failed fetch, hence the check that timer does not need.
            if (metadataTimer != null) {
                metadataTimer.cancel();
            }
            metadataTimer = new Timer();

            // Track selection adapts to the bandwidth the meter measures.
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory factory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
            player = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(factory));

            player.addListener(new Player.EventListener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    switch (playbackState) {
                        case Player.STATE_READY:
                            ready = true;
                            break;
                        case Player.STATE_ENDED:
                            // When the URL's guessed file name ends in .bin or .ts, the ended
                            // player is set up again with the same source and autoStart "true".
                            // Any other ending stops the service, which runs onDestroy.
                            String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                            if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {
                                MediaUtils.setupPlayer(BackgroundPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                            }
                            else {
                                stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                            }
                            break;
                    }
                }

                @Override
                public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
                }

                @Override
                public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
                }

                @Override
                public void onLoadingChanged(boolean isLoading) {
                }

                @Override
                public void onPositionDiscontinuity(int reason) {
                }

                @Override
                public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                }

                @Override
                public void onPlayerError(ExoPlaybackException error) {
                    // Any playback error ends the service rather than retrying.
                    stopService(new Intent(BackgroundPlayer.this, BackgroundPlayer.class));
                }

                @Override
                public void onRepeatModeChanged(int repeatMode) {
                }

                @Override
                public void onSeekProcessed() {
                }

                @Override
                public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                }
            });

            MediaUtils.setupPlayer(this, player, mediaUrl, mediaType, headers, userAgent, autoStart);

            // Cast sync and title polling are exclusive: a session with a connected device and
            // HeadSet "true" never fetches titles.
            if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() && headSet.equals("true")) {
                final MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);

                if (mediaControl != null) {
                    // The one-shot query seeds playState; the subscription keeps it current and is
                    // unsubscribed on the next start or in onDestroy.
                    mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus status) {
                            playState = status.ordinal();
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    });

                    playStateSubscription = mediaControl.subscribePlayState(new MediaControl.PlayStateListener() {
                        @Override
                        public void onSuccess(MediaControl.PlayStateStatus status) {
                            playState = status.ordinal();
                        }

                        @Override
                        public void onError(ServiceCommandError error) {
                        }
                    });

                    // First tick after 1000 ms, then every 1000 ms, on the Timer's own thread.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            syncWithCast(mediaControl);
                        }
                    }, 1000, 1000);
                }
            }
            else {
                fetchStreamTitle();
            }

            // Registration follows player setup and happens on every start with a non-null intent.
            IntentFilter backgroundPlayerStopFilter = new IntentFilter();
            backgroundPlayerStopFilter.addAction(getPackageName() + ".receiver.BackgroundPlayerStop");
            registerReceiver(stopReceiver, backgroundPlayerStopFilter);

            IntentFilter phoneStateFilter = new IntentFilter();
            phoneStateFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, phoneStateFilter);
        }

        return Service.START_NOT_STICKY;
    }

    private void fetchStreamTitle() {
        if (URLUtil.isValidUrl(mediaUrl) && URLUtil.isHttpUrl(mediaUrl) && Patterns.WEB_URL.matcher(mediaUrl).matches()) {
            final StreamTitleFetcher fetcher = new StreamTitleFetcher(mediaUrl);
            // Runs at once, then every 10000 ms; the work goes to a new thread so a slow load()
            // does not hold the timer thread.
            metadataTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A tick that finds the previous fetch still running is skipped, not queued.
                    if (!fetchingMetadata) {
                        fetchingMetadata = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    fetcher.load();
                                    fullTitle = fetcher.getTitle();
                                    if (!fullTitle.equals("")) {
                                        // Each char becomes one ISO-8859-1 byte, and those bytes
                                        // are decoded both ways. "Ã¼" (bytes C3 BC) decodes as
                                        // UTF-8 to "ü", which is shorter, so UTF-8 wins. "Radio"
                                        // has the same length both ways, so the Latin-5 decoding,
                                        // here identical, is kept.
                                        String utf8Title = new String(fullTitle.getBytes("ISO-8859-1"), "UTF-8");
                                        String latin5Title = new String(fullTitle.getBytes("ISO-8859-1"), "ISO-8859-9");
                                        fullTitle = utf8Title.length() < fullTitle.length() ? utf8Title : latin5Title;
                                    }
                                    else {
                                        fullTitle = getString(R.string.playerservice_Playing);
                                    }

                                    Intent broadcast = new Intent();
                                    broadcast.setAction(getPackageName() + ".receiver.backgroundPlayerStatus");
                                    broadcast.putExtra("MediaNo", mediaNo);
                                    broadcast.putExtra("MediaName", mediaName);
                                    broadcast.putExtra("FullTitle", fullTitle);
                                    // Sent after every successful poll, not only when the title
                                    // changes.
                                    broadcast.putExtra("Status", "playing");
                                    sendBroadcast(broadcast);

                                } catch (Exception | OutOfMemoryError e) {
                                    // Any failure, including OutOfMemoryError, stops title polling
                                    // until the service is started again. The null check covers
                                    // onDestroy having already cleared the timer.
                                    if (metadataTimer != null) {
                                        metadataTimer.cancel();
                                        metadataTimer = null;
                                    }
                                } finally {
                                    // Runs after both success and failure. build() returns a new
                                    // Notification, so FLAG_NO_CLEAR is set again, and id 1
                                    // replaces the notification posted in onStartCommand, now
                                    // with the fetched title as its text.
                                    notificationBuilder.setContentText(fullTitle);
                                    notification = notificationBuilder.build();
                                    notification.flags |= Notification.FLAG_NO_CLEAR;
                                    startForeground(1, notification);
                                    fetchingMetadata = false;
                                }
                            }
                        }).start();
                    }
                }
            }, 0, 10000);
        }
    }

    /**
     * Called on each timer tick. Cases 0 and 1 do nothing, 2 aligns positions, 3 pauses the local
     * player and 4 pauses it after a position check.
     */
    private void syncWithCast(MediaControl mediaControl) {
        switch (playState) {
            case 0:
            case 1:
                break;
            case 2:
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onSuccess(final Long position) {
                        if (ready) {
                            // Cast position minus player.getCurrentPosition(), in the milliseconds seekTo takes.
                            // Bands: above 3000 in size, resync by seeking; 500 to 3000, hold the
                            // cast for offset ms; below 100, including any negative down to -3000,
                            // handled locally; 100 to 499, nothing.
                            final long offset = position - player.getCurrentPosition();
                            // Cast at 65000 and player at 61000 give offset 4000: the cast is
                            // paused, and 1000 ms later the player seeks to 66000 and stays
                            // paused. The extra 1000 equals the delay.
                            if (Math.abs(offset) > 3000) {
                                mediaControl.pause(new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (ready) {
                                                    player.seekTo(position + 1000);
                                                    player.setPlayWhenReady(false);
                                                }
                                            }
                                        }, 1000);
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {
                                    }
                                });
                            }
                            else if (offset >= 500) {
                                // This branch pauses the cast device, so the next tick will see
                                // state 3. The flag makes that tick clear itself instead of
                                // calling player.setPlayWhenReady(false).
                                suppressSync = true;
                                mediaControl.pause(new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        player.setPlayWhenReady(true);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                mediaControl.play(null);
                                            }
                                        }, offset);
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {
                                    }
                                });
                            }
                            else if (offset < 100) {
                                player.setPlayWhenReady(false);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (ready) {
                                            player.setPlayWhenReady(true);
                                        }
                                    }
                                }, Math.abs(200 - offset));
                            }
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
                break;
            case 3:
                // suppressSync is consumed on the first state-3 tick after being set, whatever
                // else happens.
                if (!suppressSync) {
                    if (ready && player.getPlayWhenReady()) {
                        player.setPlayWhenReady(false);
                    }
                }
                else {
                    suppressSync = false;
                }
                break;
            case 4:
                mediaControl.getPosition(new MediaControl.PositionListener() {
                    @Override
                    public void onSuccess(Long position) {
                        if (ready) {
                            // Seeks only when player.getPlayWhenReady() holds; player.setPlayWhenReady(false) follows either
                            // way.
                            if (player.getCurrentPosition() != position) {
                                if (player.getPlayWhenReady()) {
                                    player.seekTo(position + 1000);
                                }
                            }
                            player.setPlayWhenReady(false);
                        }
                    }

                    @Override
                    public void onError(ServiceCommandError error) {
                    }
                });
        }
    }

    /**
     * Triggered by tapping the notification; stopService leads to onDestroy.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.stopService(new Intent(context, BackgroundPlayer.class));
        }
    };

    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String state = extras.getString(TelephonyManager.EXTRA_STATE);

                    // A null state or a repeat of the last state returns early. The sequence
                    // RINGING, OFFHOOK, IDLE pauses at the first two and sets play again at the
                    // third.
                    if (state == null || state.equals(getPhoneState())) {
                        return;
                    }
                    else {
                        phoneState = state;

                        // The player is null until the first successful start.
                        if (player != null) {
                            // Ringing acts only when player.getPlayWhenReady() holds; off-hook and idle call
                            // player.setPlayWhenReady unconditionally.
                            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                if (player.getPlayWhenReady()) {
                                    player.setPlayWhenReady(false);
                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            }
                            else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                player.setPlayWhenReady(false);
                            }
                            else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                player.setPlayWhenReady(true);
                            }
                        }
                    }
                }
            } catch (Exception exception) {
                // Any failure here is only logged, and phoneState keeps whatever was stored before
                // the throw.
                exception.printStackTrace();
            }
        }
    };
}
