/*
 * Activity with no content view that finishes inside onCreate, so it is never drawn and exists
 * only to end the task it was started into.
 */
package com.velmevel.android.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * Closes the app. Started with FLAG_ACTIVITY_CLEAR_TASK | FLAG_ACTIVITY_NEW_TASK (by SleepModeService
 * when its time is up, and by Settings after the user data is cleared) it is the task's only screen,
 * and it ends at once, so the task ends with it.
 */
public class SleepMode extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
