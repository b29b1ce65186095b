/*
 * Shows a bar for the background player while it runs, hides it when the player stops, and lets
 * the user stop it. The bar is kept current in two ways. On resume it reads the player's static
 * name and title if the service is running, and while resumed a receiver applies the player's
 * status broadcasts. Views are found in onCreateView, which runs before onResume registers the
 * receiver and refreshes; onPause unregisters the receiver.
 */
package com.velmevel.android.fragment;

import app.hls.proxy.AppSession;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.velmevel.android.playertype.BackgroundPlayer;

public class BackgroundControllerFragment extends Fragment {

    private RelativeLayout backgroundControllerRelativeLayout;
    private TextView mediaName;
    private TextView description;

    /**
     * Any Status other than "stopped", including a missing extra, shows the bar. The name and
     * title are copied from the extras in both cases, so a stopped broadcast also overwrites the
     * text.
     */
    private BroadcastReceiver backgroundControllerBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra("Status");

            if(!"stopped".equals(status)){
                backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            }

            mediaName.setText(intent.getStringExtra("MediaName"));
            description.setText(intent.getStringExtra("FullTitle"));
        }
    };

    /**
     * Catches up on state missed while paused, since no broadcasts are received then. When the
     * service is not running the old texts stay, but the bar is hidden.
     */
    private void UpdateUI(Context context) {
        if (AppSession.isServiceRunning(context,BackgroundPlayer.class)){
            mediaName.setText(BackgroundPlayer.mediaName);
            description.setText(BackgroundPlayer.fullTitle);
            backgroundControllerRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            backgroundControllerRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_backgroundcontroller, container, false);

        backgroundControllerRelativeLayout = view.findViewById(R.id.BackgroundControllerRelativeLayout);
        ImageButton closeButton = view.findViewById(R.id.playButton);
        // The service is stopped and the bar hidden at once, so the bar disappears even if no
        // stopped broadcast reaches this receiver, for instance after onPause.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();

                if(context != null){
                    context.stopService(new Intent(getContext(), BackgroundPlayer.class));
                }

                backgroundControllerRelativeLayout.setVisibility(View.GONE);
            }
        });

        mediaName = view.findViewById(R.id.MediaName);
        description = view.findViewById(R.id.Description);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        Context context = getContext();
        if (context != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException when the receiver is not
                // registered, as happens if onResume found no context; the catch only logs it.
                context.unregisterReceiver(backgroundControllerBroadcastReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getContext();
        if (context != null) {
            IntentFilter intentFilter = new IntentFilter();
            // The action is scoped by package name, and RECEIVER_NOT_EXPORTED limits delivery to
            // broadcasts from this app.
            intentFilter.addAction(context.getPackageName() + ".receiver.backgroundPlayerStatus");
            context.registerReceiver(backgroundControllerBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

            UpdateUI(context);
        }
    }
}
