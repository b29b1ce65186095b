/*
 * Runs a foreground service that shows a draggable floating video window over other apps and plays
 * the media whose name, URL, type, headers and user agent it reads from the "DB" shared
 * preferences. onStartCommand posts a notification that cannot be swiped away, tears down any
 * earlier window and player, adds a new overlay, builds an ExoPlayer and hands it to
 * MediaUtils.setupPlayer, then registers the stop and phone-state receivers. The phone-state
 * receiver pauses playback for a ringing or off-hook call and resumes it on idle only if it did
 * the pausing, using pausedByCall and the static lastPhoneState. onDestroy releases the player,
 * removes the window and unregisters both receivers.
 */
package com.velmevel.android.playertype;

import app.hls.proxy.MediaUtils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velmevel.android.R;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.Player;

public class PopupPlayer extends Service {
    private String mediaUrl, mediaType, requestHeaders, userAgent;
    private SimpleExoPlayer player;
    private View popupView;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private ImageButton dragButton, closeButton;
    private ProgressBar progressBar;
    /**
     * Last EXTRA_STATE value seen by phoneStateReceiver, used to drop repeated broadcasts of the
     * same state. Being static, it is shared by every instance of the service; it is null until
     * the first broadcast and is reset to "" in onDestroy.
     */
    private static String lastPhoneState;
    /** Whether the ringing or off-hook state paused the playback, so that idle resumes it. */
    private boolean pausedByCall;

    /**
     * Package-private read of the last phone state: null before any broadcast, and "" after a
     * destroy that found a non-empty value.
     */
    static String getLastPhoneState()
    {
        return lastPhoneState;
    }

