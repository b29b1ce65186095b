/*
 * Robolectric tests follow Splash through its startup choices: the licence dialog, the update
 * prompt, the server-error dialog and device registration. start() launches Splash and waits until
 * it either shows a new dialog or finishes. press() answers that dialog, and the test then reads
 * the shared "DB" preferences and the next started activity. earlierRun() seeds the preferences a
 * previous run would have left, so Splash skips the licence and goes on to its later checks.
 */
package com.velmevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.Backend;

import com.velmevel.android.R;
import com.velmevel.android.Robo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("DB", 0);

    /** Starts Splash and waits until it shows a new dialog, starts a screen or finishes. */
    private Splash start() {
        // The dialog showing before launch is kept, so the wait ends only on a different dialog.
        // The wait result is not checked, so start() also returns if nothing happens.
        Dialog before = ShadowDialog.getLatestDialog();
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Robo.idleUntil(() -> ShadowDialog.getLatestDialog() != before || splash.isFinishing());
        return splash;
    }

    /** Presses a button of the dialog on show (BUTTON_NEUTRAL: cancels it). */
    private static void press(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Cancelling stands in for the neutral case, so the test covers the dialog being
            // dismissed without any button.
            dialog.cancel();
        } else {
            dialog.getButton(which).performClick();
        }
        // Idles the main looper so the work the button triggers, such as starting an activity or
        // finishing, has run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Prefs as an earlier run left them, with a hash the backend no longer takes, so Splash goes on from them. */
    private void earlierRun(boolean updateStatus) throws Exception {
        Backend.start();
        // The acceptance key is read from a string resource, so it always matches the key Splash
        // checks.
        prefs.edit().putBoolean(context.getString(R.string.license_agreement_LastUpdate), true)
                .putLong("DeviceNo", 999).putString("DeviceHash", "stale").putString("MediaServerUrl", "https://media")
                .putBoolean("UpdateStatus", updateStatus).putString("UpdateMessage", "Please update")
                .putString("UpdatePackageName", "com.example.newapp")
                .putString("UpdateServer", "market://details?id=com.example.newapp").commit();
    }

    @Test
    public void licenceDialogLinksThePoliciesAndContinueStoresTheAcceptance() {
        Splash splash = start();
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.message);
        assertEquals(context.getString(R.string.license_agreement_Message), text.getText().toString());
        Spanned message = (Spanned) text.getText();
        StringBuilder links = new StringBuilder();
        for (URLSpan link : message.getSpans(0, message.length(), URLSpan.class)) {
            // Collects each link as its visible text, a space, its URL and a semicolon, so one
            // string comparison checks both the links and their order.
            links.append(message, message.getSpanStart(link), message.getSpanEnd(link)).append(' ').append(link.getURL()).append(';');
        }
        assertEquals("Privacy Policy http://www.localhost/privacy_policy.html;"
                + "Terms of Use http://www.localhost/terms_and_conditions.html;", links.toString());

        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("License agreement of 2020-01-01", false));
        assertEquals(Splash.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Clearing the preferences removes the stored acceptance, so the next start shows the
        // licence again.
        prefs.edit().clear().commit();
        splash = start();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        // Declining only finishes Splash: no activity is started and no acceptance is stored.
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertFalse(prefs.contains("License agreement of 2020-01-01"));
    }

    @Test
    public void updateStatusOpensTheInstalledAppOrAsksToUpdate() throws Exception {
        earlierRun(true);
        Splash splash = start();
        assertEquals("Please update", message());
        // Update opens the UpdateServer value as an ACTION_VIEW URI and finishes Splash.
        press(DialogInterface.BUTTON_POSITIVE);
        Intent update = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=com.example.newapp", update.getDataString());
        assertTrue(splash.isFinishing());
        // Not now and cancel close the app
        for (int which : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            splash = start();
            press(which);
            assertTrue(splash.isFinishing());
            assertNull(shadowOf(splash).getNextStartedActivity());
        }
        // Without an update server, Update goes on to Main
        prefs.edit().putString("UpdateServer", "").commit();
        splash = start();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Main.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        ComponentName launcher = new ComponentName("com.example.newapp", "com.example.newapp.Start");
        // Once the update package has a launcher activity, Splash starts that activity straight
        // away, with no dialog to press.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        splash = start();
        assertEquals(launcher, shadowOf(splash).getNextStartedActivity().getComponent());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void serverErrorWithNothingStoredOffersTryAgain() throws Exception {
        earlierRun(false);
        // With no hash and no server URL stored, Splash has nothing to fall back on, so it shows
        // the server-error dialog.
        prefs.edit().remove("DeviceHash").remove("MediaServerUrl").commit();
        Splash splash = start();
        assertEquals(context.getString(R.string.servererror_Message), message());
        press(DialogInterface.BUTTON_POSITIVE);
        // Try again restarts Splash, and the negative button only finishes it.
        assertEquals(Splash.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        splash = start();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void registersTheDeviceAndOpensMain() throws Exception {
        // The helper returns the intent that registration leads to, which must be Main.
        Intent next = Robo.registered();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        long deviceNo = prefs.getLong("DeviceNo", 0);
        assertTrue(deviceNo > 0);
        // The stored hash must be the one the test backend derives from the stored device number.
        assertEquals(Backend.deviceHash(deviceNo), prefs.getString("DeviceHash", ""));
        assertTrue(prefs.getString("MediaServerUrl", "").endsWith("/mediaList.php"));
    }
}
