// Stand-in for Connect SDK 1.6's DevicePicker (cast devices, not served here): a plain dialog listing
// the devices DiscoveryManager has found.
package com.connectsdk.device;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.service.command.ServiceCommandError;

public class DevicePicker {
    private final Activity activity;
    private ConnectableDevice pickedDevice;

    public DevicePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * The list's items are the ConnectableDevice objects, shown by friendly name; devices found later
     * are added and devices gone are removed. A click tells the listener and closes the dialog.
     */
    public AlertDialog getPickerDialog(String title, final AdapterView.OnItemClickListener listener) {
        final ArrayAdapter<ConnectableDevice> adapter = new ArrayAdapter<ConnectableDevice>(activity, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setText(getItem(position).getFriendlyName());
                return view;
            }
        };
        DiscoveryManager manager = DiscoveryManager.getInstance();
        adapter.addAll(manager.getAllDevices().values());
        manager.addListener(new DiscoveryManagerListener() {
            @Override
            public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
                adapter.add(device);
            }

            @Override
            public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
            }

            @Override
            public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
                adapter.remove(device);
            }

            @Override
            public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
            }
        });

        ListView view = new ListView(activity);
        view.setAdapter(adapter);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(view).create();
        view.setOnItemClickListener((parent, item, position, id) -> {
            listener.onItemClick(parent, item, position, id);
            dialog.dismiss();
        });
        return dialog;
    }

    public void pickDevice(ConnectableDevice device) {
        pickedDevice = device;
    }

    /** Gives up on the picked device while it is not yet connected (e.g. waiting to be paired). */
    public void cancelPicker() {
        if (pickedDevice != null && !pickedDevice.isConnected()) pickedDevice.disconnect();
        pickedDevice = null;
    }
}
