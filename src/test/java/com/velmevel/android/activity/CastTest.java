/*
 * Exercises the cast flow end to end under Robolectric. Main is opened through Robo with the TVs
 * for discovery listed in the connectsdk.devices property: entries split by ';' and fields by '|'
 * as id, name, service and an optional pairing type. Some tests pick, pair, reconnect and lose
 * TVs, checking CastCommunicationService, the saved lastDeviceID and the cast menu icon. Others
 * cast a list item through the proxy on port 3490, cast a recording through LocalMediaService on
 * 3489, and drive the mini controller. The property and the static connected device are cleared
 * after each test so neither leaks into the next.
 */
package com.velmevel.android.activity;

import static com.velmevel.android.Robo.connect;
import static com.velmevel.android.Robo.idle;
import static com.velmevel.android.Robo.playState;
import static com.velmevel.android.Robo.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.hls.proxy.CastLauncher;
import app.hls.proxy.MediaUtils;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.service.CastService;
import com.connectsdk.service.capability.MediaControl;
import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.LocalMediaService;
import com.velmevel.android.service.ProxyService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CastTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Main main;

    @After
    public void tearDown() {
        System.clearProperty("connectsdk.devices");
        CastCommunicationService.connectedDevice = null;
    }

    /**
     * The app's "DB" preferences, which hold the last device, the proxy switch and the cast
     * player's saved state.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0);
    }

    static String dialogTitle() {
        // Title of the latest dialog, read from the appcompat title view; a dialog must have been
        // shown.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private void open(String devices) throws Exception {
        // Set before Main opens so discovery already sees these TVs.
        System.setProperty("connectsdk.devices", devices);
        main = Robo.main();
        // idleFor moves the main looper's clock three seconds forward, which runs delayed
        // discovery and reconnect work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private int castIcon() {
        // The drawable resource the cast item's icon was made from. The tests below expect red
        // with no TV found, white with TVs found, and connected_white while connected.
        return shadowOf(shadowOf(main).getOptionsMenu().findItem(R.id.action_Cast).getIcon()).getCreatedFromResId();
    }

    @Test
    public void findsPicksConnectsAndDisconnectsATv() throws Exception {
        // An empty list means no TV is found, so tapping the cast item shows the discovery error.
        open("");
        assertEquals(R.drawable.ic_cast_red_24dp, castIcon());
        shadowOf(main).clickMenuItem(R.id.action_Cast);
        assertEquals(main.getString(R.string.discovery_error_Title), dialogTitle());
        // A TV appears later, and three more seconds of discovery turn the icon white without
        // reopening Main.
        System.setProperty("connectsdk.devices", "tv1|Living Room|Chromecast");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.drawable.ic_cast_white_24dp, castIcon());

        shadowOf(main).clickMenuItem(R.id.action_Cast);
        // Item 0 is the only TV in the picker list.
        shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(0);
        idle();
        ConnectableDevice tv = CastCommunicationService.connectedDevice;
        assertTrue(tv.isConnected());
        assertEquals(main.getString(R.string.applicationID_Chromecast), CastService.getApplicationID());
        // The picked TV's id is saved so it can be reconnected on the next start.
        assertEquals("tv1", prefs().getString("lastDeviceID", ""));
        assertTrue(Robo.running(CastCommunicationService.class));
        assertEquals(R.drawable.ic_cast_connected_white_24dp, castIcon());

        // A second tap while connected disconnects. running() sees the service stop at once, but
        // the device's disconnect shows only after idle.
        shadowOf(main).clickMenuItem(R.id.action_Cast);
        assertFalse(Robo.running(CastCommunicationService.class));
        idle();
        assertFalse(tv.isConnected());
        assertNull(CastCommunicationService.connectedDevice);
        // The default "x" proves the key was written as empty rather than removed.
        assertEquals("", prefs().getString("lastDeviceID", "x"));
        assertEquals(R.drawable.ic_cast_white_24dp, castIcon());
    }

    @Test
    public void reconnectsTheLastTvWithItsCodeAndStopsWhenItDrops() throws Exception {
        // tv2 was the last TV, so opening reconnects to it without the picker, and its PIN_CODE
        // pairing asks for a code.
        prefs().edit().putString("lastDeviceID", "tv2").commit();
        open("tv1|Hall|DLNA;tv2|Bedroom TV|webOS TV|PIN_CODE");
        AlertDialog codeDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) codeDialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("1234");
        codeDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Bedroom TV", CastCommunicationService.connectedDevice.getFriendlyName());
        assertTrue(Robo.running(CastCommunicationService.class));

        // A drop from the TV's side alone must clear the static device and stop the service.
        CastCommunicationService.connectedDevice.disconnect();
        idle();
        assertNull(CastCommunicationService.connectedDevice);
        assertFalse(Robo.running(CastCommunicationService.class));
    }

    @Test
    public void stopsWhenDiscoveryNoLongerFindsTheConnectedTv() throws Exception {
        prefs().edit().putString("lastDeviceID", "tv1").commit();
        open("tv1|Living Room|Chromecast");
        ConnectableDevice tv = CastCommunicationService.connectedDevice;
        assertTrue(Robo.running(CastCommunicationService.class));

        System.clearProperty("connectsdk.devices");
        // Restarting discovery with no TVs listed loses the connected one.
        DiscoveryManager.getInstance().start();
        idle();
        assertFalse(Robo.running(CastCommunicationService.class));
        assertFalse(tv.isConnected());
        assertNull(CastCommunicationService.connectedDevice);
        assertEquals(R.drawable.ic_cast_red_24dp, castIcon());
    }

    @Test
    public void asksToConfirmAPickedTvOnTheTvThenConnects() throws Exception {
        // No lastDeviceID is set, so the picker is used. FIRST_SCREEN pairing shows a "Pairing
        // with TV" dialog, which is dismissed once the TV connects.
        open("tv3|Den TV|DLNA|FIRST_SCREEN");
        shadowOf(main).clickMenuItem(R.id.action_Cast);
        shadowOf((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).performItemClick(0);
        idle();
        assertEquals("Pairing with TV", dialogTitle());
        // The pairing dialog is still the latest one, but it is no longer showing after the
        // connection.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("tv3", prefs().getString("lastDeviceID", ""));
        assertTrue(Robo.running(CastCommunicationService.class));
    }

    @Test
    public void castsATappedItemThroughTheProxy() throws Exception {
        // UseProxy sends the cast through ProxyService instead of the original URL.
        prefs().edit().putString("lastDeviceID", "tv1").putBoolean("UseProxy", true).commit();
        open("tv1|Living Room|Chromecast");
        // Tells the MediaList receiver that item 0 of the list was clicked.
        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.MediaList").putExtra("onItem", "Clicked").putExtra("position", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Robo.idleUntil(() -> playing() != null));
        assertEquals("Sample HLS", playing().getTitle());
        // The TV gets the proxy's URL, on the local IP and port 3490 with the original path, while
        // ProxyService is handed the original https URL below.
        assertEquals("http://" + MediaUtils.getLocalIpAddress() + ":3490/hls/master.m3u8", playing().getUrl());
        assertEquals(MediaControl.PlayStateStatus.Playing, playState());
        assertEquals("m3u8", prefs().getString("CastPlayer_MediaType", ""));
        Intent proxy = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            // If ProxyService was started more than once, the last start is kept. If it never was,
            // proxy stays null and the check below throws.
            if (i.getComponent().getClassName().equals(ProxyService.class.getName())) proxy = i;
        }
        assertEquals("https://www.localhost/hls/master.m3u8", proxy.getStringExtra("MediaUrl"));
    }

    @Test
    public void castsARecordWithItsThumbnailAndSubtitles() throws Exception {
        File dir = new File(app.getFilesDir(), "Records/r1");
        dir.mkdirs();
        // A minimal playlist, which the info.txt JSON below points at by absolute path.
        Files.writeString(new File(dir, "playlist.m3u8").toPath(), "#EXTM3U\n#EXTINF:2,\nseg0.ts\n");
        Files.writeString(new File(dir, "en.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n");
        Files.writeString(new File(dir, "info.txt").toPath(), "{\"RecordNo\":\"1\",\"RecordName\":\"Evening news\","
                + "\"Description\":\"\",\"RecordDate\":\"\",\"PlaylistFile\":\"" + dir + "/playlist.m3u8\"}");
        // The TV is set directly, without Main or a saved lastDeviceID.
        connect(new CastService());
        // Clicking the record opens a dialog, and the option at position 2 of that dialog starts
        // the cast.
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        ((ListView) downloads.findViewById(R.id.recordList)).performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertTrue(Robo.idleUntil(() -> playing() != null));

        // Recordings are served on port 3489 of the local IP, at their absolute folder path.
        String local = "http://" + MediaUtils.getLocalIpAddress() + ":3489" + dir;
        assertEquals("Evening news", playing().getTitle());
        assertEquals(local + "/playlist.m3u8", playing().getUrl());
        assertEquals(local + "/thumb.jpg", playing().getImages().get(0).getUrl());
        // The saved subtitle list keeps the file path, not an HTTP URL.
        assertEquals(dir + "/en.srt", new JSONArray(prefs().getString("CastPlayer_SubtitleFiles", "")).getJSONObject(0).getString("SubtitleUrl"));
        assertTrue(Robo.running(LocalMediaService.class));
        // The server thread may not be listening yet, so the request is retried until the playlist
        // comes back.
        assertTrue(Robo.idleUntil(() -> {
            try (InputStream served = new URL("http://localhost:3489" + dir + "/playlist.m3u8").openStream()) {
                return new String(served.readAllBytes()).startsWith("#EXTM3U");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void miniControllerShowsPausesAndOpensTheController() throws Exception {
        prefs().edit().putString("lastDeviceID", "tv1").commit();
        open("tv1|Living Room|Chromecast");
        // Casts through CastLauncher directly, without the item list.
        CastLauncher.castMedia(main, "Morning show", "", "", "https://www.localhost/media/sample.mp3", null, null, null, null, false, 0);
        View bar = main.getSupportFragmentManager().findFragmentById(R.id.castControllerFragment).getView();
        TextView name = bar.findViewById(R.id.MediaName);
        // Waits, because the bar fills in its name only once the cast is under way.
        assertTrue(Robo.idleUntil(() -> name.getText().toString().equals("Morning show")));
        ImageButton button = bar.findViewById(R.id.playButton);
        // The pause icon is shown while the TV plays, and clicking it must pause the TV.
        assertEquals(R.drawable.ic_pause_white_36dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        idle();
        assertEquals(MediaControl.PlayStateStatus.Paused, playState());

        bar.performClick();
        // Clicking the bar itself opens PlaybackController.
        assertEquals(PlaybackController.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The showDialog broadcast must make Main show its checkbox dialog.
        main.sendBroadcast(new Intent(main.getPackageName() + ".receiver.showDialog"));
        idle();
        assertEquals(main.getString(R.string.dialogcheckbox_Main_Title), dialogTitle());
    }
}
