/*
 * Carries out the choice made in the three-entry menu for items with no playable player type;
 * indices 0 to 2 match the sort, reset and layout-switch entries built in ItemOptionsDialogTask.
 */
package com.velmevel.android.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;

class SortOptionListener implements DialogInterface.OnClickListener {

    private final ItemOptionsDialogTask task;

    SortOptionListener(ItemOptionsDialogTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        switch (item) {
            case 0:
                task.handler.main.setDragMode(true);
                break;
            case 1:
                SharedPreferences.Editor editor = task.handler.main.preferences.edit();
                editor.putLong("LastUpdate", 0);
                editor.putString("MediaListHash", "");
                // commit is used so the refresh starts only after the reset values are written, as
                // in PlayerOptionListener.
                if (editor.commit()) {
                    task.handler.main.onRefresh();
                }
                break;
            case 2:
                task.handler.main.toggleLayout();
                break;
        }
    }
}
