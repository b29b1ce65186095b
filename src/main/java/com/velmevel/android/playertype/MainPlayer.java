/*
 * Runs a full-screen ExoPlayer stream with a channel list, side panels, a footer preview for
 * switching channels, touch gestures, remote-control keys, favorites, recording and ads. onCreate
 * reads preferences and intent extras, builds the player, restores any running recording and
 * starts the first stream. Channel changes go from LeftButton, RightButton or selectByDigit to
 * showFooterInfo, which calls playCurrent after 1.5 s. playCurrent may show an interstitial before
 * playItem resolves the stream through MediaOpener and hands it to MediaUtils.setupPlayer. The
 * player listener, the lifecycle methods, the call receiver and RecordResultReceiver all share
 * selectedIndex, pausedWhileReady and the recording fields, so they must keep them consistent.
 */
package com.velmevel.android.playertype;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import app.hls.proxy.AppSession;
import app.hls.proxy.MediaOpener;
import app.hls.proxy.MediaUtils;
import app.hls.proxy.ReportSender;
import app.hls.proxy.SleepModeDialog;
import app.media.core.list.CategoryItem;
import app.media.list.MediaItem;
import app.media.list.MediaListAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import com.velmevel.android.R;
import com.velmevel.android.activity.Main;
import com.velmevel.android.service.FileDownloadService;
import com.velmevel.android.service.HLSRecordService;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPlayer extends Activity implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    /**
     * Identity and stream parameters of the item now loaded in the player. playItem overwrites all
     * of them, and mediaUrl and mediaType also switch to the recorded playlist while this item is
     * being recorded.
     */
    private String mediaNo;
    private String mediaName;
    private String mediaUrl;
    private String mediaType;
    private String playerControl;
    private String headers;
    private String userAgent;
    private String deviceHash;
    private long deviceNo;
    /**
     * Filtered view over mediaItems; selectedIndex, the footer and playItem all index the
     * adapter's current items, not mediaItems directly.
     */
    private MediaListAdapter mediaAdapter;
    private Button categoryButton;
    private ListView mediaList;
    private ProgressBar progressBar;
    private TextView statusBar;
    private ImageButton controlButton;
    private ImageButton favoriteButton;
    private ImageButton recordButton;
    private RelativeLayout footerLayout;
    private RelativeLayout leftLayout;
    private RelativeLayout rightLayout;
    private RelativeLayout topMenuLayout;
    private RelativeLayout subMenuLayout;
    private RelativeLayout adMobLayout;
    private ImageView footerMediaLogo;
    private TextView footerMediaName;
    private TextView footerDescription;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    /**
     * Static, so it is shared by every instance. The call receiver compares each broadcast with it
     * to drop repeated states, and onDestroy resets it to "" so the next instance reacts to the
     * first state it receives.
     */
    private static String lastState;
    private AdView adView;
    private Handler handler;
    private Handler bannerRetryHandler;
    /**
     * Pending runnable that hides the footer and starts the selected item. hideFooter and each new
     * showFooterInfo cancel it, so only the last selection inside the 1.5 s window plays.
     */
    private Runnable hideFooterTask;
    /**
     * True for 2 s after the first exit request; a second menuExit inside that window ends the
     * process.
     */
    private boolean exitPending = false;
    /**
     * Becomes true the first time playback reaches READY while playing; screen-mode changes are
     * ignored until then.
     */
    private boolean hasStarted = false;
    /**
     * Set in onPause and cleared in onResume; the call receiver reads it so that the end of a call
     * does not resume playback in the background.
     */
    private boolean inBackground = false;
    // Set when ringing or off-hook paused the playback, so that idle resumes only that.
    private boolean pausedByCall = false;
    private boolean muted = false;
    /**
     * Also cleared on ENDED, on player errors and when a recording starts, so onResume does not
     * restart in those cases.
     */
    private boolean pausedWhileReady = false;
    /**
     * True while a recording service is running for recordMediaNo. recordMediaUrl stays "" until
     * the service reports a playlist file through RecordResultReceiver.
     */
    private boolean recording = false;
    private boolean darkTheme = false;
    private SharedPreferences prefs;
    private String bannerUnitId;
    private boolean bannerAdsEnabled = false;
    private String interstitialUnitId;
    private InterstitialAd interstitialAd;
    private boolean interstitialAdsEnabled = false;
    /**
     * Resize mode from 0 to 4, passed as-is to PlayerView.setResizeMode; menuScreenMode cycles it
     * and a configuration change resets it to 0.
     */
    private int screenMode = 0;
    /**
     * Percent from 10 to 100, changed in steps of 10 by swipes on the left third and divided by
     * 100 for the window's screenBrightness. It starts at 100, but the window is not changed until
     * the first swipe.
     */
    private float brightness = 100;
    private WindowManager.LayoutParams windowParams;
    private GestureDetectorCompat gestureDetector;
    private AudioManager audioManager;
    /**
     * Anchor for vertical scroll steps. onDown sets it, and each step in onScroll moves it to the
     * current finger position so the next step needs a full new distance.
     */
    private float touchStartY;
    /**
     * currentVolume is also the level that menuMute restores when unmuting; the volume methods
     * refresh it from the system before each change.
     */
    private int savedVolume;
    private int currentVolume;
    private int maxVolume;
    private String recordMediaNo;
    private String recordMediaUrl;
    /**
     * Starts as "0". The "ok" report and the "playing" event are sent only when READY is reached
     * for a mediaNo different from the last one reported.
     */
    private String lastPlayedNo = "0";
    /**
     * adCounter counts plays down between interstitials; adsPeriod (default 5) resets it after an
     * ad, and adsTimeout (default 0) adds a cooldown in seconds.
     */
    private int adCounter = 0;
    private int adsPeriod;
    private int adsTimeout;
    /**
     * Current list filter: a category code ("0" means all), or favoritesMode. menuFavorite
     * reapplies whichever is active after the favorites change.
     */
    private boolean categoryFiltered = false;
    private boolean favoritesMode = false;
    private String categoryNo = "0";
    /**
     * Consecutive player errors. It is reset only when playback reaches READY while playing.
     */
    private int errorCount = 0;
    /**
     * Epoch seconds when the last new item first reached READY; onDestroy turns it into WatchTime,
     * and 0 means nothing ever played.
     */
    private long playStartTime = 0;

    private List<String> favorites = new ArrayList<>();
    /**
     * The ArrayList copy constructor makes these lists separate from Main's static lists, so
     * filterList can remove entries without changing Main's lists; the item objects themselves are
     * shared.
     */
    private List<CategoryItem> categories = new ArrayList<>(Main.categories);
    private List<MediaItem> mediaItems = new ArrayList<>(Main.mediaItems);

    /**
     * Accumulated system UI flags; setFullscreen sets or clears only its two bits so other bits
     * stay as they were.
     */
    private int systemUiFlags;

    /**
     * Index into the adapter's filtered items. It is set to -1 after a filter change so that the
     * next Right starts at 0 and the next Left at the last item.
     */
    private int selectedIndex = 0;
    /**
     * Digits typed on the remote for the current number; cleared by hideFooter, playItem and
     * out-of-range input.
     */
    private String numberInput = "";

    private MediaOpener mediaOpener = new MediaOpener();

    /**
     * Stores the call state in the static field and returns it unchanged.
     */
    static String rememberState(String state) {
        MainPlayer.lastState = state;
        return state;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. It pauses playback for calls and
     * resumes it afterwards only if the call caused the pause. For example, RINGING while playing
     * pauses and sets pausedByCall, OFFHOOK keeps it set, and IDLE in the foreground resumes
     * playback.
     */
    BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                    if (state != null) {
                        // Broadcasts often repeat the same state, and only changes are acted on.
                        if (!state.equals(lastState)) {
                            rememberState(state);
                            if (player != null) {
                                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                                    if (player.getPlayWhenReady()) {
                                        player.setPlayWhenReady(false);
                                        pausedByCall = true;
                                        Toast.makeText(context, context.getString(R.string.player_Paused), Toast.LENGTH_LONG).show();
                                    }
                                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                                    // OFFHOOK without a prior RINGING, as for an outgoing call,
                                    // still records whether playback was running; the OR keeps a
                                    // true value set by RINGING even though playback is already
                                    // paused by then.
                                    pausedByCall |= player.getPlayWhenReady();
                                    player.setPlayWhenReady(false);
                                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                                    // Idle resumes only playback the call paused, and only while
                                    // this activity is in the foreground; onPause sets inBackground.
                                    if (!inBackground && pausedByCall) {
                                        player.setPlayWhenReady(true);
                                    }
                                    // Cleared after every IDLE, so a later IDLE cannot resume
                                    // playback on its own.
                                    pausedByCall = false;
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme must come before setContentView for the theme to apply to the inflated layout.
        super.onCreate(savedInstanceState);

        prefs = getSharedPreferences("DB", MODE_PRIVATE);
        darkTheme = prefs.getBoolean("UseDarkTheme", false);
        if (darkTheme) {
            setTheme(R.style.BlackTheme);
        }

        setContentView(R.layout.activity_player);

        AppSession.setWindowFlags(true, getWindow());
        AppSession.setScreenDefaults(getWindow());

        // Either the app-wide or the player-only preference locks the player to sensor landscape.
        if (prefs.getBoolean("APP_SENSOR_LANDSCAPE", false) || prefs.getBoolean("PLAYER_SENSOR_LANDSCAPE", false)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        handler = new Handler();

        // Favorites are stored as a JSON array string of media numbers. A malformed value is
        // caught and leaves the list empty.
        String favoritesJson = prefs.getString("Favorites", "[]");
        try {
            favorites.clear();
            JSONArray jFavorites = new JSONArray(favoritesJson);
            for (int i = 0; i < jFavorites.length(); i++) {
                favorites.add(jFavorites.get(i).toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The initial volume is taken from the music stream and capped at the stream maximum.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = savedVolume;
            currentVolume = (currentVolume > maxVolume) ? maxVolume : currentVolume;
        }

        // Kept and changed in place by onScroll, then written back with setAttributes to change
        // brightness.
        windowParams = getWindow().getAttributes();

        deviceNo = prefs.getLong("DeviceNo", 0);
        deviceHash = prefs.getString("DeviceHash", "");
        adsPeriod = prefs.getInt("AdsPeriod", 5);
        adsTimeout = prefs.getInt("AdsTimeout", 0);
        bannerUnitId = getString(R.string.admob_bannerunitid2);
        bannerAdsEnabled = prefs.getBoolean("AdMobBannerAds", false);
        interstitialUnitId = prefs.getString("AdMobInterstitialAdUnitId", getString(R.string.admob_interstitialunitid));
        interstitialAdsEnabled = prefs.getBoolean("AdMobInterstitialAds", false);
        // Must run after setContentView, because initBannerAd looks up the ad container view.
        initAds();

        Intent intent = getIntent();

        // Starting item from the caller; playItem replaces these values when another item is
        // chosen.
        mediaNo = intent.getStringExtra("MediaNo");
        mediaName = intent.getStringExtra("MediaName");
        mediaUrl = intent.getStringExtra("MediaUrl");
        mediaType = intent.getStringExtra("MediaType");
        playerControl = intent.getStringExtra("PlayerControl");
        headers = intent.getStringExtra("Headers");
        userAgent = intent.getStringExtra("UserAgent");

        // The adapter gets the favorites list so that its favorite filter can pick out saved
        // items.
        mediaAdapter = new MediaListAdapter(this, mediaItems);
        mediaAdapter.setFavorites(favorites);

        footerLayout = findViewById(R.id.footerLayout);
        footerMediaLogo = findViewById(R.id.footerMediaLogo);
        footerMediaName = findViewById(R.id.footerMediaName);
        footerDescription = findViewById(R.id.footerDescription);
        leftLayout = findViewById(R.id.leftLayout);
        rightLayout = findViewById(R.id.rightLayout);
        topMenuLayout = findViewById(R.id.topmenuLayout);
        subMenuLayout = findViewById(R.id.submenuLayout);
        progressBar = findViewById(R.id.progressBar);
        statusBar = findViewById(R.id.statusBar);
        playerView = findViewById(R.id.playerView);

        playerView.requestFocus();
        // When ExoPlayer's own controller hides, the custom panels come back and the controller is
        // disabled again, so it appears only after menuControlBar turns it on.
        playerView.setControllerVisibilityListener(new PlayerControlView.VisibilityListener() {
            @Override
            public void onVisibilityChange(int visibility) {
                if (visibility != View.VISIBLE) {
                    showControls();
                    playerView.setUseController(false);
                }
            }
        });

        // Track selection adapts to bandwidth measured by the meter.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        player = ExoPlayerFactory.newSimpleInstance(this, new DefaultTrackSelector(videoTrackSelectionFactory));

        player.addListener(new Player.EventListener() {
            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }
            // Drives the control icon, the spinner and the pause bookkeeping from each player
            // state change.
            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // READY while playing clears errorCount, marks the player as started, shows the
                // pause icon and hides the spinner.
                switch (playbackState) {
                    case Player.STATE_READY:
                        if (playWhenReady) {
                            errorCount = 0;
                            hasStarted = true;
                            pausedWhileReady = false;
                            controlButton.setImageResource(R.drawable.control_pause_48dp);
                            progressBar.setVisibility(View.GONE);

                            // Sends the success report and the "playing" event once per item, and
                            // starts the watch-time clock for that item.
                            if (!lastPlayedNo.equals(mediaNo)) {
                                lastPlayedNo = mediaNo;
                                ReportSender.sendReport(MainPlayer.this, deviceNo, deviceHash, AppSession.getUserId(MainPlayer.this), mediaNo, "ok", "exoplayer");

                                try {
                                    playStartTime = System.currentTimeMillis() / 1000;
                                    JSONObject event = new JSONObject();
                                    event.put("MediaNo", mediaNo);
                                    event.put("MediaName", mediaName);
                                    event.put("Action", "playing");
                                    event.put("Player", "MainPlayer");
                                    ReportSender.emitSocketEvent("event", event);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // READY without playWhenReady means paused with media ready.
                            // pausedWhileReady marks this, and onResume uses it to restart playback
                            // after onPause paused it.
                            pausedWhileReady = true;
                            controlButton.setImageResource(R.drawable.control_play_48dp);
                        }
                        break;
                    // For a URL whose guessed file name ends in .bin or .ts, the same URL is set
                    // up again so that a segment-style stream keeps going. For example, a name of
                    // live.ts reloads, while other media stay ended with the play icon.
                    case Player.STATE_ENDED:
                        pausedWhileReady = false;
                        controlButton.setImageResource(R.drawable.control_play_48dp);
                        String fileName = URLUtil.guessFileName(mediaUrl, null, null);
                        if (fileName.endsWith(".bin") || fileName.endsWith(".ts")) {
                            MediaUtils.setupPlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                        }
                        break;

                    // IDLE and BUFFERING show the play icon and the spinner.
                    default:
                        controlButton.setImageResource(R.drawable.control_play_48dp);
                        progressBar.setVisibility(View.VISIBLE);
                        break;
                }
            }
            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onTimelineChanged(final Timeline timeline, Object manifest, int reason) {

            }
            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
            @Override
            public void onLoadingChanged(boolean isLoading){

            }
            @Override
            public void onRepeatModeChanged(int repeatMode){

            }
            @Override
            public void onShuffleModeEnabledChanged(final boolean shuffleModeEnabled){

            }
            // Retries the same stream on the first two errors and gives up on the third. For
            // example, errorCount goes 1 (reload), 2 (reload), 3 (fail report, event and toast).
            // The count carries over between items until READY resets it.
            @Override
            public void onPlayerError(ExoPlaybackException error) {
                pausedWhileReady = false;
                controlButton.setImageResource(R.drawable.control_play_48dp);
                if (++errorCount >= 3) {
                    ReportSender.sendReport(MainPlayer.this, deviceNo, deviceHash, AppSession.getUserId(MainPlayer.this), mediaNo, "fail", "exoplayer");

                    try {
                        JSONObject event = new JSONObject();
                        event.put("MediaNo", mediaNo);
                        event.put("MediaName", mediaName);
                        event.put("Action", "failed");
                        event.put("Player", "MainPlayer");
                        ReportSender.emitSocketEvent("event", event);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(MainPlayer.this, getString(R.string.player_Error), Toast.LENGTH_LONG).show();
                } else {
                    MediaUtils.setupPlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");
                }
            }
            @Override
            public void onSeekProcessed() {

            }
        });

        // A non-positive timeout keeps ExoPlayer's controller shown until something hides it; the
        // visibility listener then swaps back to the custom panels.
        playerView.setControllerShowTimeoutMs(-1);
        playerView.setPlayer(player);

        mediaList = findViewById(R.id.MediaList);
        mediaList.setAdapter(mediaAdapter);

        categoryButton = findViewById(R.id.CategoryButton);
        favoriteButton = findViewById(R.id.menuFavorite);
        recordButton = findViewById(R.id.menuRecordMode);
        controlButton = findViewById(R.id.ControlButton);

        // Shows the filled favorite icon if the starting item is saved.
        if (favorites.contains(mediaNo)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
        }

        // Recording is treated as active only if both saved values are non-empty and one of the
        // two services is running. The running service then gets a new receiver so its results
        // reach this instance.
        recordMediaNo = prefs.getString("RecordMediaNo", "");
        recordMediaUrl = prefs.getString("RecordMediaUrl", "");

        if (recordMediaNo == null || recordMediaNo.equals("") || recordMediaUrl == null || recordMediaUrl.equals("")) {
            recording = false;
            recordMediaNo = "";
            recordMediaUrl = "";
        } else {
            if (AppSession.isServiceRunning(this, HLSRecordService.class)) {
                recording = true;
                recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);
                HLSRecordService.setResultReceiver(new RecordResultReceiver(new Handler()));
            } else if (AppSession.isServiceRunning(this, FileDownloadService.class)) {
                recording = true;
                recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);
                FileDownloadService.setRecordReceiver(new RecordResultReceiver(new Handler()));
            } else {
                recording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
            }
        }

        // If the starting item is the one being recorded and a playlist file is known, the
        // recorded playlist is played instead, with no type.
        if (recordMediaNo.equals(mediaNo) && !recordMediaUrl.equals("") && recording) {
            mediaUrl = recordMediaUrl;
            mediaType = null;
        }

        MediaUtils.setupPlayer(MainPlayer.this, player, mediaUrl, mediaType, headers, userAgent, "true");

        gestureDetector = new GestureDetectorCompat(this, this);
        gestureDetector.setOnDoubleTapListener(this);

        // Landscape starts in fullscreen; portrait keeps the system bars.
        if (!isPortrait()) {
            setFullscreen(true);
        }

        // The phone-state broadcast drives phoneStateReceiver for as long as this activity lives.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, intentFilter);

        try {
            JSONObject event = new JSONObject();
            event.put("MediaNo", mediaNo);
            event.put("MediaName", mediaName);
            event.put("Action", "started");
            event.put("Player", "MainPlayer");
            ReportSender.emitSocketEvent("event", event);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A tap on a list item closes all panels, returns to fullscreen in landscape and plays the
        // item.
        mediaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isPortrait()) {
                    setFullscreen(true);
                }

                leftLayout.setVisibility(View.INVISIBLE);
                rightLayout.setVisibility(View.INVISIBLE);
                topMenuLayout.setVisibility(View.INVISIBLE);
                subMenuLayout.setVisibility(View.INVISIBLE);

                selectedIndex = position;
                playCurrent();
            }
        });

        // A long press plays the item but leaves the panels open; returning true consumes the
        // press, so no click follows.
        mediaList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                playCurrent();
                return true;
            }
        });

        // Drops items with unsupported player types and points selectedIndex at the starting item.
        filterList();
    }

    /**
     * Releases the player, detaches both recording services from this instance, and removes
     * pending ad retries, ads and the call receiver before sending the "stopped" event.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (player != null) {
            player.stop();
            player.release();
        }

        if (recording) {
            FileDownloadService.setRecordReceiver(null);
            HLSRecordService.setResultReceiver(null);

            // The services are stopped here only when one record field is empty, as while a new
            // recording is waiting for its playlist. A recording that already has a playlist keeps
            // running after the activity is gone.
            if (recordMediaNo.equals("") || recordMediaUrl.equals("")) {
                recordMediaNo = "";
                recordMediaUrl = "";

                Intent downloadServiceIntent = new Intent(MainPlayer.this, FileDownloadService.class);
                stopService(downloadServiceIntent);

                Intent recordServiceIntent = new Intent(MainPlayer.this, HLSRecordService.class);
                stopService(recordServiceIntent);
            }
        }

        if (bannerRetryHandler != null) {
            bannerRetryHandler.removeCallbacksAndMessages(null);
            bannerRetryHandler = null;
        }

        if (adView != null) {
            adView.destroy();
            adView = null;
        }

        if (interstitialAd != null) {
            interstitialAd = null;
        }

        // Cleared so the next player instance does not ignore the first call state it receives.
        if (lastState != null && !lastState.equals("")) {
            lastState = "";
        }

        // unregisterReceiver throws if the receiver is not registered, so the call is wrapped.
        try {
            unregisterReceiver(phoneStateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // WatchTime is counted in seconds from the last item's start. For example, playStartTime
        // 1000 and now 1300 give 300; if nothing played, it is 0.
        try {
            long watchTime = 0;
            if (playStartTime > 0) {
                watchTime = System.currentTimeMillis() / 1000 - playStartTime;
            }
            JSONObject event = new JSONObject();
            event.put("MediaNo", mediaNo);
            event.put("MediaName", mediaName);
            event.put("Action", "stopped");
            event.put("Player", "MainPlayer");
            event.put("WatchTime", watchTime);
            ReportSender.emitSocketEvent("event", event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses playback when leaving the foreground. The pause puts a READY stream into READY
     * without playWhenReady, so the listener sets pausedWhileReady, which onResume reads. A stream
     * that was buffering keeps its previous flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;

        if (player != null) {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            }
        }

        // Also cancels any channel switch waiting in the footer.
        hideFooter();
    }

    /**
     * Restarts playback that is sitting paused in READY, including playback paused before the
     * activity left the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        inBackground = false;

        if (player != null) {
            if (pausedWhileReady) {
                player.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Resets the resize mode and rebuilds the banner and the interstitial for the new layout, then
     * sets fullscreen from the orientation and the panels.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (hasStarted) {
            screenMode = 0;
            setResizeMode(screenMode);
        }

        if (bannerRetryHandler != null) {
            bannerRetryHandler.removeCallbacksAndMessages(null);
            bannerRetryHandler = null;
        }

        if (adView != null) {
            adMobLayout.setVisibility(View.GONE);
            adMobLayout.removeView(adView);

            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }

        // The banner is rebuilt only where it is visible, that is in portrait or with a panel
        // open.
        if (bannerAdsEnabled) {
            if (adMobLayout != null && (isPortrait() || hasPanelVisible())) {
                initBannerAd();
            }
        }

        if (interstitialAd != null) {
            interstitialAd.setAdListener(null);
            interstitialAd = null;

            // The flag is forced on because initInterstitial does nothing while it is false, and
            // it clears the flag again while the new ad loads.
            interstitialAdsEnabled = true;
            initInterstitial();
        }

        if (isPortrait() || hasPanelVisible()) {
            setFullscreen(false);
        } else {
            setFullscreen(true);
        }
    }

    /**
     * Compares the current resource configuration with portrait; the result changes after each
     * rotation.
     */
    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }


    //// Player Methods /////

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Maps remote and media keys to the button methods. Up and channel-up select the next
        // item, down selects the previous one, right and left change the volume, and digits build
        // a list number. Keys not handled here go to the default handling at the end.
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_CHANNEL_UP) {
            RightButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN) {
            LeftButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            VolUpButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            VolDownButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MUTE) {
            menuMute(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            ControlButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_RECORD || keyCode == KeyEvent.KEYCODE_DVR) {
            menuRecordMode(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            player.setPlayWhenReady(true);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            player.setPlayWhenReady(false);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            player.setPlayWhenReady(false);
            player.stop();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            RightButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            LeftButton(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            // Seeks back 10 s, clamped at 0. For example, a position of 4000 ms gives -6000 and
            // seeks to 0.
            long newPosition = player.getCurrentPosition() - 10000;
            if (newPosition > 0) {
                player.seekTo(newPosition);
            } else {
                player.seekTo(0);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            // Seeks forward 10 s only if the target is before the duration. At 50000 ms of 55000
            // ms the target of 60000 ms is skipped. An unknown duration is negative, so nothing
            // seeks then.
            long newPosition = player.getCurrentPosition() + 10000;
            if (newPosition < player.getDuration()) {
                player.seekTo(newPosition);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_POWER) {
            menuExit(null);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (footerLayout.getVisibility() == View.VISIBLE) {
                hideFooter();
                Toast.makeText(this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
                return true;
            } else {
                if (hasPanelVisible()) {
                    hideControls();
                    return true;
                } else {
                    if (event == null) {
                        hideControls();
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu dialog opens only when both side panels are visible; otherwise the key
            // opens the panels. The first entry is always the favorite toggle, so the indices 0 to
            // 3 stay fixed.
            if (leftLayout.getVisibility() == View.VISIBLE && rightLayout.getVisibility() == View.VISIBLE) {
                List<String> items = new ArrayList<>();
                if (favorites.contains(mediaNo)) {
                    items.add(getString(R.string.player_menu_FavoriteRemove));
                } else {
                    items.add(getString(R.string.player_menu_FavoriteAdd));
                }
                items.add(getString(R.string.player_menu_Record));
                items.add(getString(R.string.player_menu_Favorite));
                items.add(getString(R.string.player_menu_Category));

                final CharSequence[] allItems = items.toArray(new CharSequence[items.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.player_menu_Title));
                builder.setItems(allItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                menuFavorite(null);
                                break;
                            case 1:
                                menuRecordMode(null);
                                break;
                            case 2:
                                FavoriteButton(null);
                                break;
                            case 3:
                                CategoryButton(null);
                                break;
                        }
                    }
                });
                builder.show();
            } else {
                showControls();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_1) {
            selectByDigit("1");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_2) {
            selectByDigit("2");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_3) {
            selectByDigit("3");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_4) {
            selectByDigit("4");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_5) {
            selectByDigit("5");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_6) {
            selectByDigit("6");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_7) {
            selectByDigit("7");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_8) {
            selectByDigit("8");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_9) {
            selectByDigit("9");
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_0) {
            selectByDigit("0");
            return true;
        }
        // Custom key codes sent by remote controls
        else if (keyCode == 1001) {
            menuScreenMode(null);
            return true;
        } else if (keyCode == 1002) {
            menuFavorite(null);
            return true;
        } else if (keyCode == 1003) {
            FavoriteButton(null);
            showControls();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();

        if (action == MotionEvent.ACTION_UP) {
            statusBar.setVisibility(View.INVISIBLE);
            statusBar.setText("");
        } else if (action == MotionEvent.ACTION_DOWN) {
            statusBar.setVisibility(View.VISIBLE);
        }

        return super.onTouchEvent(event);
    }

    /**
     * Closes all four panels. The banner is hidden only in landscape, so portrait keeps it below
     * the video.
     */
    private void hideControls() {
        if (!isPortrait()) {
            setFullscreen(true);
        }

        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);
        topMenuLayout.setVisibility(View.INVISIBLE);
        subMenuLayout.setVisibility(View.INVISIBLE);

        if (adMobLayout != null) {
            if (!isPortrait()) {
                adMobLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens all panels and leaves fullscreen. The banner is shown if it exists; otherwise one is
     * created if banners are enabled.
     */
    private void showControls() {
        setFullscreen(false);

        leftLayout.setVisibility(View.VISIBLE);
        rightLayout.setVisibility(View.VISIBLE);
        topMenuLayout.setVisibility(View.VISIBLE);
        subMenuLayout.setVisibility(View.VISIBLE);

        if (adMobLayout != null && adView != null) {
            adMobLayout.setVisibility(View.VISIBLE);
        } else {
            if (bannerAdsEnabled) {
                initBannerAd();
            }
        }
    }

    /**
     * A double tap closes everything if either side panel is open, and otherwise opens everything.
     */
    private void toggleControls() {
        if (hasPanelVisible()) {
            hideControls();
        } else {
            showControls();
        }
    }

    /**
     * Reached by a right-to-left fling. Only the left panel open closes everything; both open
     * closes only the left panel; no left panel opens the right panel with both menus.
     */
    private void toggleRightPanel() {
        if (leftLayout.getVisibility() == View.VISIBLE) {
            if (rightLayout.getVisibility() == View.INVISIBLE) {
                hideControls();
            } else {
                leftLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            rightLayout.setVisibility(View.VISIBLE);
            subMenuLayout.setVisibility(View.VISIBLE);
            topMenuLayout.setVisibility(View.VISIBLE);

            if (adMobLayout != null && adView != null) {
                adMobLayout.setVisibility(View.VISIBLE);
            } else {
                if (bannerAdsEnabled) {
                    initBannerAd();
                }
            }
        }
    }

    /**
     * Reached by a left-to-right fling, mirroring toggleRightPanel. Only the right panel open
     * closes everything; both open closes the right panel and both menus; no right panel opens the
     * left panel.
     */
    private void toggleLeftPanel() {
        if (rightLayout.getVisibility() == View.VISIBLE) {
            if (leftLayout.getVisibility() == View.INVISIBLE) {
                hideControls();
            } else {
                rightLayout.setVisibility(View.INVISIBLE);
                subMenuLayout.setVisibility(View.INVISIBLE);
                topMenuLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            leftLayout.setVisibility(View.VISIBLE);

            if (adMobLayout != null && adView != null) {
                adMobLayout.setVisibility(View.VISIBLE);
            } else {
                if (bannerAdsEnabled) {
                    initBannerAd();
                }
            }
        }
    }

    /**
     * Only the two side panels count; the top and sub menus are not checked.
     */
    private boolean hasPanelVisible() {
        return (leftLayout.getVisibility() == View.VISIBLE || rightLayout.getVisibility() == View.VISIBLE);
    }

    ///// UI BUTTONS /////

    public void CategoryButton(View view) {
        // Lists only categories not in Main.hiddenCategoryIds. shownCategories is kept parallel to
        // the dialog items, so the chosen index maps straight to its category.
        List<String> items = new ArrayList<>();
        final List<CategoryItem> shownCategories = new ArrayList<>();
        for (int i = 0; i < categories.size(); i++) {
            if (!Main.hiddenCategoryIds.contains(categories.get(i).getCode())) {
                items.add(categories.get(i).getName());
                shownCategories.add(categories.get(i));
            }
        }
        final CharSequence[] allItems = items.toArray(new CharSequence[items.size()]);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.action_Category));
        builder.setItems(allItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A choice leaves favorites mode. Code "0" shows all items through an empty text
                // filter, and any other code uses the tag filter. The name goes into the button
                // tag so FavoriteButton can restore it.
                favoritesMode = false;
                categoryFiltered = false;

                mediaAdapter.resetItems();

                categoryNo = shownCategories.get(which).getCode();
                categoryButton.setTag(shownCategories.get(which).getName());
                categoryButton.setText(shownCategories.get(which).getName());

                if (!categoryNo.equals("0")) {
                    categoryFiltered = true;
                    mediaAdapter.getTagFilter().filter(categoryNo);
                } else {
                    mediaAdapter.getTextFilter().filter("");
                }

                mediaList.setSelectionAfterHeaderView();
                hideFooter();
                selectedIndex = -1;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With the footer showing, the press cancels the pending switch instead of toggling playback;
     * otherwise it toggles playWhenReady.
     */
    public void ControlButton(View view) {
        if (footerLayout.getVisibility() == View.VISIBLE) {
            hideFooter();
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Cancel), Toast.LENGTH_SHORT).show();
        } else {
            if (player.getPlayWhenReady()) {
                player.setPlayWhenReady(false);
            } else if (!player.getPlayWhenReady()) {
                player.setPlayWhenReady(true);
            } else if (mediaAdapter.getCount() > 0) {
                if (selectedIndex < 0 || selectedIndex >= mediaAdapter.getCount()) {
                    selectedIndex = 0;
                }
                playCurrent();
            }
        }
    }

    /**
     * Toggles between the favorites view and the previous category. Leaving favorites reads the
     * category name from the button tag that CategoryButton stores. Both ways reset the selection
     * to -1 and cancel any pending footer switch.
     */
    public void FavoriteButton(View view) {
        if (favoritesMode) {
            categoryButton.setText(categoryButton.getTag().toString());

            favoritesMode = false;
            categoryFiltered = true;

            mediaAdapter.resetItems();

            if (!categoryNo.equals("0")) {
                mediaAdapter.getTagFilter().filter(categoryNo);
            } else {
                mediaAdapter.getTextFilter().filter("");
            }
        } else {
            categoryButton.setText(getString(R.string.player_media_Favorites));

            favoritesMode = true;
            categoryFiltered = false;

            mediaAdapter.resetItems();
            mediaAdapter.getFavoriteFilter().filter("1");
        }

        mediaList.setSelectionAfterHeaderView();
        hideFooter();
        selectedIndex = -1;
    }

    /**
     * Moves to the previous item, wrapping around. With 5 items, index 0 goes to 4 and -1 also
     * goes to 4. The footer then plays the item after 1.5 s unless another press comes first.
     */
    public void LeftButton(View view) {
        if (mediaAdapter.getCount() > 0) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else {
                selectedIndex = mediaAdapter.getCount() - 1;
            }

            showFooterInfo();
        } else {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves to the next item, wrapping around. With 5 items, 4 goes to 0 and -1 goes to 0. An
     * empty list only shows the not-found toast.
     */
    public void RightButton(View view) {
        if (mediaAdapter.getCount() > 0) {
            if (selectedIndex < mediaAdapter.getCount() - 1) {
                selectedIndex++;
            } else {
                selectedIndex = 0;
            }

            showFooterInfo();
        } else {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reads the live system volume first, so changes made elsewhere count. It lowers the volume by
     * one step, clamped at 0, clears muted and shows the system volume UI.
     */
    public void VolDownButton(View view) {
        if (audioManager != null) {
            muted = false;
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = savedVolume;
            currentVolume--;
            currentVolume = (currentVolume < 0) ? 0 : currentVolume;
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Raises the volume by one step from the live system level, clamped at maxVolume. For example,
     * 15 of 15 stays 15.
     */
    public void VolUpButton(View view) {
        if (audioManager != null) {
            muted = false;
            savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            currentVolume = savedVolume;
            currentVolume++;
            currentVolume = (currentVolume > maxVolume) ? maxVolume : currentVolume;
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

/////////// MENU BUTTONS /////////////

    public void menuControlBar(View view) {
        // Hides the custom panels and shows ExoPlayer's controller; the visibility listener
        // restores the panels when that controller hides.
        leftLayout.setVisibility(View.INVISIBLE);
        rightLayout.setVisibility(View.INVISIBLE);
        topMenuLayout.setVisibility(View.INVISIBLE);
        subMenuLayout.setVisibility(View.INVISIBLE);

        if (playerView != null) {
            playerView.setUseController(true);
            playerView.showController();
        }
    }

    /**
     * The first call shows a hint and opens a 2 s window, and a second call inside it ends the
     * whole process.
     */
    public void menuExit(View view) {
        if (exitPending) {
            android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            exitPending = true;
            Toast.makeText(this, R.string.main_exit_Message, Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    /**
     * Toggles the current mediaNo in favorites, saves the list as JSON, and reapplies the active
     * filter. A category filter other than "0" takes priority, then favorites mode, then the full
     * list.
     */
    public void menuFavorite(View view) {
        if (!favorites.contains(mediaNo)) {
            favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            favorites.add(mediaNo);
            Toast.makeText(MainPlayer.this, getString(R.string.main_favorite_Added), Toast.LENGTH_SHORT).show();
        } else {
            favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            // Every copy is removed; the index steps back after each removal so the element that
            // shifts into place is still checked.
            for (int i = 0; i < favorites.size(); i++) {
                if (mediaNo.equals(favorites.get(i))) {
                    favorites.remove(i);
                    i--;
                }
            }
            Toast.makeText(MainPlayer.this, getString(R.string.main_favorite_Removed), Toast.LENGTH_SHORT).show();
        }

        JSONArray jFavorites = new JSONArray(favorites);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Favorites", jFavorites.toString());
        editor.apply();

        mediaAdapter.setFavorites(favorites);
        mediaAdapter.resetItems();

        if (categoryFiltered && categoryNo != null && !categoryNo.equals("0")) {
            mediaAdapter.getTagFilter().filter(categoryNo);
        } else {
            if (favoritesMode) {
                mediaAdapter.getFavoriteFilter().filter("1");
            } else {
                mediaAdapter.getTextFilter().filter("");
            }
        }
    }

    /**
     * Muting sets the stream to 0. Unmuting restores currentVolume, the last level these methods
     * read or set.
     */
    public void menuMute(View view) {
        if (audioManager != null) {
            if (muted) {
                muted = false;
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                muted = true;
                try {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, AudioManager.FLAG_SHOW_UI);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stops playback and any running popup service, then checks again after 500 ms. If the popup
     * is still running, nothing more happens.
     */
    public void menuPopup(View view) {
        player.setPlayWhenReady(false);
        player.stop();

        stopService(new Intent(MainPlayer.this, PopupPlayer.class));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppSession.isServiceRunning(MainPlayer.this, PopupPlayer.class)) {
                    return;
                }

                boolean permitted = true;

                // From Android M on, the popup needs overlay permission. Without it, a dialog
                // offers the system settings screen and the popup is not started.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && !Settings.canDrawOverlays(MainPlayer.this)) {
                    permitted = false;

                    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    AppSession.showAlertDialog(MainPlayer.this, getString(R.string.standoutplayer_Permission_Title), getString(R.string.standoutplayer_Permission_Message), getString(android.R.string.ok), clickListener, getString(android.R.string.cancel), null);
                }

                if (permitted) {
                    Toast.makeText(MainPlayer.this, getString(R.string.standoutplayer_ToastMessage), Toast.LENGTH_LONG).show();

                    // The popup reads the item from these keys. commit writes them synchronously,
                    // so the service starts and this activity finishes only after a successful
                    // write.
                    SharedPreferences prefs = getSharedPreferences("DB", Activity.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("PopupPlayer_MediaNo", mediaNo);
                    editor.putString("PopupPlayer_MediaName", mediaName);
                    editor.putString("PopupPlayer_MediaUrl", mediaUrl);
                    editor.putString("PopupPlayer_MediaType", mediaType);
                    editor.putString("PopupPlayer_PlayerControl", playerControl);
                    editor.putString("PopupPlayer_Headers", headers);
                    editor.putString("PopupPlayer_UserAgent", userAgent);
                    if (editor.commit()) {
                        MediaUtils.startServiceCompat(MainPlayer.this, new Intent(MainPlayer.this, PopupPlayer.class));
                        MainPlayer.this.finish();
                    }
                }
            }
        }, 500);
    }

    public void menuRecordMode(View view) {
        // Without storage permission, only the permission dialog is shown.
        if (!MediaUtils.hasStoragePermission(this)) {
            MediaUtils.showPermissionDialog(this);
            return;
        }

        // Stopping clears the record state and stops both services, whichever one is running.
        if (recording) {
            recording = false;
            recordMediaNo = "";
            recordMediaUrl = "";

            recordButton.setImageResource(R.drawable.ic_fiber_dvr_black_24dp);

            Intent downloadServiceIntent = new Intent(MainPlayer.this, FileDownloadService.class);
            stopService(downloadServiceIntent);
            Intent recordServiceIntent = new Intent(MainPlayer.this, HLSRecordService.class);
            stopService(recordServiceIntent);
        } else {
            // A new recording needs playback running, so a paused or stopped player only shows a
            // toast.
            if (!player.getPlayWhenReady()) {
                Toast.makeText(this, getString(R.string.recordservice_BroadcastNotSelected), Toast.LENGTH_SHORT).show();
                return;
            }

            // An http or https URL for HLS, by .m3u8 in the URL or type m3u8, goes to
            // HLSRecordService. Another remote URL goes to FileDownloadService after an
            // information dialog, and a local path starting with "/" is refused.
            if (!((mediaUrl.startsWith("http://") || mediaUrl.startsWith("https://")) && (mediaUrl.contains(".m3u8") || (mediaType != null && mediaType.equals("m3u8"))))) {
                if (!mediaUrl.startsWith("/")) {
                    AppSession.showAlertDialog(this, getString(R.string.downloadservice_information_Title), getString(R.string.downloadservice_information_Message), getString(android.R.string.ok), null, null, null);

                    recording = true;
                    recordMediaNo = mediaNo;
                    recordMediaUrl = "";

                    recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);
                    progressBar.setVisibility(View.VISIBLE);
                    // Playback is stopped while recording starts. The receiver restarts it from
                    // the recorded playlist, which requires playWhenReady false and
                    // pausedWhileReady false.
                    player.setPlayWhenReady(false);
                    player.stop();
                    pausedWhileReady = false;

                    // The service is stopped first, and the new start is posted 500 ms later with
                    // a new intent. The ResultReceiver travels in the extras because it is
                    // Parcelable.
                    Intent downloadServiceIntent = new Intent(MainPlayer.this, FileDownloadService.class);
                    stopService(downloadServiceIntent);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent downloadServiceIntent = new Intent(MainPlayer.this, FileDownloadService.class);
                            downloadServiceIntent.putExtra("MediaNo", mediaNo);
                            downloadServiceIntent.putExtra("MediaName", mediaName);
                            downloadServiceIntent.putExtra("MediaUrl", mediaUrl);
                            downloadServiceIntent.putExtra("Headers", headers);
                            downloadServiceIntent.putExtra("UserAgent", userAgent);
                            downloadServiceIntent.putExtra("RecordReceiver", new RecordResultReceiver(new Handler()));
                            MediaUtils.startServiceCompat(MainPlayer.this, downloadServiceIntent);
                        }
                    }, 500);
                } else {
                    Toast.makeText(this, getString(R.string.recordservice_BroadcastNotSupported), Toast.LENGTH_SHORT).show();
                }
            } else {
                recording = true;
                recordMediaNo = mediaNo;
                recordMediaUrl = "";

                recordButton.setImageResource(R.drawable.ic_fiber_dvr_red_24dp);
                progressBar.setVisibility(View.VISIBLE);
                player.setPlayWhenReady(false);
                player.stop();
                pausedWhileReady = false;

                Intent recordServiceIntent = new Intent(MainPlayer.this, HLSRecordService.class);
                stopService(recordServiceIntent);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent recordServiceIntent = new Intent(MainPlayer.this, HLSRecordService.class);
                        recordServiceIntent.putExtra("MediaNo", mediaNo);
                        recordServiceIntent.putExtra("MediaName", mediaName);
                        recordServiceIntent.putExtra("MediaUrl", mediaUrl);
                        recordServiceIntent.putExtra("Headers", headers);
                        recordServiceIntent.putExtra("UserAgent", userAgent);
                        recordServiceIntent.putExtra("RecordReceiver", new RecordResultReceiver(new Handler()));
                        MediaUtils.startServiceCompat(MainPlayer.this, recordServiceIntent);
                    }
                }, 500);
            }
        }
    }

    /**
     * Opens the sleep-timer dialog in the current theme.
     */
    public void menuSleepMode(View view) {
        SleepModeDialog.showDialog(MainPlayer.this, darkTheme);
    }

    /**
     * Cycles the screen mode 0, 1, 2, 3, 4, then back to 0, and shows the matching toast. Modes 2
     * and 4 show the same text. Nothing happens before playback has started.
     */
    public void menuScreenMode(View view) {
        if (hasStarted) {
            screenMode = screenMode + 1;
            if (screenMode >= 5) {
                screenMode = 0;
            }

            switch (screenMode) {
                case 0:
                    Toast.makeText(MainPlayer.this, getString(R.string.screenmode_Origin), Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(MainPlayer.this, getString(R.string.screenmode_Scale), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(MainPlayer.this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(MainPlayer.this, getString(R.string.screenmode_Stretch), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(MainPlayer.this, getString(R.string.screenmode_Zoom), Toast.LENGTH_SHORT).show();
                    break;
            }

            setResizeMode(screenMode);
        }
    }

////////// GESTURE METHODS /////////////

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // The larger axis of travel decides the direction, and a fling needs more than 100 px and
        // 100 px/s on it. Horizontal flings toggle the panels; vertical flings reach the two empty
        // swipe handlers. It returns true whenever both events are present.
        boolean result = false;

        try {
            if (event1 == null || event2 == null) {
                return false;
            }

            float diffY = event2.getY() - event1.getY();
            float diffX = event2.getX() - event1.getX();

            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > 100.0F && Math.abs(velocityX) > 100.0F) {
                    if (diffX > 0) {
                        toggleLeftPanel();
                    } else {
                        toggleRightPanel();
                    }
                }
            } else {
                if (Math.abs(diffY) > 100.0F && Math.abs(velocityY) > 100.0F) {
                    if (diffY > 0) {
                        onSwipeUp();
                    } else {
                        onSwipeDown();
                    }
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private void onSwipeUp() {
    }

    private void onSwipeDown() {
    }

    /**
     * Records where the touch started for onScroll. Returning true lets the detector deliver the
     * scroll, fling and tap events that follow.
     */
    @Override
    public boolean onDown(MotionEvent event) {
        touchStartY = event.getRawY();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    /**
     * Vertical drags adjust brightness, channel or volume, but only with no panel open. The screen
     * is split into thirds by starting x: left for brightness, middle for channel and right for
     * volume. A step fires each time the finger moves more than one twentieth of the screen height
     * from the anchor.
     */
    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        boolean result = false;

        try {
            if (event1 == null || event2 == null) {
                return false;
            }

            if (!hasPanelVisible()) {
                DisplayMetrics dm = getResources().getDisplayMetrics();
                // On a 1920 px tall, 1080 px wide screen, top is 96 and left is 360. Drags
                // starting in the top 96 px are ignored, and each step needs 96 px of travel.
                int top = Math.round(dm.heightPixels / 20f);
                int left = dm.widthPixels / 3;

                if (event1.getRawY() < top) {
                    return false;
                }

                float diffY = touchStartY - event2.getRawY();

                if (Math.abs(event1.getRawY() - event2.getRawY()) > Math.abs(event1.getRawX() - event2.getRawX())) {
                    // A positive value means the finger moved up, so brightness, channel or volume
                    // goes up. A drag in the middle third moves to the next item and opens the
                    // footer.
                    if ((event1.getRawY() - event2.getRawY()) > 0) {
                        if (diffY > top) {
                            touchStartY = event2.getRawY();

                            if (event1.getRawX() < left) {
                                brightness += 10;
                                if (brightness > 100) {
                                    brightness = 100;
                                }
                                // Brightness is a float, so the readout shows values like 90.0;
                                // 100 maps to a window brightness of 1.0.
                                statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                                windowParams.screenBrightness = brightness / 100;
                                getWindow().setAttributes(windowParams);
                            } else if (event1.getRawX() < (left * 2f)) {
                                RightButton(null);
                            } else {
                                if (audioManager != null) {
                                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    currentVolume = savedVolume;
                                    currentVolume++;
                                    currentVolume = (currentVolume > maxVolume) ? maxVolume : currentVolume;
                                    try {
                                        // Flag 0 changes the volume without the system volume UI,
                                        // because the status text shows the level.
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    statusBar.setText(getString(R.string.player_Volume, String.valueOf(currentVolume)));
                                }
                            }
                        }
                    } else {
                        if ((-1 * diffY) > top) {
                            touchStartY = event2.getRawY();

                            if (event1.getRawX() < left) {
                                brightness -= 10;
                                // The floor is 10, which gives a window brightness of 0.1, while
                                // the readout at the floor shows 0.0.
                                if (brightness < 10) {
                                    brightness = 10;
                                    statusBar.setText(getString(R.string.player_Brightness, String.valueOf(0.0)));
                                } else {
                                    statusBar.setText(getString(R.string.player_Brightness, String.valueOf(brightness)));
                                }
                                windowParams.screenBrightness = brightness / 100;
                                getWindow().setAttributes(windowParams);
                            } else if (event1.getRawX() < (left * 2f)) {
                                LeftButton(null);
                            } else {
                                if (audioManager != null) {
                                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    currentVolume = savedVolume;
                                    currentVolume--;
                                    currentVolume = (currentVolume < 0) ? 0 : currentVolume;
                                    try {
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    statusBar.setText(getString(R.string.player_Volume, String.valueOf(currentVolume)));
                                }
                            }
                        }
                    }
                    // Only a vertical-dominant drag with no panel open reports the scroll as
                    // handled.
                    result = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * A double tap toggles all panels; the other tap callbacks only consume their events.
     */
    @Override
    public boolean onDoubleTap(MotionEvent event) {
        toggleControls();
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return true;
    }

/////////////// OTHER METHODS ///////////////////

    private void hideFooter() {
        // Clears the digit buffer and hides the footer, and removes the pending switch, so
        // cancelling here keeps the current stream playing.
        numberInput = "";
        footerLayout.setVisibility(View.INVISIBLE);

        if (hideFooterTask != null) {
            handler.removeCallbacks(hideFooterTask);
        }
    }

    /**
     * Sets or clears the fullscreen and hide-navigation bits together on the player view; below
     * Jelly Bean it does nothing.
     */
    private void setFullscreen(boolean fullscreen) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (fullscreen) {
                systemUiFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                systemUiFlags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                playerView.setSystemUiVisibility(systemUiFlags);
            } else {
                systemUiFlags &= ~View.SYSTEM_UI_FLAG_FULLSCREEN;
                systemUiFlags &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                playerView.setSystemUiVisibility(systemUiFlags);
            }
        }
    }

    /**
     * Hands the mode number to the player view unchanged.
     */
    private void setResizeMode(int currentScreenMode) {
        playerView.setResizeMode(currentScreenMode);
    }

    /**
     * Stops the current stream first, even if the position turns out to be invalid. It then copies
     * the item's fields and either plays the recorded playlist or asks MediaOpener to resolve the
     * stream.
     */
    private void playItem(int position) {
        numberInput = "";
        player.setPlayWhenReady(false);
        player.stop();

        if (mediaAdapter.getCount() > position && position >= 0) {
            mediaList.setSelection(position);

            mediaNo = mediaAdapter.getItem(position).getMediaNo();
            mediaName = mediaAdapter.getItem(position).getMediaName();
            mediaUrl = mediaAdapter.getItem(position).getMediaUrl();
            mediaType = mediaAdapter.getItem(position).getMediaType();
            playerControl = mediaAdapter.getItem(position).getPlayerControl();
            headers = mediaAdapter.getItem(position).getHeaders();
            userAgent = mediaAdapter.getItem(position).getUserAgent();

            String playerType = mediaAdapter.getItem(position).getPlayerType();
            String openType = mediaAdapter.getItem(position).getOpenType();
            String patternText = mediaAdapter.getItem(position).getPatternText();
            String staticText = mediaAdapter.getItem(position).getStaticText();
            String linkIndex = mediaAdapter.getItem(position).getLinkIndex();

            if (favorites.contains(mediaNo)) {
                favoriteButton.setImageResource(R.drawable.ic_favorite_black_24dp);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_favorite_border_black_24dp);
            }

            Toast.makeText(MainPlayer.this, mediaName + " " + getString(R.string.main_Opening), Toast.LENGTH_SHORT).show();
            Toast.makeText(MainPlayer.this, getString(R.string.main_PleaseWait), Toast.LENGTH_SHORT).show();

            // With no network, only the toasts appear and the player stays stopped.
            if (AppSession.isNetworkAvailable(MainPlayer.this)) {
                progressBar.setVisibility(View.VISIBLE);

                if (recordMediaNo.equals(mediaNo) && !recordMediaUrl.equals("") && recording) {
                    mediaUrl = recordMediaUrl;
                    mediaType = null;
                    MediaUtils.setupPlayer(MainPlayer.this, player, mediaUrl, null, headers, userAgent, "true");
                } else {
                    // MediaOpener resolves the final stream and reports it through this callback.
                    // A URL containing "/hls/" is forced to type m3u8. The player is stopped again
                    // before the new source so no stream is left running.
                    mediaOpener.openMedia(MainPlayer.this, mediaNo, mediaName, mediaUrl, mediaType, playerType, playerControl, openType, patternText, staticText, linkIndex, headers, userAgent, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            String newMediaUrl = msg.getData().getString("MediaUrl");
                            String newMediaType = (newMediaUrl != null && newMediaUrl.contains("/hls/")) ? "m3u8" : msg.getData().getString("MediaType");
                            String newHeaders = msg.getData().getString("Headers");
                            String newUserAgent = msg.getData().getString("UserAgent");

                            if (player != null) {
                                player.setPlayWhenReady(false);
                                player.stop();
                                mediaUrl = newMediaUrl;
                                mediaType = newMediaType;
                                MediaUtils.setupPlayer(MainPlayer.this, player, mediaUrl, mediaType, newHeaders, newUserAgent, "true");
                            }

                            return false;
                        }
                    });
                }
            }
        } else {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    private void showFooterInfo() {
        // Loads the item's logo with the launcher icon as the placeholder, the empty-URI image and
        // the failure image, cached in memory and on disk; an empty logo clears the image.
        if (!mediaAdapter.getItem(selectedIndex).getMediaLogo().equals("")) {
            DisplayImageOptions.Builder displayOptionsBuilder = new DisplayImageOptions.Builder();
            displayOptionsBuilder.showImageForEmptyUri(R.drawable.ic_launcher);
            displayOptionsBuilder.showImageOnLoading(R.drawable.ic_launcher);
            displayOptionsBuilder.showImageOnFail(R.drawable.ic_launcher);
            displayOptionsBuilder.cacheInMemory(true);
            displayOptionsBuilder.cacheOnDisk(true);
            displayOptionsBuilder.resetViewBeforeLoading(true);
            DisplayImageOptions displayOptions = displayOptionsBuilder.build();
            ImageLoader.getInstance().displayImage(mediaAdapter.getItem(selectedIndex).getMediaLogo(), footerMediaLogo, displayOptions);
        } else {
            footerMediaLogo.setImageDrawable(null);
        }

        // Shows the zero-based index and the name, so index 3 with the name News reads "3 - News".
        footerMediaName.setText(String.format(Locale.getDefault(), "%d - %s", selectedIndex, mediaAdapter.getItem(selectedIndex).getMediaName()));
        footerDescription.setText(mediaAdapter.getItem(selectedIndex).getDescription());
        footerLayout.setVisibility(View.VISIBLE);

        if (hideFooterTask != null) {
            handler.removeCallbacks(hideFooterTask);
        }
        // Each call restarts the 1.5 s timer. When it fires, the footer hides and the current
        // selection plays, so quick repeated presses play only the last item.
        hideFooterTask = new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        footerLayout.setVisibility(View.INVISIBLE);
                        playCurrent();
                    }
                });
            }
        };
        handler.postDelayed(hideFooterTask, 1500);
    }

    /**
     * Appends the digit and jumps to that list number. With 50 items, 1 shows item 1, then 2 makes
     * 12 and shows item 12, then 5 makes 125, which is out of range and resets. An overlong number
     * fails to parse as an int and also resets.
     */
    private void selectByDigit(String digit) {
        if (mediaAdapter.getCount() > 0) {
            numberInput = numberInput + digit;
            try {
                selectedIndex = Integer.parseInt(numberInput);

                if (selectedIndex < mediaAdapter.getCount()) {
                    showFooterInfo();
                } else {
                    numberInput = "";
                    selectedIndex = 0;
                    Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
                    hideFooter();
                }
            } catch (Exception e) {
                numberInput = "";
                selectedIndex = 0;
                Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
                hideFooter();
            }
        } else {
            Toast.makeText(MainPlayer.this, getString(R.string.player_media_Notfound), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Either plays the selection now or shows an interstitial first; in that case onAdClosed plays
     * selectedIndex later. With adsPeriod 5, an ad sets adCounter to 5 and the decrement leaves 4,
     * so four plays pass without an ad before the next one can show.
     */
    private void playCurrent() {
        if (interstitialAdsEnabled) {
            if (interstitialAd != null) {
                if (adsPeriod > 0) {
                    // An ad is skipped while adCounter is still positive or the shared cooldown in
                    // Main.lastInterstitialTime (epoch seconds) has not passed yet. The counter is
                    // decremented below on every pass, so it can go negative while the cooldown
                    // blocks ads.
                    if (adCounter > 0 || Main.lastInterstitialTime >= System.currentTimeMillis() / 1000) {
                        playItem(selectedIndex);
                    } else {
                        if (interstitialAd.isLoaded()) {
                            // Cooldown example: adsTimeout 120 at now = 1000 s gives
                            // lastInterstitialTime 1120, so no ad before 1120 s.
                            Main.lastInterstitialTime = System.currentTimeMillis() / 1000 + adsTimeout;
                            final ProgressDialog dialog = ProgressDialog.show(MainPlayer.this, "", getString(R.string.admob_loading), true);
                            dialog.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                                        dialog.dismiss();
                                        interstitialAd.show();
                                    }
                                }
                            }, 1000);

                            adCounter = adsPeriod;
                        } else {
                            // The flag stays off until the load succeeds or fails, so the
                            // following plays skip the ad check instead of asking for another
                            // load.
                            interstitialAdsEnabled = false;
                            AdRequest adRequest = MediaUtils.createAdRequest(MainPlayer.this);
                            interstitialAd.loadAd(adRequest);
                            playItem(selectedIndex);
                        }
                    }

                    --adCounter;
                } else {
                    playItem(selectedIndex);
                }
            } else {
                playItem(selectedIndex);
            }
        } else {
            playItem(selectedIndex);
        }
    }

    /**
     * Keeps only items whose player type is in the supported list and sets selectedIndex to the
     * starting item's position in the pruned list. Removing steps the index back so no item is
     * skipped, and if mediaNo appears twice, the last match wins.
     */
    private void filterList() {
        List<String> playerTypes = new ArrayList<>();
        playerTypes.add("defaultplayer");
        playerTypes.add("mainplayer");
        playerTypes.add("mediaplayer");
        playerTypes.add("vitamioplayer");
        playerTypes.add("backgroundplayer");
        playerTypes.add("defaultserviceplayer");
        playerTypes.add("vitamioserviceplayer");

        for (int i = 0; i < mediaItems.size(); i++) {
            if (!playerTypes.contains(mediaItems.get(i).getPlayerType())) {
                mediaItems.remove(i);
                i--;
            } else if (mediaItems.get(i).getMediaNo().equals(mediaNo)) {
                selectedIndex = i;
                mediaList.setSelection(selectedIndex);
            }
        }
    }

////////// ADS METHODS /////////

    private void initAds() {
        // At startup the banner is created only in portrait; in landscape it is created when the
        // panels first open.
        if (isPortrait()) {
            initBannerAd();
        }
        initInterstitial();
    }

    // Banner Ads
    private void initBannerAd() {
        // The container is looked up here, so adMobLayout stays null until the first banner is
        // created, which is why callers check it. The container becomes visible only once an ad
        // has loaded.
        if (bannerAdsEnabled) {
            adMobLayout = findViewById(R.id.adMobView);
            adView = new AdView(this);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(bannerUnitId);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    adMobLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // Failed banners retry after 60 s. bannerRetryHandler is cleared on rotation
                    // and in onDestroy so the retry cannot outlive the view.
                    bannerRetryHandler = new Handler();
                    bannerRetryHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adView != null) {
                                AdRequest adRequest = MediaUtils.createAdRequest(MainPlayer.this);
                                adView.loadAd(adRequest);
                            }
                        }
                    }, 60000);
                }
            });
            adMobLayout.addView(adView);
            AdRequest adRequest = MediaUtils.createAdRequest(this);
            adView.loadAd(adRequest);
        }
    }

    // Interstitial Ads
    private void initInterstitial() {
        // The flag is false while an ad loads, and both the loaded and failed callbacks set it
        // back to true. After an ad closes, the next one starts loading and the deferred selection
        // plays.
        if (interstitialAdsEnabled) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(interstitialUnitId);
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    interstitialAdsEnabled = true;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    interstitialAdsEnabled = true;
                }

                @Override
                public void onAdClosed() {
                    if (interstitialAd != null) {
                        interstitialAdsEnabled = false;
                        AdRequest adRequest = MediaUtils.createAdRequest(MainPlayer.this);
                        interstitialAd.loadAd(adRequest);
                        playItem(selectedIndex);
                    }
                }
            });
            interstitialAdsEnabled = false;
            AdRequest adRequest = MediaUtils.createAdRequest(this);
            interstitialAd.loadAd(adRequest);
        }
    }

////////// INNER CLASSES ///////////

    private class RecordResultReceiver extends ResultReceiver {
        /**
         * Results arrive on the handler passed in, here one made on the calling thread, so the
         * view updates run there.
         */
        RecordResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Code 0 ends recording and resets the button. Code 99 stores the playlist path while
         * recording. Code 100 also switches playback to that playlist, but only for the recorded
         * item and while the player is stopped and not paused in READY, the state menuRecordMode
         * leaves behind.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            if (resultCode == 0) {
                recording = false;
                recordMediaNo = "";
                recordMediaUrl = "";
                recordButton.setImageResource(R.drawable.ic_fiber_dvr_black_24dp);
            } else if (resultCode == 99) {
                if (recording) {
                    recordMediaUrl = resultData.getString("PlaylistFile");
                }
            } else if (resultCode == 100) {
                if (recording && recordMediaNo.equals(mediaNo) && !player.getPlayWhenReady() && !pausedWhileReady) {
                    recordMediaUrl = resultData.getString("PlaylistFile");
                    mediaUrl = recordMediaUrl;
                    mediaType = null;
                    MediaUtils.setupPlayer(MainPlayer.this, player, mediaUrl, null, headers, userAgent, "true");
                }
            }
        }
    }
}