    /**
     * Handles the ".receiver.PopupPlayerStop" broadcast sent when the notification is tapped.
     * Stopping the service runs onDestroy, which does the cleanup.
     */
    BroadcastReceiver stopReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent){
            Intent intentPopup = new Intent(context, PopupPlayer.class);
            context.stopService(intentPopup);
        }
    };

    /**
     * Pauses and resumes the player around phone calls. It reacts only to changes of state, so the
     * same state broadcast twice acts once.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if(bundle != null) {
                    //get the phone state
                    String extraState = bundle.getString(TelephonyManager.EXTRA_STATE);
                    // The new state is stored even when no player exists, so a call that starts
                    // before playback is not treated as a change later.
                    if(extraState != null && !extraState.equals(lastPhoneState))
                    {
                        lastPhoneState = extraState;

                        if(player != null)
                        {
                            // Ringing pauses and shows the toast only if the player is actually
                            // set to play; an already paused player stays paused and is not
                            // resumed afterwards.
                            if(extraState.equals(TelephonyManager.EXTRA_STATE_RINGING)){
                                //pause audio playback
                                if(player.getPlayWhenReady())
                                {
                                    player.setPlayWhenReady(false);
                                    pausedByCall = true;

                                    Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                }
                            } else if(extraState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)){
                                // OR-ing keeps a true flag set by the ringing step. Example:
                                // ringing while playing sets the flag and pauses; the answer
                                // (off-hook) then sees playWhenReady false, the flag stays true,
                                // and idle resumes. An outgoing call goes straight to off-hook and
                                // sets the flag here.
                                pausedByCall |= player.getPlayWhenReady();
                                player.setPlayWhenReady(false);
                            } else if(extraState.equals(TelephonyManager.EXTRA_STATE_IDLE)){
                                //resume audio playback, only if the call paused it
                                if(pausedByCall)
                                {
                                    player.setPlayWhenReady(true);
                                }
                                // Cleared on every idle so that a later idle, after a pause the
                                // user made, does not restart playback.
                                pausedByCall = false;
                            }
                        }
                    }
                }
            }catch (Exception e){
                // Any failure while reading the extras or driving the player is only logged, so a
                // bad broadcast cannot crash the service.
                e.printStackTrace();
            }
        }
    };

    /**
     * Cleanup mirrors onStartCommand: player, overlay window, phone state, receivers, then the
     * foreground notification.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (player != null)
        {
            player.stop();
            player.release();
        }
        if(windowManager != null && popupView != null)
        {
            windowManager.removeView(popupView);
        }
        // Resetting the shared state means the first state reported to the next service instance
        // counts as a change, even if it equals the last one seen here.
        if(lastPhoneState != null && !lastPhoneState.equals(""))
        {
            lastPhoneState = "";
        }
        // Each unregister sits in its own try because receivers are only registered when
        // onStartCommand ran with an intent; unregistering one that was never registered throws
        // IllegalArgumentException.
        try {
            unregisterReceiver(stopReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            unregisterReceiver(phoneStateReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        // true also removes the notification posted by startForeground.
        stopForeground(true);
    }

    /**
     * Returns null, so the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Does all the work only for a non-null intent; a null intent leaves nothing set up.
     * START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null) {
            // The media details come from preferences, not intent extras; any missing key reads as
            // "", and an empty URL makes the service stop itself below.
            SharedPreferences appDB = getSharedPreferences("DB", MODE_PRIVATE);
            String mediaName = appDB.getString("PopupPlayer_MediaName", "");
            mediaUrl = appDB.getString("PopupPlayer_MediaUrl", "");
            mediaType = appDB.getString("PopupPlayer_MediaType", "");
            requestHeaders = appDB.getString("PopupPlayer_Headers", "");
            userAgent = appDB.getString("PopupPlayer_UserAgent", "");

            Intent notificationIntent = new Intent(getPackageName() + ".receiver.PopupPlayerStop");
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one broadcast PendingIntent for every
            // start.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, "PopupPlayer")
                            .setContentTitle(mediaName)
                            .setContentText(getString(R.string.standoutplayer_NotificationMessage))
                            .setSmallIcon(R.drawable.ic_stat_popupplayer)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setGroupSummary(true)
                            .setWhen(System.currentTimeMillis());
            // Public visibility lets the notification appear in full on the lock screen.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }
            // From Android O a notification needs an existing channel; "PopupPlayer" is created
            // here with minimum importance before startForeground uses it.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    NotificationChannel notificationChannel = new NotificationChannel("PopupPlayer", "Popup Player", NotificationManager.IMPORTANCE_MIN);
                    mNotificationManager.createNotificationChannel(notificationChannel);
                }
            }
            Notification notification = notificationBuilder.build();
            // FLAG_NO_CLEAR keeps the user from swiping the notification away; it goes only
            // through stopForeground in onDestroy.
            notification.flags |= Notification.FLAG_NO_CLEAR;
            // Notification id 2 ties the notification to this service while it runs in the
            // foreground.
            startForeground(2, notification);

            // A start while the popup is shown replaces its window and player.
            if (player != null)
            {
                player.stop();
                player.release();
                player = null;
            }
            if(windowManager != null && popupView != null)
            {
                windowManager.removeView(popupView);
                popupView = null;
            }

            // If no inflater is available, the service stops itself in the else branch at the end.
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if(inflater != null) {
                popupView = inflater.inflate(R.layout.popup_player, null);
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

                // TYPE_APPLICATION_OVERLAY is the overlay window type from O; TYPE_PHONE is used
                // before it. FLAG_NOT_FOCUSABLE leaves key input with the app underneath.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    layoutParams  = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }else{
                    layoutParams  = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                }

                // Anchoring at top-start makes x and y pixel offsets from the top-left corner,
                // which the drag handler changes.
                layoutParams.gravity = Gravity.TOP | Gravity.START;
                layoutParams.x = 5;
                layoutParams.y = 5;
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int screenWidth = metrics.widthPixels;
                int screenHeight = metrics.heightPixels;
                // Width is two thirds of the shorter screen side, so it is the same in both
                // orientations. Example: 1080x2340 portrait gives 720, and 2340x1080 landscape
                // also gives 720; the height wraps the content.
                if(screenWidth > screenHeight)
                {
                    layoutParams.width = (screenHeight * 2) / 3;
                }else{
                    layoutParams.width = (screenWidth * 2) / 3;
                }

                windowManager.addView(popupView, layoutParams);
                closeButton = popupView.findViewById(R.id.closeButton);
                // The close button stops the whole service, not just the window.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intentPopup = new Intent(PopupPlayer.this, PopupPlayer.class);
                        stopService(intentPopup);
                    }
                });

                dragButton = popupView.findViewById(R.id.dragButton);
                // Moves the window by the finger's offset from where the press started. Example:
                // window x 5 and press at rawX 100; a move to rawX 160 sets x to 65. layoutParams
                // is a field, so the new position is kept for later updates.
                dragButton.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX, initialY;
                    private float initialTouchX, initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = layoutParams.x;
                                initialY = layoutParams.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                // Up is consumed so no click reaches the button at the end of a
                                // drag; any other action returns false.
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                layoutParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                layoutParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                windowManager.updateViewLayout(popupView, layoutParams);
                                return true;
                        }
                        return false;
                    }
                });

                // No URL means nothing to play, so the service asks to be stopped instead of
                // creating a player.
                if(mediaUrl.equals(""))
                {
                    Intent intentPopup = new Intent(this, PopupPlayer.class);
                    stopService(intentPopup);
                }else{
                    progressBar = popupView.findViewById(R.id.progressBar);

                    PlayerView playerView = popupView.findViewById(R.id.playerView);
                    playerView.requestFocus();
                    // The close and drag buttons show and hide together with the player controls,
                    // so they are visible only while the controls are.
                    playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
                        @Override
                        public void onVisibilityChange(int visibility) {
                            if(visibility == View.VISIBLE)
                            {
                                closeButton.setVisibility(View.VISIBLE);
                                dragButton.setVisibility(View.VISIBLE);
                            }else{
                                closeButton.setVisibility(View.GONE);
                                dragButton.setVisibility(View.GONE);
                            }
                        }
                    });

                    // The bandwidth meter feeds the adaptive selection, which lets the track
                    // selector pick video tracks by measured bandwidth.
                    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                    AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
                    DefaultTrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
                    player = com.google.android.exoplayer2.ExoPlayerFactory.newSimpleInstance(this, trackSelector);
                    player.addListener(new Player.EventListener() {
                        @Override
                        public void onLoadingChanged(boolean isLoading) {

                        }

                        @Override
                        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                            switch (playbackState) {
                                case Player.STATE_READY:
                                    if (playWhenReady) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                    break;
                                case Player.STATE_ENDED:
                                    // segment-style streams (.bin/.ts) are restarted when they end
                                    String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                                    // Only the file name guessed from the URL decides: one ending
                                    // in .bin or .ts is set up again through
                                    // MediaUtils.setupPlayer with the same player; any other media
                                    // ending stops the service.
                                    if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {
                                        MediaUtils.setupPlayer(PopupPlayer.this, player, mediaUrl, mediaType, requestHeaders, userAgent, "true");
                                    } else {
                                        Intent intentPopup = new Intent(PopupPlayer.this, PopupPlayer.class);
                                        stopService(intentPopup);
                                    }
                                    break;
                                default: // idle or buffering
                                    progressBar.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }

                        @Override
                        public void onSeekProcessed() {

                        }

                        @Override
                        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

                        }

                        @Override
                        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

                        }

                        @Override
                        public void onPositionDiscontinuity(int reason) {

                        }

                        @Override
                        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

                        }

                        @Override
                        public void onPlayerError(ExoPlaybackException error) {
                            // Any playback error closes the popup by stopping the service.
                            Intent intentPopup = new Intent(PopupPlayer.this, PopupPlayer.class);
                            stopService(intentPopup);
                        }

                        @Override
                        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

                        }

                        @Override
                        public void onRepeatModeChanged(int repeatMode) {

                        }

                    });
                    // The view gets the player before setupPlayer loads media, so the first frames
                    // and the controls show in the overlay.
                    playerView.setPlayer(player);

                    MediaUtils.setupPlayer(this, player, mediaUrl, mediaType, requestHeaders, userAgent, "true");
                }
            }else{
                Intent intentPopup = new Intent(this, PopupPlayer.class);
                stopService(intentPopup);
            }

            // Both receivers are registered after the window setup, even when the service has just
            // asked to be stopped; onDestroy unregisters them.
            IntentFilter intentFilterStop = new IntentFilter();
            intentFilterStop.addAction(getPackageName() + ".receiver.PopupPlayerStop");
            registerReceiver(stopReceiver, intentFilterStop);

            IntentFilter phoneIntentFilter = new IntentFilter();
            phoneIntentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, phoneIntentFilter);
        }

        // START_NOT_STICKY applies to every return, with or without an intent.
        return START_NOT_STICKY;
    }
}
