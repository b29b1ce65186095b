/*
 * Robolectric tests of PlayerLauncher2.launchPlayer and of Main's item menu. For each player type
 * they check which activity or service is started and with which extras, or which dialog or toast
 * appears instead. launch drains earlier intents, calls launchPlayer with a fixed name, headers
 * and user agent, idles the main looper, and returns the first started activity, else the first
 * started service. Packages are installed through the shadow package manager, and the "DB"
 * preferences switch on MX Player and hold the popup player's state.
 */
package app.hls.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.browser.customtabs.CustomTabsIntent;

import app.media.list.MediaItem;

import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.activity.Main;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.playertype.MainPlayer;
import com.velmevel.android.playertype.PopupPlayer;
import com.velmevel.android.playertype.WebPlayer;
import com.velmevel.android.service.FileDownloadService;
import com.velmevel.android.service.HLSRecordService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayerLauncher2Test {
    private static final String HLS = "https://www.localhost/hls/master.m3u8";
    /**
     * Includes a Range header so the MX Player test can show it is left out.
     */
    private static final String HEADERS = "{\"Referer\":\"https://www.localhost/\",\"Range\":\"bytes=0-\"}";
    private Main main;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        // the list's own toast comes first
        main = Robo.main();
        // The application's shadow records the activities and services started during each launch.
        app = shadowOf(main.getApplication());
    }

    /** Launches as Main's PlayTask does; returns the activity or service it started, if any. */
    private Intent launch(String playerType, String playerControl, String url) {
        // Idling first lets earlier pending work queue its intents, which the loop below then
        // drains.
        shadowOf(Looper.getMainLooper()).idle();
        while (app.getNextStartedActivity() != null || app.getNextStartedService() != null) {
            // what came before
        }
        // The media type is the URL's suffix after the last dot, for example "m3u8" for HLS and
        // "mp3" for the sample file.
        PlayerLauncher2.launchPlayer(main, playerType, playerControl, "1", "Sample", url,
                url.substring(url.lastIndexOf('.') + 1), HEADERS, "UA");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent started = app.getNextStartedActivity();
        // An activity is preferred; a service is only returned when no activity was started.
        return started != null ? started : app.getNextStartedService();
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Registers a package with only its name, enough for the launcher's installed checks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void eachPlayerTypeStartsItsPlayer() {
        Object[][] table = {
                {"mainplayer", MainPlayer.class}, {"webplayer", WebPlayer.class},
                {"backgroundplayer", BackgroundPlayer.class}, {"downloadservice", HLSRecordService.class}};
        for (Object[] row : table) {
            Intent started = launch((String) row[0], "true", HLS);
            // The player type serves as the failure message, so a failing row is named.
            assertEquals(row[0].toString(), ((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            assertEquals(HLS, started.getStringExtra("MediaUrl"));
            assertEquals("Sample", started.getStringExtra("MediaName"));
            assertEquals(HEADERS, started.getStringExtra("Headers"));
            assertEquals("UA", started.getStringExtra("UserAgent"));
        }
        assertEquals("true", launch("backgroundplayer", "true", HLS).getStringExtra("AutoStart"));
        // Downloads: a plain file goes to the downloader
        String mp3 = "https://www.localhost/media/sample.mp3";
        // The same player type sends an HLS address to HLSRecordService, as the table shows, but a
        // plain file to FileDownloadService.
        assertEquals(FileDownloadService.class.getName(), launch("downloadservice", "true", mp3).getComponent().getClassName());
        // Other apps: ACTION_VIEW, and the browser's Custom Tabs when playerControl is "true"
        Intent view = launch("actionview", "true", HLS);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(HLS, view.getDataString());
        Intent tab = launch("openbrowser", "true", "https://www.localhost/page.html");
        assertEquals("https://www.localhost/page.html", tab.getDataString());
        // The session extra shows the Custom Tabs path was taken; with "false" a plain view intent
        // is sent.
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION));
        assertFalse(launch("openbrowser", "false", "https://www.localhost/page.html").hasExtra(CustomTabsIntent.EXTRA_SESSION));
    }

    @Test
    public void appLaunchOpensTheAddressInTheAppOrItsStorePage() {
        // The part before '#' names an app that is not installed, so a dialog is shown and nothing
        // starts.
        assertNull(launch("applaunch", "true", "org.example.tv#https://www.localhost/page.html"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the store page for the named package.
        assertEquals("https://play.google.com/store/apps/details?id=org.example.tv", app.getNextStartedActivity().getDataString());
        install("org.example.tv");
        // Once installed, the part after '#' is opened as the data of the started activity.
        assertEquals("https://www.localhost/page.html", launch("applaunch", "true", "org.example.tv#https://www.localhost/page.html").getDataString());
        // Without a package part the address is refused with the incompatible-content toast.
        assertNull(launch("applaunch", "true", "https://www.localhost/page.html"));
        assertEquals(main.getString(R.string.playertypes_IncompatibleContent), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void popupPlayerAsksForTheOverlayPermissionFirst() {
        // The shadow grants no overlay permission by default, so a dialog asks for it first.
        assertNull(launch("popupplayer", "true", HLS));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.standoutplayer_Permission_Message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog's positive button leads to the system overlay permission screen.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, app.getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(PopupPlayer.class.getName(), launch("popupplayer", "true", HLS).getComponent().getClassName());
        assertEquals(main.getString(R.string.standoutplayer_ToastMessage), ShadowToast.getTextOfLatestToast());
        SharedPreferences prefs = main.getSharedPreferences("DB", 0);
        // The popup player's URL and headers are handed over through the "DB" preferences.
        assertEquals(HLS, prefs.getString("PopupPlayer_MediaUrl", ""));
        assertEquals(HEADERS, prefs.getString("PopupPlayer_Headers", ""));
    }

    @Test
    public void mxPlayerTakesTheInternalTypesWhenChosenAndInstalled() {
        SharedPreferences prefs = main.getSharedPreferences("DB", 0);
        // commit writes synchronously, so the launch right after sees the setting.
        prefs.edit().putBoolean("UseMXPlayer", true).commit();
        assertNull(launch("defaultplayer", "true", HLS));
        assertEquals(main.getString(R.string.settings_UseMXPlayer_Error), ShadowToast.getTextOfLatestToast());
        // Reading with default true proves the launcher wrote false after failing to find the
        // player.
        assertFalse(prefs.getBoolean("UseMXPlayer", true));

        prefs.edit().putBoolean("UseMXPlayer", true).commit();
        install("com.mxtech.videoplayer.ad");
        Intent mx = launch("mainplayer", "true", HLS);
        // With the package installed, even the "mainplayer" type goes to MX Player's screen,
        // taking the URL as data.
        assertEquals("com.mxtech.videoplayer.ad.ActivityScreen", mx.getComponent().getClassName());
        assertEquals(HLS, mx.getDataString());
        // Range is never passed on; User-Agent comes first
        assertArrayEquals(new String[] {"User-Agent", "UA", "Referer", "https://www.localhost/"}, mx.getStringArrayExtra("headers"));
    }

    @Test
    public void playWithOffersTheVideoViewersElseMainPlayer() {
        MediaItem item = new MediaItem("1", "Sample", "", "", "", "", HLS, "m3u8", "defaultplayer", "true", "direct",
                "", "", "", "", "", "");
        for (boolean viewerInstalled : new boolean[] {true, false}) {
            // When checkActivities is true, a start with no matching activity fails, which stands
            // for no viewer installed and leads to the MainPlayer fallback.
            app.checkActivities(!viewerInstalled);
            main.showItemOptions(item);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // "Play With" is the second entry of the item's options menu.
            assertEquals(main.getString(R.string.open_menu_PlayWith), dialog.getListView().getItemAtPosition(1));
            shadowOf(dialog.getListView()).performItemClick(1);
            Intent started = app.getNextStartedActivity();
            if (viewerInstalled) {
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals("video/*", started.getType());
            } else {
                assertEquals(MainPlayer.class.getName(), started.getComponent().getClassName());
            }
            // A viewer gets the URL as data and MainPlayer gets it as the MediaUrl extra.
            assertEquals(HLS, started.getDataString() != null ? started.getDataString() : started.getStringExtra("MediaUrl"));
        }
    }
}
