/*
 * Shows a mini controller for media cast to a connected device by polling that device every five
 * seconds while the fragment is resumed. onResume starts a Timer whose task moves to the UI thread
 * and asks the device for its play state. For states 0 to 4 it then asks for media info, and it
 * shows or hides the bar and sets the play or pause icon from the answers. The play button reads
 * the last known state in currentPlayerState to choose between pause and play. A receiver
 * registered alongside the timer shows a dialog on broadcast, and its OK button can open the
 * BatteryOptimization screen. onPause cancels the timer and unregisters the receiver, so polling
 * and dialogs happen only while resumed.
 */
package com.velmevel.android.fragment;

import app.hls.proxy.AppSession;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.velmevel.android.R;
import com.velmevel.android.activity.BatteryOptimization;
import com.velmevel.android.activity.PlaybackController;
import com.velmevel.android.service.CastCommunicationService;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceCommandError;

import java.util.Timer;
import java.util.TimerTask;

public class CastControllerFragment extends Fragment {

    private RelativeLayout castControllerRelativeLayout;
    private Timer castTimer;
    private TextView mediaName;
    private ImageButton playButton;
    /**
     * Set while a getMediaInfo request is pending, so a five-second tick does not start a second
     * one before the first answers. It is cleared in both callbacks.
     */
    private boolean isGetMediaInfo = false;
    /**
     * Same guard for getPlayState. It is cleared only in the listener's callbacks, so polling of
     * play state waits until the pending request answers.
     */
    private boolean isGetPlayState = false;
    private int currentPlayerState = -1; /*PlayStateStatus ordinal, 10 when the device reports no play state*/

