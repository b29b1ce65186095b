/*
 * Runs a remote-control screen for media playing on CastCommunicationService.connectedDevice, and
 * checks that device's capabilities before each command. onResume subscribes to media-info and
 * play-state updates where the device offers them, and starts two timers. Every 5 seconds
 * requestMediaInfo feeds applyMediaInfo, which sets the title, cover and URL. Every second
 * updateProgress polls play state, duration and position and redraws the seek bar and time labels.
 * Buttons, the seek bar and volume keys become seekTo, togglePlayPause or volume commands, with
 * positions kept in seconds and sent in milliseconds. The menu uses the stored media details to
 * start headset playback, offer subtitles through SubtitleMenuListener, or stop the cast; onPause
 * releases everything and finishes.
 */
package com.velmevel.android.activity;

import app.media.list.SubtitleTrack;
import app.hls.proxy.AppSession;
import app.hls.proxy.CastLauncher;
import app.hls.proxy.MediaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.FailReason;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.velmevel.android.R;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.FFmpegTranscodeService;
import com.velmevel.android.service.LocalMediaService;
import com.velmevel.android.service.ProxyService;
import com.velmevel.android.service.TranscodeService;
import com.connectsdk.core.ImageInfo;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.capability.KeyControl;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;
import com.connectsdk.service.command.ServiceSubscription;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaybackController extends AppCompatActivity {

    /**
     * Each of these four flags is set just before its request to the device and cleared in both
     * the success and error callbacks. That way the one-second and five-second polls never send a
     * second request of the same kind while one is still open.
     */
    private boolean infoRequestPending  = false;
    private boolean playStateRequestPending  = false;
    private boolean durationRequestPending  = false;
    private boolean positionRequestPending  = false;
    /**
     * Set the first time a matching device reports a duration of -1, so the live-broadcast alert
     * appears at most once per activity instance.
     */
    private boolean liveAlertShown = false;
    /**
     * True while the user drags the seek bar. updateProgress then leaves the bar and both time
     * labels alone, so polling cannot pull the thumb back during the drag.
     */
    private boolean seekTracking = false;
    /**
     * Decided once in onCreate. When true, seekTo recasts with a startPosition query instead of
     * seeking, and updateProgress takes the length and offset from TranscodeService for the local
     * stream.
     */
    private boolean usingTranscoder = false;

    /**
     * One-element holders that the duration and position callbacks write in whole seconds and the
     * next updateProgress tick reads. A duration of -1 means the device gave no length, which
     * updateProgress treats as live or unknown.
     */
    private int durationHolder[] = { -1 };
    private int positionHolder[] = { 0 };
    /**
     * Seconds computed on each progress tick and used by the forward, rewind and headset actions.
     * currentPosition is also overwritten by every seek-bar progress change, including those made
     * by setProgress.
     */
    private int totalDuration = 0;
    private int currentPosition = 0;
    /**
     * Ordinal of the last play state applied. It is -1 until the first state arrives, so
     * togglePlayPause ignores taps until then, and 10 when the device cannot report play state.
     */
    private int playState = -1;

    /**
     * Cover URL last given to ImageLoader, so applyMediaInfo only loads a cover when the thumbnail
     * changes.
     */
    private String lastCoverUrl = "";
    /**
     * These are filled from the device's media info. While one is empty, onOptionsItemSelected
     * uses the matching CastPlayer_* preference instead.
     */
    private String mediaName = "";
    private String mediaUrl = "";
    private String thumbUrl = "";

    /**
     * Stored by onCreateOptionsMenu and read by the delayed snackbar in onCreate; it stays null
     * until the menu has been built.
     */
    private MenuItem batteryMenuItem = null;

    private SharedPreferences preferences;

    private ImageView coverView;

    private SeekBar positionBar;

    private TextView displayText;
    private TextView durationText;
    private TextView positionText;

    private ImageButton liveButton;
    private ImageButton playButton;

    /**
     * Kept so that onPause can unsubscribe from the updates opened in onResume.
     */
    private ServiceSubscription mediaInfoSubscription;
    private ServiceSubscription playStateSubscription;

    /**
     * Created in onResume and cancelled in onPause or by the stop action; each is set to null
     * after cancel so that a second cancel is skipped.
     */
    private Timer infoTimer;
    private Timer progressTimer;

    /// <summary>
    /// On Back Pressed
    /// </summary>
    @Override
    public void onBackPressed() {
        // Back only finishes the activity; the action-bar home item is routed here as well.
        finish();
    }


    /// <summary>
    /// On Create
    /// </summary>
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // The "DB" preferences hold the theme choice and the CastPlayer_* fallback values read by
        // the menu. The theme has to be set before setContentView to apply to the inflated views.
        preferences = getSharedPreferences( "DB", Context.MODE_PRIVATE );
        if ( preferences.getBoolean( "UseDarkTheme", false ) ) setTheme( R.style.BlackTheme );
        setContentView( R.layout.activity_playbackcontroller );
        AppSession.setWindowFlags( true, this.getWindow() );

        ActionBar actionBar = getSupportActionBar();
        if ( actionBar != null ) {
            actionBar.setHomeButtonEnabled( true );
            actionBar.setDisplayHomeAsUpEnabled( true );
        }

        ImageButton forwardButton = findViewById( R.id.forwardButton );
        forwardButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                if ( CastCommunicationService.connectedDevice != null
                        && CastCommunicationService.connectedDevice.isConnected() ) {
                    // With seek support the button jumps 30 seconds, but only if that stays within
                    // totalDuration. At 100 of 120 s nothing happens, and with totalDuration -1 it
                    // never seeks. Without seek support the device's own fast-forward is sent.
                    boolean seekControl = CastCommunicationService.connectedDevice.hasCapability( MediaControl.Seek );
                    MediaControl control = CastCommunicationService.connectedDevice.getCapability( MediaControl.class );
                    if ( control != null ) {

                        if ( seekControl ) {
                            if ( ( currentPosition + 30 ) <= totalDuration ) seekTo( currentPosition + 30 );
                        } else {
                            control.fastForward( null );
                        }
                    }
                }
            }
        } );

        liveButton = findViewById( R.id.liveButton );
        liveButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                // Passes 604800 seconds to seekTo: the device gets 604800000 ms, or under the
                // transcoder a recast with startPosition=604800. The button is only made visible
                // when updateProgress detects a stream without length.
                seekTo( 604800 );
            }
        } );

        playButton = findViewById( R.id.playButton );
        playButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                togglePlayPause();
            }
        } );

        ImageButton rewindButton = findViewById( R.id.replayButton );
        rewindButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View view ) {
                if ( CastCommunicationService.connectedDevice != null
                        && CastCommunicationService.connectedDevice.isConnected() ) {
                    // Rewind goes back 30 seconds and clamps at zero, so at 20 s it seeks to 0.
                    // Without seek support the device's own rewind command is sent.
                    boolean seekControl = CastCommunicationService.connectedDevice.hasCapability( MediaControl.Seek );
                    MediaControl control = CastCommunicationService.connectedDevice.getCapability( MediaControl.class );
                    if ( control != null ) {

                        if ( seekControl ) {
                            if ( ( currentPosition - 30 ) >= 0 ) seekTo( currentPosition - 30 ); else seekTo( 0 );
                        } else {
                            control.rewind( null );
                        }
                    }
                }
            }
        } );

        // The dark theme also swaps the round backgrounds of all four control buttons.
        if ( preferences.getBoolean( "UseDarkTheme", false ) ) {
            forwardButton.setBackground( ContextCompat.getDrawable( this, R.drawable.background_circle_dark ) );
            liveButton.setBackground( ContextCompat.getDrawable( this, R.drawable.background_circle_dark ) );
            playButton.setBackground( ContextCompat.getDrawable( this, R.drawable.background_circle_dark ) );
            rewindButton.setBackground( ContextCompat.getDrawable( this, R.drawable.background_circle_dark ) );
        }

        coverView = findViewById( R.id.mediaCover );

        positionBar = findViewById( R.id.positionBar );
        positionBar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // Every change is recorded, so the value seeked on release is the last one shown.
                // The labels follow the thumb only during a drag, because updateProgress sets them
                // the rest of the time.
                currentPosition = progress;
                if ( seekTracking ) {
                    displayText.setText( MediaUtils.formatDuration( currentPosition * 1000 ) );
                    positionText.setText( MediaUtils.formatDuration( currentPosition * 1000 ) );
                }
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {
                seekTracking = true;
                displayText.setVisibility( View.VISIBLE );
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {
                // The flag is cleared before seeking so the next progress tick drives the bar
                // again; the seek uses the bar value, which is in seconds.
                seekTracking = false;
                seekTo( currentPosition );
                displayText.setVisibility( View.GONE );
            }
        } );

        displayText = findViewById( R.id.mediaDisplay );
        durationText = findViewById( R.id.mediaDuration );
        positionText = findViewById( R.id.mediaPosition );

        // Must run before onResume can deliver media info, because applyMediaInfo calls ImageLoader.getInstance()
        // without any set-up of its own.
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder( this );
        builder.threadPriority( 1 );
        builder.tasksProcessingOrder( QueueProcessingType.LIFO );
        ImageLoaderConfiguration config = builder.build();
        ImageLoader.getInstance().init( config );

        // Checked only here, so a transcoder started or stopped later is not noticed while this
        // instance lives.
        if ( AppSession.isServiceRunning( this, TranscodeService.class ) ) usingTranscoder = true;

        // Need a delay here so onCreateOptionsMenu is complete
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                // If the menu is not built within the 500 ms, batteryMenuItem is still null and no
                // snackbar appears. Otherwise the hint is anchored to the battery item's id, and
                // only while battery optimizations still apply to the app.
                if ( batteryMenuItem != null ) {
                    if ( !AppSession.isIgnoringBatteryOptimizations( PlaybackController.this ) ) {
                        MediaUtils.showSnackbar( PlaybackController.this, batteryMenuItem.getItemId(),
                                getString( R.string.intro_playbackcontroller_BatteryOptimizations_Title ),
                                getString( R.string.intro_playbackcontroller_BatteryOptimizations ), null );
                    }
                }
            }
        }, 500 );
    }


    /// <summary>
    /// On Create Options Menu
    /// </summary>
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu( menu );

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.playbackcontroller_menu, menu );

        // Menu items are taken by position in playbackcontroller_menu. The first item becomes
        // visible only when the connected service names contain the checked name.
        if ( CastCommunicationService.connectedDevice != null ) {
            String serviceNames = CastCommunicationService.connectedDevice.getConnectedServiceNames();
            if ( serviceNames.contains( "Chromecast" ) ) {
                MenuItem stopMenuItem = menu.getItem( 0 );
                stopMenuItem.setVisible( true );
            }
        }

        // The third item is kept as batteryMenuItem and shown only while the app is not ignoring
        // battery optimizations.
        batteryMenuItem = menu.getItem( 2 );
        if ( !AppSession.isIgnoringBatteryOptimizations( this ) ) {
            batteryMenuItem.setVisible( true );
        }

        return true;
    }


    /// <summary>
    /// On Key Down
    /// </summary>
    public boolean onKeyDown( int keyCode, KeyEvent event ) {
        // If API level less then 21 use volume keys to control fire/chromecast player
        boolean hasGetVolume;
        boolean hasSetVolume;
        // Only below API 21 are the volume keys taken over. Each press reads the device volume and
        // writes it back 0.04 higher or lower, clamped to 0.0 to 1.0, so 0.98 plus one step gives
        // 1.0.
        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) {
            if ( keyCode == KeyEvent.KEYCODE_VOLUME_UP ) {
                if ( CastCommunicationService.connectedDevice != null
                        && CastCommunicationService.connectedDevice.isConnected() ) {
                    hasGetVolume = CastCommunicationService.connectedDevice.hasCapability( VolumeControl.Volume_Get );
                    hasSetVolume = CastCommunicationService.connectedDevice.hasCapability( VolumeControl.Volume_Set );
                    final VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability( VolumeControl.class );
                    if ( volumeControl != null && hasGetVolume && hasSetVolume ) {
                        volumeControl.getVolume(new VolumeControl.VolumeListener() {
                            @Override
                            public void onSuccess(Float volume) {
                                volume += 0.04f;
                                if ( volume >= 1.0f ) volume = 1.0f;
                                volumeControl.setVolume( volume, null );
                            }

                            @Override
                            public void onError(ServiceCommandError error) {
                            }
                        } );
                    }
                }
                // The key is consumed even when no device is connected or volume is unsupported,
                // so on these versions the phone's own volume does not change.
                return true;
            } else if ( keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ) {
                if ( CastCommunicationService.connectedDevice != null
                        && CastCommunicationService.connectedDevice.isConnected() ) {
                    hasGetVolume = CastCommunicationService.connectedDevice.hasCapability( VolumeControl.Volume_Get );
                    hasSetVolume = CastCommunicationService.connectedDevice.hasCapability( VolumeControl.Volume_Set );
                    final VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability( VolumeControl.class );
                    if ( volumeControl != null && hasGetVolume && hasSetVolume ) {
                        volumeControl.getVolume(new VolumeControl.VolumeListener() {
                            @Override
                            public void onSuccess(Float volume) {
                                volume -= 0.04f;
                                if ( volume <= 0.0f ) volume = 0.0f;
                                volumeControl.setVolume( volume, null );
                            }

                            @Override
                            public void onError(ServiceCommandError error) {
                            }
                        } );
                    }
                }
                return true;
            }
        }

        // From API 21 on, and for every other key, the default handling applies.
        return super.onKeyDown( keyCode, event );
    }


    /// <summary>
    /// On Options Item Selected
    /// </summary>
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Everything before the switch runs for every menu item, including items that use none of
        // these values.
        String deviceName = "Unknown";
        if ( CastCommunicationService.connectedDevice != null )
            if ( CastCommunicationService.connectedDevice.getFriendlyName() != null )
                deviceName = CastCommunicationService.connectedDevice.getFriendlyName();

        // Final locals shadow the fields so the dialog listener below can capture them. Each falls
        // back to its stored CastPlayer_* preference when the field is still empty.
        final String mediaName = ( !this.mediaName.equals( "" ) ? this.mediaName : preferences.getString( "CastPlayer_MediaName", "" ) );
        final String thumbUrl = ( !this.thumbUrl.equals( "" ) ? this.thumbUrl : preferences.getString( "CastPlayer_ThumbUrl", "" ) );
        final String mediaUrl = ( !this.mediaUrl.equals( "" ) ? this.mediaUrl : preferences.getString( "CastPlayer_MediaUrl", "" ) );
        final String mediaType = preferences.getString( "CastPlayer_MediaType", "" );

        // WebView cookies for the media URL are passed on as the JSON object {"Cookie": ...}. With
        // no cookies, or if building the JSON fails, headers stays the empty string.
        String headers = "";
        String cookies = CookieManager.getInstance().getCookie( mediaUrl );
        if ( cookies != null ) {
            JSONObject json = new JSONObject();
            try {
                json.put( "Cookie", cookies );
                headers = json.toString();
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }

        // The user agent is stored per device, keyed by AppSession.getHash of the friendly name,
        // or of "Unknown" when there is no device or name.
        final String userAgent = preferences.getString( "CastUserAgent-" + AppSession.getHash( deviceName ), "" );
        final String subtitleFiles = preferences.getString( "CastPlayer_SubtitleFiles", "[]" );
        final List<SubtitleTrack> subtitles = new ArrayList<>();

        // CastPlayer_SubtitleFiles is a JSON array of objects with SubtitleName, SubtitleUrl,
        // Headers and UserAgent. A missing key or bad entry stops the loop but keeps the tracks
        // already read, and the default "[]" gives an empty list.
        try {
            JSONArray subFiles = new JSONArray( subtitleFiles );
            for ( int s = 0; s < subFiles.length(); s++ ) {
                JSONObject sub = subFiles.getJSONObject( s );
                subtitles.add( new SubtitleTrack(
                    sub.getString( "SubtitleName" ),
                    sub.getString( "SubtitleUrl" ),
                    sub.getString( "Headers" ),
                    sub.getString( "UserAgent" )
                ) );
            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        switch ( item.getItemId() ) {
            case android.R.id.home: {
                onBackPressed();
            } break;

            case R.id.action_batteryOptimizations: {
                startActivity( new Intent( PlaybackController.this, BatteryOptimization.class ) );
                // The controller finishes after opening the battery screen, so it is not left
                // underneath it.
                finish();
            } break;

            case R.id.action_headset: {
                // Headset playback needs both a name and a URL. If BackgroundPlayer is already
                // running, the item stops it instead, so it works as a toggle.
                if ( mediaName == null || mediaName.equals( "" ) || mediaUrl == null || mediaUrl.equals( "" ) ) {
                    Toast.makeText( this, getString( R.string.controller_headset_DeviceError ), Toast.LENGTH_LONG ).show();
                    break;
                }

                if ( AppSession.isServiceRunning( this, BackgroundPlayer.class ) ) {
                    stopService( new Intent( this, BackgroundPlayer.class ) );
                    Toast.makeText( this, getString( R.string.controller_headset_Stopped ), Toast.LENGTH_SHORT ).show();
                    break;
                }

                // Only media with a positive known length is offered; a duration of -1 or 0 gets
                // the error toast.
                if ( totalDuration > 0 ) {
                    final String headerString = headers;
                    new AlertDialog.Builder( this )
                        .setTitle( getString( R.string.action_Headset ) )
                        .setMessage( getString( R.string.controller_headset_Message ) )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                                Intent intent = new Intent( PlaybackController.this, BackgroundPlayer.class );
                                // MediaNo is the hash of the media URL. The player also gets the
                                // cookie headers and the device user agent captured above, with
                                // AutoStart and HeadSet as the string "true".
                                intent.putExtra( "MediaNo", AppSession.getHash( mediaUrl ) );
                                intent.putExtra( "MediaName", mediaName );
                                intent.putExtra( "MediaUrl", mediaUrl );
                                intent.putExtra( "MediaType", mediaType );
                                intent.putExtra( "PlayerControl", "false" );
                                intent.putExtra( "Headers", headerString );
                                intent.putExtra( "UserAgent", userAgent );
                                intent.putExtra( "AutoStart", "true" );
                                intent.putExtra( "HeadSet", "true" );
                                MediaUtils.startServiceCompat( PlaybackController.this, intent );

                                Toast.makeText( PlaybackController.this, getString( R.string.controller_headset_Starting ), Toast.LENGTH_SHORT ).show();
                            }
                        } )
                        .setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {
                            }
                        } )
                        .show();
                } else {
                    Toast.makeText( this, getString( R.string.controller_headset_Error ), Toast.LENGTH_LONG ).show();
                }
            } break;

            case R.id.action_subtitle: {
                boolean hasSrtControl = false;
                boolean hasVttControl = false;

                // Subtitles need a connected device that supports SRT or WebVTT; with no connected
                // device the item does nothing and shows no toast.
                if ( CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() ) {
                    hasSrtControl = CastCommunicationService.connectedDevice.hasCapability( MediaPlayer.Subtitle_SRT );
                    hasVttControl = CastCommunicationService.connectedDevice.hasCapability( MediaPlayer.Subtitle_WebVTT );

                    if ( !hasSrtControl && !hasVttControl ) {
                        Toast.makeText( this, getString( R.string.controller_subtitle_DeviceError ), Toast.LENGTH_LONG ).show();
                        break;
                    }

                    // Name, thumbnail and URL must all be non-empty, because all three are handed
                    // on to the subtitle listener.
                    if ( mediaName != null && !mediaName.equals( "" ) &&
                            thumbUrl != null && !thumbUrl.equals( "" ) &&
                            mediaUrl != null && !mediaUrl.equals( "" ) ) {

                        if ( MediaUtils.hasStoragePermission( this ) ) {
                            // The order of items matters: SubtitleMenuListener maps an index below
                            // subtitles.size() to that track, size to the local-file picker and
                            // size+1 to the last item. With two tracks, indexes 0 and 1 are the
                            // tracks, 2 is local and 3 is the last item.
                            List<String> items = new ArrayList<>();
                            for ( SubtitleTrack track : subtitles ) {
                                items.add( track.getName() );
                            }
                            items.add( getString( R.string.controller_subtitle_menu_Local ) );
                            items.add( getString( R.string.controller_subtitle_menu_Remove ) );
                            CharSequence[] actions = items.toArray( new CharSequence[items.size()] );

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
                            dialogBuilder.setTitle( getString( R.string.controller_subtitle_Title ) );
                            dialogBuilder.setItems( actions, new SubtitleMenuListener( this, subtitles, mediaName, thumbUrl, mediaUrl, headers, userAgent ) );
                            dialogBuilder.setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which ) {
                                    dialog.dismiss();
                                }
                            } );
                            dialogBuilder.show();
                        } else {
                            // Without storage permission no menu is built, and the permission
                            // dialog is shown instead.
                            MediaUtils.showPermissionDialog( this );
                        }
                    } else {
                        Toast.makeText( this, getString( R.string.controller_subtitle_DeviceError ), Toast.LENGTH_LONG ).show();
                    }
                }
            } break;

            case R.id.action_stop: {
                // Stop cancels both polls first, then stops the four local services, and stopCast
                // finishes the activity once the device has answered.
                if ( infoTimer != null ) { infoTimer.cancel(); infoTimer = null; }
                if ( progressTimer != null ) { progressTimer.cancel(); progressTimer = null; }
                stopService( new Intent( this, TranscodeService.class ) );
                stopService( new Intent( this, ProxyService.class ) );
                stopService( new Intent( this, LocalMediaService.class ) );
                stopService( new Intent( this, FFmpegTranscodeService.class ) );
                stopCast();
            }
        }

        // Every handled item still returns the superclass result rather than true.
        return super.onOptionsItemSelected( item );
    }


    /// <summary>
    /// On Pause
    /// </summary>
    @Override
    public void onPause() {
        super.onPause();

        // The subscriptions and timers opened in onResume are released here, and the activity
        // finishes whenever it is paused. Each new visit therefore starts again from onCreate and
        // onResume.
        if ( mediaInfoSubscription != null ) mediaInfoSubscription.unsubscribe();
        if ( playStateSubscription != null ) playStateSubscription.unsubscribe();
        if ( infoTimer != null ) { infoTimer.cancel(); infoTimer = null; }
        if ( progressTimer != null ) { progressTimer.cancel(); progressTimer = null; }

        finish();
    }


    /// <summary>
    /// On Resume
    /// </summary>
    @Override
    public void onResume() {
        super.onResume();

        boolean hasMediaInfoProperty = false;
        boolean hasPlayStateProperty = false;

        if ( CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() ) {
            // Subscriptions are opened only for the capabilities the device reports. Their
            // callbacks go through the same applyMediaInfo and applyPlayState as the polled
            // responses.
            hasMediaInfoProperty = CastCommunicationService.connectedDevice.hasCapability( MediaPlayer.MediaInfo_Subscribe );
            hasPlayStateProperty = CastCommunicationService.connectedDevice.hasCapability( MediaControl.PlayState_Subscribe );

            MediaControl control = CastCommunicationService.connectedDevice.getCapability( MediaControl.class );
            MediaPlayer player = CastCommunicationService.connectedDevice.getCapability( MediaPlayer.class );

            if ( player != null ) {
                if ( hasMediaInfoProperty ) {
                    mediaInfoSubscription = player.subscribeMediaInfo( new MediaPlayer.MediaInfoListener() {
                        @Override
                        public void onSuccess( final MediaInfo info ) {
                            applyMediaInfo( info );
                        }

                        @Override
                        public void onError( ServiceCommandError error ) {
                        }
                    } );
                }
            }

            if ( control != null ) {
                if ( hasPlayStateProperty ) {
                    playStateSubscription = control.subscribePlayState( new MediaControl.PlayStateListener() {
                        @Override
                        public void onSuccess( final MediaControl.PlayStateStatus state ) {
                            applyPlayState( state );
                        }

                        @Override
                        public void onError( ServiceCommandError error ) {
                        }
                    } );
                }
            }
        }

        // Both timers fire at once and then every 5 seconds and every second. Their tasks run on
        // timer threads, so the work is posted with runOnUiThread, where the views are changed.
        infoTimer = new Timer();
        infoTimer.scheduleAtFixedRate( new TimerTask() {
            @Override
            public void run() {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        requestMediaInfo();
                    }
                } );
            }
        }, 0, 5*1000 );

        progressTimer = new Timer();
        progressTimer.scheduleAtFixedRate( new TimerTask() {
            @Override
            public void run() {
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        updateProgress();
                    }
                } );
            }
        }, 0, 1000 );
    }


    /// <summary>
    /// Update Progress
    /// </summary>
    private void updateProgress() {
        boolean hasPlayStateProperty = false;
        boolean hasDurationProperty = false;
        boolean hasPositionProperty = false;

        // Capabilities are checked again on every tick, so a device that disconnects simply stops
        // the updates.
        if ( CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() ) {
            hasPlayStateProperty = CastCommunicationService.connectedDevice.hasCapability( MediaControl.PlayState );
            hasDurationProperty = CastCommunicationService.connectedDevice.hasCapability( MediaControl.Duration );
            hasPositionProperty = CastCommunicationService.connectedDevice.hasCapability( MediaControl.Position );

            MediaControl control = CastCommunicationService.connectedDevice.getCapability( MediaControl.class );
            if ( control != null ) {
                if ( hasPlayStateProperty ) {
                    if ( !playStateRequestPending ) {
                        playStateRequestPending = true;
                        control.getPlayState( new MediaControl.PlayStateListener() {
                            @Override
                            public void onSuccess( MediaControl.PlayStateStatus playStateStatus ) {
                                playStateRequestPending = false;
                                applyPlayState( playStateStatus );
                            }

                            @Override
                            public void onError( ServiceCommandError serviceCommandError ) {
                                playStateRequestPending = false;
                            }
                        } );
                    }
                } else {
                    // Without PlayState support the state is forced to 10 and the play icon is
                    // shown, so the play button will only ever send play.
                    playState = 10;
                    playButton.setImageResource( R.drawable.ic_play_circle_outline_white_48dp );
                }

                if ( hasDurationProperty ) {
                    if ( !durationRequestPending ) {
                        durationRequestPending = true;
                        control.getDuration( new MediaControl.DurationListener() {
                            @Override
                            public void onSuccess( Long durationMs ) {
                                durationRequestPending = false;
                                // The duration arrives in milliseconds and is stored in whole
                                // seconds, so 125400 becomes 125; -1 is kept as -1 to mark a
                                // stream without length.
                                if ( durationMs.intValue() == -1 ) {
                                    durationHolder[0] = -1;
                                } else {
                                    durationHolder[0] = durationMs.intValue() / 1000;
                                }

                                // For a matching device, a -1 duration shows the live button and
                                // the live alert once. The alert is skipped if the activity is
                                // already finishing.
                                if ( durationHolder[0] == -1 ) {
                                    if ( CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() ) {
                                        String serviceNames = CastCommunicationService.connectedDevice.getConnectedServiceNames();
                                        if ( serviceNames.contains( "Chromecast" ) ) {
                                            liveButton.setVisibility( View.VISIBLE );
                                            if ( !liveAlertShown ) {
                                                liveAlertShown = true;
                                                if ( !isFinishing() ) {
                                                    AppSession.showAlertDialog( PlaybackController.this,
                                                            getString( R.string.app_name ),
                                                            getString( R.string.controller_live_broadcast_alert ),
                                                            getString( android.R.string.ok ), null, null, null );
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onError( ServiceCommandError serviceCommandError ) {
                                durationRequestPending = false;
                            }
                        } );
                    }
                }

                if ( hasPositionProperty ) {
                    if ( !positionRequestPending ) {
                        positionRequestPending = true;
                        control.getPosition( new MediaControl.PositionListener() {
                            @Override
                            public void onSuccess( Long positionMs ) {
                                positionRequestPending = false;
                                // The position is also truncated to whole seconds, so 45900 ms
                                // becomes 45.
                                positionHolder[0] = positionMs.intValue() / 1000;
                            }

                            @Override
                            public void onError( ServiceCommandError serviceCommandError ) {
                                positionRequestPending = false;
                            }
                        } );
                    }
                }

                // The holders hold the last completed responses, which are not necessarily answers
                // to the requests just sent.
                int duration = -1;
                int position = 0;

                // For the ":3491/stream.mpeg" URL under the transcoder, the length comes from
                // TranscodeService.duration. The device position is offset by
                // TranscodeService.startPosition, which seekTo set before recasting, so a start of
                // 600 and a device position of 45 give 645. Without the transcoder the duration
                // stays -1 and the bar is disabled.
                if ( mediaUrl.contains( ":3491/stream.mpeg" ) ) {
                    if ( usingTranscoder ) {
                        duration = (int)TranscodeService.duration;
                        position = positionHolder[0] + (int)TranscodeService.startPosition;
                    } else {
                        position = positionHolder[0];
                    }
                } else {
                    duration = durationHolder[0];
                    position = positionHolder[0];
                }

                // Stored before the wrap below, so the forward and rewind buttons work from the
                // unwrapped position.
                totalDuration = duration;
                currentPosition = position;

                if ( duration > 0 ) {
                    positionBar.setMax( duration );

                    // A position past the end wraps, so 310 of 300 shows 10; the bar only moves
                    // when no drag is in progress.
                    if ( position > duration ) position = position % duration;
                    if ( !seekTracking ) if ( position <= duration ) positionBar.setProgress( position );
                    positionBar.setEnabled( true );
                    durationText.setText( MediaUtils.formatDuration( duration * 1000 ) );
                } else {
                    // With no positive duration the bar is shown full and disabled. The label
                    // reads Live when the device reports position, and a zero time otherwise.
                    positionBar.setMax( 100 );
                    positionBar.setProgress( 100 );
                    positionBar.setEnabled( false );

                    if ( hasPositionProperty ) durationText.setText( getString( R.string.media_Live ) );
                    else durationText.setText( MediaUtils.formatDuration( 0 ) );
                }

                if ( !seekTracking ) {
                    displayText.setText( MediaUtils.formatDuration( position * 1000 ) );
                    positionText.setText( MediaUtils.formatDuration( position * 1000 ) );
                }
            }
        }
    }


    /// <summary>
    /// Toggle Play / Pause
    /// </summary>
    private void togglePlayPause() {
        if ( CastCommunicationService.connectedDevice != null
                && CastCommunicationService.connectedDevice.isConnected() ) {

            MediaControl control = CastCommunicationService.connectedDevice.getCapability( MediaControl.class );
            if ( control != null ) {
                // Only the playing, paused and 10 states act. Any other state, including the
                // initial -1, ignores the tap. The != checks skip redraws that a play-state update
                // already made.
                switch ( playState ) {
                    case 2: { // STATUS_PLAYING
                        control.pause( new ResponseListener<Object>() {
                            @Override
                            public void onSuccess( Object response ) {
                                if ( playState != 3 ) {
                                    playState = 3;
                                    playButton.setImageResource( R.drawable.ic_play_circle_outline_white_48dp );
                                }
                            }

                            @Override
                            public void onError( ServiceCommandError error ) {
                            }
                        } );
                    } break;

                    case 3: { // STATUS_PAUSED
                        control.play( new ResponseListener<Object>() {
                            @Override
                            public void onSuccess( Object response ) {
                                if ( playState != 2 ) {
                                    playState = 2;
                                    playButton.setImageResource( R.drawable.ic_pause_circle_outline_white_48dp );
                                }
                            }

                            @Override
                            public void onError( ServiceCommandError error ) {
                            }
                        } );
                    } break;

                    case 10: { // device reports no play state
                        playButton.setImageResource( R.drawable.ic_play_circle_outline_white_48dp );
                        // With no reported state the button always sends play and keeps the play
                        // icon, since no state comes back to switch it.
                        control.play( null );
                    } break;
                }
            }
        }
    }


    /// <summary>
    /// Stop Cast
    /// </summary>
    private void stopCast() {
        if ( CastCommunicationService.connectedDevice != null
                && CastCommunicationService.connectedDevice.isConnected() ) {

            MediaControl control = CastCommunicationService.connectedDevice.getCapability( MediaControl.class );
            if ( control != null ) {
                // exitCast runs whether stop succeeds or fails. Without MediaControl the stop
                // command is skipped, and without a connection the activity simply finishes.
                control.stop( new ResponseListener<Object>() {
                    @Override
                    public void onSuccess( Object object ) {
                        exitCast();
                    }

                    @Override
                    public void onError( ServiceCommandError error ) {
                        exitCast();
                    }
                } );
            } else { exitCast(); }
        } else { finish(); }
    }


    /// <summary>
    /// Request Media Info
    /// </summary>
    private void requestMediaInfo() {
        boolean hasMediaInfoProperty = false;

        if ( CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() ) {
            hasMediaInfoProperty = CastCommunicationService.connectedDevice.hasCapability( MediaPlayer.MediaInfo_Get );
            MediaPlayer player = CastCommunicationService.connectedDevice.getCapability( MediaPlayer.class );
            if ( player != null && hasMediaInfoProperty ) {
                // At most one media-info request is open at a time, because the flag is cleared
                // only in the callbacks.
                if ( !infoRequestPending ) {
                    infoRequestPending = true;
                    player.getMediaInfo( new MediaPlayer.MediaInfoListener() {
                        @Override
                        public void onSuccess( MediaInfo info ) {
                            infoRequestPending = false;
                            applyMediaInfo( info );
                        }

                        @Override
                        public void onError( ServiceCommandError error ) {
                            infoRequestPending = false;
                        }
                    } );
                }
            }
        }
    }


    /// <summary>
    /// Exit Cast
    /// </summary>
    private void exitCast() {
        boolean hasBackProperty = false;

        if ( CastCommunicationService.connectedDevice != null
                && CastCommunicationService.connectedDevice.isConnected() ) {
            hasBackProperty = CastCommunicationService.connectedDevice.hasCapability( KeyControl.Back );

            KeyControl control = CastCommunicationService.connectedDevice.getCapability( KeyControl.class );
            // The Back key is sent when the device supports it, and the activity finishes after
            // either answer; every other path finishes at once.
            if ( control != null && hasBackProperty ) {
                control.back( new ResponseListener<Object>() {
                    @Override
                    public void onSuccess( Object object ) {
                        finish();
                    }

                    @Override
                    public void onError( ServiceCommandError error ) {
                        finish();
                    }
                } );
            } else { finish(); }
        } else { finish(); }
    }


    /// <summary>
    /// Seek To
    /// </summary>
    private void seekTo( long position ) {
        // The position is in seconds; nothing happens when no device is connected.
        if ( CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected() ) {
            if ( usingTranscoder ) {
                // Under the transcoder the start is recorded for updateProgress and the media is
                // recast from there. ".../stream.mpeg" with 900 becomes
                // ".../stream.mpeg?startPosition=900", and "startPosition=600" in a URL becomes
                // "startPosition=900". A URL matching neither form is recast unchanged.
                TranscodeService.startPosition = position;

                String url;
                if ( mediaUrl.endsWith( "stream.mpeg" ) ) {
                    url = mediaUrl + "?startPosition=" + position;
                } else {
                    url = mediaUrl.replaceAll( "startPosition=(\\d*)", "startPosition=" + position );
                }

                CastLauncher.castMedia( PlaybackController.this,
                        mediaName,
                        getString( R.string.app_name ),
                        thumbUrl,
                        url, null, null, null, null,
                        false, 1 );
            } else {
                MediaControl control = CastCommunicationService.connectedDevice.getCapability( MediaControl.class );
                if ( control != null ) {
                    // Converted to milliseconds for the device, so 130 s is sent as 130000.
                    control.seek( position * 1000, null );
                }
            }
        }
    }


    /// <summary>
    /// Apply Media Info
    /// </summary>
    private void applyMediaInfo( final MediaInfo info ) {
        // A null title leaves the previous name and window title in place.
        final String title = info.getTitle();
        if ( title != null ) {
            mediaName = title;
            setTitle( mediaName );
        }

        List<ImageInfo> images = info.getImages();
        if ( images != null && images.size() > 0 ) {
            // Only the first image is used. Spaces become %20, and the URL must pass both
            // URLUtil.isValidUrl and Patterns.WEB_URL. A rejected URL keeps the previous thumbUrl,
            // and if none was ever accepted the app_cover_video string is used.
            final String imgUrl = images.get( 0 ).getUrl();
            if ( imgUrl != null ) {
                String myUrl = imgUrl.replace( " ", "%20" );
                if ( URLUtil.isValidUrl( myUrl ) )
                {
                    Matcher imgMatcher = Patterns.WEB_URL.matcher( myUrl );
                    if ( imgMatcher.matches() ) thumbUrl = myUrl;
                }
            }

            if ( thumbUrl.equals( "" ) ) thumbUrl = getString( R.string.app_cover_video );
        }

        if ( !thumbUrl.equals( "" ) )
        {
            // The cover loads only when the URL changes. If the load fails, the app_cover_video
            // image is tried, and if that also fails the view is left as it was.
            if ( !lastCoverUrl.equals( thumbUrl ) ) {
                lastCoverUrl = thumbUrl;
                ImageLoader.getInstance().loadImage( lastCoverUrl, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete( String imageUri, View view, Bitmap loadedImage ) {
                        coverView.setImageBitmap( loadedImage );
                    }

                    @Override
                    public void onLoadingFailed( String imageUri, View view, FailReason failReason ) {
                        ImageLoader.getInstance().loadImage( getString( R.string.app_cover_video ), new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                coverView.setImageBitmap( loadedImage );
                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            }
                        } );
                    }
                } );
            }
        }

        String url = info.getUrl();
        // The media URL is stored with spaces encoded; seekTo, the stream check in updateProgress
        // and the menu actions all read it.
        if ( url != null ) mediaUrl = url.replace( " ", "%20" );
    }


    /// <summary>
    /// Apply Play State
    /// </summary>
    private void applyPlayState( MediaControl.PlayStateStatus state ) {
        // Work is done only when the ordinal changes. Ordinals outside 0 to 5 are stored without
        // changing the icon.
        if ( playState != state.ordinal() ) {
            playState = state.ordinal();
            switch ( playState ) {
                case 2: { // STATUS_PLAYING
                    playButton.setImageResource( R.drawable.ic_pause_circle_outline_white_48dp );
                } break;

                case 0:   // STATUS_UNKNOWN
                case 1:   // STATUS_IDLE
                case 3:   // STATUS_PAUSED
                case 4:   // STATUS_BUFFERING
                case 5: { // STATUS_FINISHED
                    playButton.setImageResource( R.drawable.ic_play_circle_outline_white_48dp );
                } break;
            }
        }
    }

}
