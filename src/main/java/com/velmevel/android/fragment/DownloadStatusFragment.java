/*
 * Shows a bar while a file download or HLS recording service runs, hides it when the service
 * stops, and lets the user stop both. On resume it registers a receiver for download status
 * broadcasts. It also reads the running service's static name fields to catch up on anything
 * missed while paused. onPause unregisters the receiver. The views are found in onCreateView,
 * which runs before onResume touches them.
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
import com.velmevel.android.service.FileDownloadService;
import com.velmevel.android.service.HLSRecordService;

public class DownloadStatusFragment extends Fragment {

    private RelativeLayout downloadStatusRelativeLayout;
    private TextView mediaName;
    private TextView description;

    /**
     * Any Status except "stopped", including a missing extra, shows the bar. The MediaName and
     * Description extras are copied in every case, so a stopped broadcast also overwrites the
     * text.
     */
    private BroadcastReceiver downloadStatusBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String status = intent.getStringExtra("Status");

            if(!"stopped".equals(status)){
                downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
            } else {
                downloadStatusRelativeLayout.setVisibility(View.GONE);
            }

            mediaName.setText(intent.getStringExtra("MediaName"));
            description.setText(intent.getStringExtra("Description"));
        }
    };

    /**
     * FileDownloadService is checked first, so when both services run the bar shows the file
     * download. The second text line shows the service's appName field, not a description.
     */
    private void UpdateUI(Context context) {
        if (AppSession.isServiceRunning(context,FileDownloadService.class)){
            mediaName.setText(FileDownloadService.mediaName);
            description.setText(FileDownloadService.appName);
            downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
        } else if (AppSession.isServiceRunning(context,HLSRecordService.class)) {
            mediaName.setText(HLSRecordService.mediaName);
            description.setText(HLSRecordService.appName);
            downloadStatusRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            downloadStatusRelativeLayout.setVisibility(View.GONE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_downloadstatus, container, false);

        downloadStatusRelativeLayout = view.findViewById(R.id.DownloadStatusRelativeLayout);

        ImageButton closeButton = view.findViewById(R.id.playButton);
        // The close button stops both services because the bar does not record which one is
        // running. It hides the bar without waiting for a stopped broadcast. stopService on a
        // service that is not running just returns false.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();

                if(context != null){
                    context.stopService(new Intent(getContext(), FileDownloadService.class));
                    context.stopService(new Intent(getContext(), HLSRecordService.class));
                }

                downloadStatusRelativeLayout.setVisibility(View.GONE);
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
                // This throws if the receiver was never registered, as when onResume had no
                // context; the catch only logs the trace.
                context.unregisterReceiver(downloadStatusBroadcastReceiver);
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
            // Listens only for this app's downloadStatus action, which is scoped by package name
            // and not exported.
            intentFilter.addAction(context.getPackageName() + ".receiver.downloadStatus");
            context.registerReceiver(downloadStatusBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

            // Refreshing after registering shows state from the paused period at once, and later
            // changes arrive through the receiver.
            UpdateUI(context);
        }
    }
}
