/*
 * Drives the two permission walkthrough activities under Robolectric by clicking their visible
 * slide-bar buttons and checking what happens at the end. The helpers work together: button finds
 * a visible Button by its text in the decor view, pageToDone clicks Next until no Next is visible
 * and then clicks Done, and press checks the latest dialog's message and clicks one of its
 * buttons. press idles the main looper so the click's effects have run before the next assertion.
 * Each test first covers the path where nothing is granted, then grants the permission or
 * exemption and checks a fresh activity.
 */
package com.velmevel.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.velmevel.android.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {
    /**
     * The application whose shadow the tests use to grant permissions and to make activity starts
     * check for a matching activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** The visible button of the slide bar with this text, or null. */
    private static View button(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText also matches plain TextViews such as slide text, and hidden buttons
        // keep their text, so only visible Button instances are kept; an empty list means the bar
        // shows no such button.
        found.removeIf(view -> !(view instanceof Button) || view.getVisibility() != View.VISIBLE);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Pages with Next until Done shows, then presses it; returns the number of slides. */
    private static int pageToDone(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // Counts the slide already shown; each Next click adds one, so a walkthrough of five
        // slides clicks Next four times and returns 5.
        int slides = 1;
        for (View next; (next = button(root, "Next")) != null; slides++) {
            next.performClick();
        }
        // Done must be visible on the last slide; if it is not, button returns null and this
        // throws, failing the test.
        button(root, "Done").performClick();
        return slides;
    }

    /** Checks the message of the dialog on show and presses its button. */
    private static void press(int message, int which) {
        // Reads the most recently created dialog, so this must be called right after the action
        // that shows it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(which).performClick();
        // Runs the work the click posted to the main looper, such as finishing the activity or
        // starting settings, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageWalkthroughAsksOnSlideTwoAndOffersTheAppSettings() {
        PermissionSettings intro = Robolectric.buildActivity(PermissionSettings.class).setup().get();
        View root = intro.getWindow().getDecorView();
        // Nothing is requested on the first slide; the request comes once Next reaches slide two.
        assertNull(shadowOf(intro).getLastRequestedPermission());
        button(root, "Next").performClick();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                shadowOf(intro).getLastRequestedPermission().requestedPermissions);
        // Drops activities started so far, so the started activity read below is the settings
        // page.
        shadowOf(intro).clearNextStartedActivities();
        // pageToDone counts from slide two, where the Next above left it, so adding one gives the
        // walkthrough's three slides.
        assertEquals(3, 1 + pageToDone(intro));

        // Not granted: the dialog offers the app's settings page, or Cancel finishes
        press(R.string.permissionsettings_Permission_Description_05, DialogInterface.BUTTON_POSITIVE);
        Intent details = shadowOf(intro).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), details.getData());
        // Opening settings keeps the walkthrough open, so Done can be pressed again to bring the
        // dialog back.
        assertFalse(intro.isFinishing());
        button(root, "Done").performClick();
        press(R.string.permissionsettings_Permission_Description_05, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(intro.isFinishing());

        // With both permissions granted, a fresh walkthrough finishes on Done without showing the
        // dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        intro = Robolectric.buildActivity(PermissionSettings.class).setup().get();
        pageToDone(intro);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void batteryWalkthroughOpensTheSystemSettingAndCongratulatesOnReturn() {
        // A device without that settings screen: the error dialog, whose OK finishes
        shadowOf(app).checkActivities(true);
        BatteryOptimization failing = Robolectric.buildActivity(BatteryOptimization.class).setup().get();
        pageToDone(failing);
        press(R.string.batteryoptimizations_Error_Message, DialogInterface.BUTTON_POSITIVE);
        assertTrue(failing.isFinishing());
        shadowOf(app).checkActivities(false);

        ActivityController<BatteryOptimization> controller = Robolectric.buildActivity(BatteryOptimization.class).setup();
        BatteryOptimization intro = controller.get();
        assertEquals(5, pageToDone(intro));
        assertEquals(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(intro).getNextStartedActivity().getAction());
        assertFalse(intro.isFinishing());

        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        controller.pause().resume();
        press(R.string.batteryoptimizations_Congratulations_Message, DialogInterface.BUTTON_POSITIVE);
        assertTrue(intro.isFinishing());

        // Already exempt: Done finishes at once
        intro = Robolectric.buildActivity(BatteryOptimization.class).setup().get();
        pageToDone(intro);
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }
}