    /**
     * Builds the dialog when a showDialog broadcast arrives. The OK handler checks the battery
     * setting at the moment OK is tapped and opens BatteryOptimization only if the app is not
     * already ignoring optimizations. Cancel has no listener, so it only closes the dialog.
     */
    private BroadcastReceiver showDialogBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            DialogInterface.OnClickListener positiveButtonClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (!AppSession.isIgnoringBatteryOptimizations(context)){
                        Intent intent = new Intent(context, BatteryOptimization.class);
                        startActivity(intent);
                    }
                }
            };
            AppSession.showAlertDialog(getActivity(), getString(R.string.dialogcheckbox_Main_Title), getString(R.string.dialogcheckbox_Main_Message),
                    getString(android.R.string.ok),positiveButtonClick,getString(android.R.string.cancel),null);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_castcontroller, container, false);

        castControllerRelativeLayout = view.findViewById(R.id.CastControllerRelativeLayout);
        // Hidden until a poll confirms a connected device with something to show.
        castControllerRelativeLayout.setVisibility(View.GONE);
        // Tapping the bar opens PlaybackController.
        castControllerRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PlaybackController.class);
                startActivity(intent);
            }
        });

        playButton = view.findViewById(R.id.playButton);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when no device is connected or the device lacks MediaControl.
                if(CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()){
                    MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                    if(mediaControl != null){
                        // Acts on the state from the last poll or tap, which may be up to five
                        // seconds old. Any state other than 2, 3 or 10, including the initial -1,
                        // does nothing.
                        switch (currentPlayerState){
                            // In state 2 the bar shows the pause icon, so a tap pauses. On success
                            // the state and icon switch to 3 and the play arrow without waiting
                            // for the next poll.
                            case 2:
                                mediaControl.pause(new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        if (currentPlayerState != 3) {
                                            currentPlayerState = 3;
                                            playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                        }
                                    }

                                    // On failure the state and icon stay as they were until the
                                    // next poll replaces them.
                                    @Override
                                    public void onError(ServiceCommandError error) {

                                    }
                                });
                                break;
                            // State 3 is the mirror case: play, then record state 2 and show the
                            // pause icon.
                            case 3:
                                mediaControl.play(new ResponseListener<Object>() {
                                    @Override
                                    public void onSuccess(Object object) {
                                        if (currentPlayerState != 2) {
                                            currentPlayerState = 2;
                                            playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                                        }
                                    }

                                    @Override
                                    public void onError(ServiceCommandError error) {

                                    }
                                });
                                break;
                            // With no play state from the device, the button only sends play with
                            // no listener and keeps the play arrow, because the real state cannot
                            // be read.
                            case 10:
                                playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                mediaControl.play(null);
                                break;
                        }
                    }
                }
            }
        });

        mediaName = view.findViewById(R.id.MediaName);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling stops future ticks; a runnable already posted to the UI thread still runs.
        if (castTimer != null) {
            castTimer.cancel();
            castTimer = null;
        }

        Context context = getContext();
        if (context != null) {
            try {
                context.unregisterReceiver(showDialogBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new Timer is made on each resume because a cancelled Timer cannot be scheduled again.
        // A delay of 0 and a period of 5000 give one poll at once and then one every five seconds.
        castTimer = new Timer();
        castTimer.scheduleAtFixedRate(
                new TimerTask() {
                    @Override
                    public void run() {
                        // The task runs on the Timer's own thread, so all view work is posted to
                        // the UI thread. If getActivity is null, that tick is skipped.
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                                        // Devices that cannot report play state skip the request
                                        // and are put in state 10, which shows the app name as the
                                        // title.
                                        boolean deviceHasPlayState = CastCommunicationService.connectedDevice.hasCapability(MediaControl.PlayState);
                                        MediaControl mediaControl = CastCommunicationService.connectedDevice.getCapability(MediaControl.class);
                                        if (mediaControl != null) {
                                            if (deviceHasPlayState) {
                                                // Only one getPlayState request runs at a time;
                                                // ticks during a pending request do nothing.
                                                if (!isGetPlayState) {
                                                    isGetPlayState = true;
                                                    mediaControl.getPlayState(new MediaControl.PlayStateListener() {
                                                        @Override
                                                        public void onSuccess(MediaControl.PlayStateStatus state) {
                                                            isGetPlayState = false;
                                                            // The ordinal becomes the shared state that the play
                                                            // button reads.
                                                            currentPlayerState = state.ordinal();
                                                            // The first switch sets visibility or the icon: 5
                                                            // hides the bar, 2 shows pause, and 0, 1, 3 and 4
                                                            // show the play arrow. Any other ordinal changes
                                                            // neither.
                                                            switch (currentPlayerState) {
                                                                case 5:
                                                                    castControllerRelativeLayout.setVisibility(View.GONE);
                                                                    break;
                                                                case 2:
                                                                    playButton.setImageResource(R.drawable.ic_pause_white_36dp);
                                                                    break;
                                                                case 0:
                                                                case 1:
                                                                case 3:
                                                                case 4:
                                                                    playButton.setImageResource(R.drawable.ic_play_arrow_white_36dp);
                                                                    break;
                                                            }
                                                            // The second switch fetches the title for states 0
                                                            // to 4 only, so state 5 stays hidden. The connection
                                                            // is checked again because this answer arrives after
                                                            // the earlier check.
                                                            switch (currentPlayerState) {
                                                                case 0:
                                                                case 1:
                                                                case 2:
                                                                case 3:
                                                                case 4:
                                                                    if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
                                                                        boolean deviceHasMediaInfo = CastCommunicationService.connectedDevice.hasCapability(MediaPlayer.MediaInfo_Get);
                                                                        MediaPlayer mediaPlayer = CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class);
                                                                        if (mediaPlayer != null) {
                                                                            // If the device cannot report media info, the app
                                                                            // name is shown as the title.
                                                                            if (deviceHasMediaInfo) {
                                                                                if (!isGetMediaInfo) {
                                                                                    isGetMediaInfo = true;
                                                                                    mediaPlayer.getMediaInfo(new MediaPlayer.MediaInfoListener() {
                                                                                        @Override
                                                                                        public void onSuccess(MediaInfo info) {
                                                                                            isGetMediaInfo = false;
                                                                                            // A null or empty title leaves the text and
                                                                                            // visibility unchanged. For example, a bar hidden
                                                                                            // since onCreateView stays hidden until a title is
                                                                                            // known.
                                                                                            if (info.getTitle() != null && !info.getTitle().equals("")) {
                                                                                                mediaName.setText(info.getTitle());
                                                                                                castControllerRelativeLayout.setVisibility(View.VISIBLE);
                                                                                            }
                                                                                        }

                                                                                        @Override
                                                                                        public void onError(ServiceCommandError error) {
                                                                                            // A failed lookup hides the bar until a later poll
                                                                                            // succeeds.
                                                                                            isGetMediaInfo = false;
                                                                                            castControllerRelativeLayout.setVisibility(View.GONE);
                                                                                        }
                                                                                    });
                                                                                }
                                                                            } else {
                                                                                mediaName.setText(getString(R.string.app_name));
                                                                                castControllerRelativeLayout.setVisibility(View.VISIBLE);
                                                                            }
                                                                        } else {
                                                                            castControllerRelativeLayout.setVisibility(View.GONE);
                                                                        }
                                                                    } else {
                                                                        castControllerRelativeLayout.setVisibility(View.GONE);
                                                                    }
                                                                    break;
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(ServiceCommandError error) {
                                                            // A failed play state request hides the bar, and the
                                                            // cleared flag lets the next tick retry.
                                                            isGetPlayState = false;
                                                            castControllerRelativeLayout.setVisibility(View.GONE);
                                                        }
                                                    });
                                                }
                                            } else {
                                                currentPlayerState = 10;
                                                mediaName.setText(getString(R.string.app_name));
                                                castControllerRelativeLayout.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    } else {
                                        // With no connected device the bar is hidden, but
                                        // currentPlayerState keeps its last value.
                                        castControllerRelativeLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    }
                },
                0,
                5000);

        Context context = getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            // The package-name prefix and RECEIVER_NOT_EXPORTED limit this receiver to this app's
            // showDialog broadcasts.
            intentFilter.addAction(context.getPackageName() + ".receiver.showDialog");
            context.registerReceiver(showDialogBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }
}
