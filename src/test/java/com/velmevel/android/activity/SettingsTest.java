/*
 * Robolectric tests check the Settings screen: each checkbox writes its preference, and some boxes
 * depend on permissions, installed packages or consent state. Most tests build a fresh Settings
 * activity, click boxes through click(), then read the shared "DB" preferences or the intents,
 * dialogs and toasts left behind. Where a state must be read again, the test either pauses and
 * resumes the activity or builds a new one.
 */
package com.velmevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import backend.Backend;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.velmevel.android.R;
import com.velmevel.android.Robo;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("DB", 0);

    private Settings settings;

    /**
     * Returns the box so callers can check its checked state after the click, for example when a
     * click is refused.
     */
    private CheckBox click(int id) {
        CheckBox box = settings.findViewById(id);
        box.performClick();
        return box;
    }

    @Test
    public void everyBoxWritesItsPrefAtOnce() {
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Each box is clicked once. The defaults passed to getBoolean are the opposite of the
        // expected values, so each assertion passes only if the click wrote the preference.
        for (int id : new int[] {R.id.AutoConnect, R.id.AutoMediaListUpdate, R.id.HideMediaInfo,
                R.id.UseExternalStorage, R.id.UseSensorLandscape, R.id.UseProxy}) {
            click(id);
        }
        assertFalse(prefs.getBoolean("AutoConnect", true));
        assertFalse(prefs.getBoolean("AutoMediaListUpdate", true));
        assertTrue(prefs.getBoolean("HideMediaInfo", false));
        assertTrue(prefs.getBoolean("UseExternalStorage", false));
        // The sensor-landscape box writes under the PLAYER_SENSOR_LANDSCAPE key, not under its
        // view id name.
        assertTrue(prefs.getBoolean("PLAYER_SENSOR_LANDSCAPE", false));
        assertTrue(prefs.getBoolean("UseProxy", false));

        // MX Player only when one is installed
        assertFalse(click(R.id.UseMXPlayer).isChecked());
        assertFalse(prefs.getBoolean("UseMXPlayer", false));
        assertEquals(context.getString(R.string.settings_UseMXPlayer_Error), ShadowToast.getTextOfLatestToast());
        PackageInfo mxPlayer = new PackageInfo();
        mxPlayer.packageName = "com.mxtech.videoplayer.ad";
        mxPlayer.applicationInfo = new ApplicationInfo();
        mxPlayer.applicationInfo.packageName = mxPlayer.packageName;
        // Installing a package with that package name makes the same click succeed and store true.
        shadowOf(context.getPackageManager()).installPackage(mxPlayer);
        assertTrue(click(R.id.UseMXPlayer).isChecked());
        assertTrue(prefs.getBoolean("UseMXPlayer", false));

        // Dark theme: the app restarts from Splash, and screens take the dark theme
        click(R.id.UseDarkTheme);
        assertTrue(prefs.getBoolean("UseDarkTheme", false));
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(Splash.class.getName(), restart.getComponent().getClassName());
        // The restart must clear the task, so the screens already open do not keep the old theme.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        TypedValue primary = new TypedValue();
        // A newly built activity resolves colorPrimary to the dark colour, which shows that the
        // theme is read from the preference when an activity is created.
        Robolectric.buildActivity(Contact.class).setup().get().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        assertEquals(context.getColor(R.color.colorDark), primary.data);
    }

    @Test
    public void autoStopFollowsThePhoneStateGrantAndBatteryBoxOpensTheWalkthrough() {
        ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
        settings = controller.get();
        // Clicking AutoStop without the permission only asks for READ_PHONE_STATE and leaves the
        // box unchecked.
        CheckBox autoStop = click(R.id.AutoStop);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(autoStop.isChecked());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Granting does not reach the activity by itself. Pausing and resuming makes it read the
        // grant again, so the box turns checked and is hidden.
        controller.pause().resume();
        assertTrue(autoStop.isChecked());
        assertEquals(View.GONE, autoStop.getVisibility());

        assertFalse(((CheckBox) settings.findViewById(R.id.BatteryOptimization)).isChecked());
        click(R.id.BatteryOptimization);
        assertEquals(BatteryOptimization.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The battery box opens the BatteryOptimization activity and finishes Settings.
        assertTrue(settings.isFinishing());

        shadowOf(context.getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        // Once the app ignores battery optimizations, a newly built Settings hides the box.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.BatteryOptimization).getVisibility());
    }

    @Test
    public void clearUserDataPostsAndClearsThePrefs() throws Exception {
        // Registers the device first, so DeviceNo holds a value to be posted and then cleared.
        Robo.registered();
        ConsentInformation consent = ConsentInformation.getInstance(context);
        consent.setConsentStatus(ConsentStatus.PERSONALIZED);
        List<Map<String, String>> posts = Backend.posts("clearData.php");
        // The post count is taken before clearing, so posts.get(before) is the first post that the
        // clear action sends.
        int before = posts.size();
        long deviceNo = prefs.getLong("DeviceNo", 0);
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        settings.findViewById(R.id.ClearUserData).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent[] next = new Intent[1];
        // Clearing runs asynchronously, so the test waits for the next started activity. The
        // one-slot array keeps that intent for the assertions that follow.
        assertTrue(Robo.idleUntil(() -> (next[0] = shadowOf(settings).getNextStartedActivity()) != null));
        assertEquals(SleepMode.class.getName(), next[0].getComponent().getClassName());
        assertEquals(String.valueOf(deviceNo), posts.get(before).get("DeviceNo"));
        assertEquals(0, prefs.getLong("DeviceNo", 0));
        assertFalse(prefs.contains("DeviceHash"));
        // After clearing, DeviceNo is back to 0, DeviceHash is gone and the consent status is
        // reset to UNKNOWN.
        assertEquals(ConsentStatus.UNKNOWN, consent.getConsentStatus());
    }

    @Test
    public void personalisedAdsBoxOpensTheConsentFormAndFollowsTheAnswer() {
        ConsentInformation consent = ConsentInformation.getInstance(context);
        consent.setConsentStatus(ConsentStatus.NON_PERSONALIZED);

        // Outside the EEA the box and the clear-data button stay hidden
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        Robo.idle();
        // Outside the EEA, both views stay hidden even though a consent status is set.
        assertEquals(View.GONE, settings.findViewById(R.id.PersonalizeAds).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.ClearUserData).getVisibility());

        consent.setRequestLocationInEeaOrUnknown(true);
        consent.getAdProviders().add(new AdProvider("1", "Ad Network", "https://www.example.com/privacy"));
        // A new Settings is built after the EEA flag and the ad provider are set, because the
        // views are only shown or hidden during setup.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        Robo.idle();
        CheckBox box = settings.findViewById(R.id.PersonalizeAds);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ClearUserData).getVisibility());
        // The box starts unchecked because the stored status is NON_PERSONALIZED.
        assertFalse(box.isChecked());

        box.performClick();
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView providers = form.findViewById(R.id.adProviders);
        // The consent form lists the ad providers by name. Accepting stores PERSONALIZED and
        // checks the box.
        assertEquals("Ad Network", ((TextView) providers.getAdapter().getView(0, null, providers)).getText().toString());
        form.findViewById(R.id.accept).performClick();
        assertEquals(ConsentStatus.PERSONALIZED, consent.getConsentStatus());
        assertTrue(box.isChecked());
    }
}
