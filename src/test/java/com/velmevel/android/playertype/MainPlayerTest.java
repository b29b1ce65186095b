/*
 * Exercises the main player activity starting from a ready Main screen. Before each test a
 * registered Main is built and the test waits until its media list holds seven items and its
 * socket is connected; after each test Main is torn down. Streams are opened as the app's list
 * does, through PlayerLauncher2, and MainPlayer is built from the intent Main started. Results
 * come from the backend's recorded report posts and socket events, from the player's views and
 * toasts, and from Robolectric shadows for audio, services and the process. Those backend lists
 * grow over a run, so each test notes their sizes first and only reads entries after them.
 */
package com.velmevel.android.playertype;

import static android.media.AudioManager.STREAM_MUSIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.hls.proxy.AppSession;
import app.hls.proxy.PlayerLauncher2;
import app.media.list.MediaItem;

import backend.Backend;

import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.activity.Main;
import com.velmevel.android.service.FileDownloadService;
import com.velmevel.android.service.HLSRecordService;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainPlayerTest {
    /**
     * Set anew in mainReady before every test and released in closeMain after it.
     */
    private Application app;
    private ActivityController<Main> mainController;
    private Main main;

    /** Registered, with Main's list loaded and its socket connected, as a user reaches the player. */
    @Before
    public void mainReady() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Main starts with the intent Robo.registered returns, so it opens as a registered user.
        mainController = Robolectric.buildActivity(Main.class, Robo.registered()).setup();
        main = mainController.get();
        // Main.mediaItems and Main.socket are static; open(index) relies on the list having loaded
        // here.
        assertTrue(Robo.idleUntil(() -> Main.mediaItems.size() == 7));
        assertTrue(Robo.idleUntil(() -> Main.socket != null && Main.socket.connected()));
    }

    @After
    public void closeMain() {
        // Pausing, stopping and destroying in that order releases Main so the next test's Main
        // starts fresh.
        mainController.pause().stop().destroy();
    }

    /** Opens a stream the way the channel list does, through PlayerLauncher2. */
    private ActivityController<MainPlayer> open(String mediaNo, String mediaUrl, String mediaType) {
        PlayerLauncher2.launchPlayer(main, "mainplayer", "true", mediaNo, "Name " + mediaNo, mediaUrl, mediaType, "", "");
        // Robolectric records the activity Main starts instead of running it, so MainPlayer is
        // built here from that recorded intent.
        return Robolectric.buildActivity(MainPlayer.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private ActivityController<MainPlayer> open(int index) {
        // The tests rely on index 0 being MediaNo 1 and index 1 being the mp3 channel.
        MediaItem item = Main.mediaItems.get(index);
        return open(item.getMediaNo(), item.getMediaUrl(), item.getMediaType());
    }

    /** Waits until the player reached STATE_READY while playing: the spinner is hidden. */
    private static boolean playing(MainPlayer player) {
        // Returns false if the spinner is still visible when Robo.idleUntil stops waiting, so
        // callers can assert on it.
        return Robo.idleUntil(() -> player.findViewById(R.id.progressBar).getVisibility() == View.GONE);
    }

    /** MediaNo, Status and UserID of the next report after the first `before` ones. */
    private static String report(int before) {
        List<Map<String, String>> reports = Backend.posts("report.php");
        // The wait's result is ignored; if no report arrives, get throws IndexOutOfBoundsException
        // and the test fails there.
        Robo.idleUntil(() -> reports.size() > before);
        Map<String, String> report = reports.get(before);
        // Joined with spaces, for example "1 ok " followed by the user id.
        return report.get("MediaNo") + " " + report.get("Status") + " " + report.get("UserID");
    }

    /** The first socket "event" after the first `from` ones that has this action and media number. */
    private static String event(int from, String action, String mediaNo) {
        List<String> events = Backend.events("event");
        // One-element array so the lambda can hand back the match; it stays null if none arrives
        // in time.
        String[] found = new String[1];
        // Matching is by substring on the event's JSON text, so action and media number must match
        // as quoted strings.
        Robo.idleUntil(() -> events.stream().skip(from).filter(e -> e.contains("\"Action\":\"" + action + "\"")
                && e.contains("\"MediaNo\":\"" + mediaNo + "\"")).findFirst().map(e -> found[0] = e).isPresent());
        return found[0];
    }

    private static File localFile() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "local.mp4");
        // 1024 zero bytes give the player a local path to open.
        Files.write(file.toPath(), new byte[1024]);
        return file;
    }

    @Test
    public void playsTheStreamReportsItAndTellsTheSocket() throws Exception {
        // Sizes taken before opening, so report and event only see what this test causes.
        int reports = Backend.posts("report.php").size();
        int events = Backend.events("event").size();
        ActivityController<MainPlayer> controller = open(0);
        assertTrue(playing(controller.get()));
        assertEquals("1 ok " + AppSession.getUserId(app), report(reports));
        assertTrue(event(events, "started", "1") != null && event(events, "playing", "1") != null);
        controller.pause().stop().destroy();
        // Destroying the player sends a stopped event that carries the watch time.
        assertTrue(event(events, "stopped", "1").contains("\"WatchTime\""));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void topMenuLabelsReadOnOneLine() {
        MainPlayer player = open(0).get();
        ArrayList<View> labels = new ArrayList<>();
        for (int label : new int[] {R.string.player_button_Popup, R.string.player_button_Mute, R.string.player_button_Screen,
                R.string.player_button_Controls, R.string.player_button_Exit}) {
            player.findViewById(R.id.topmenuLayout).findViewsWithText(labels, player.getString(label), View.FIND_VIEWS_WITH_TEXT);
        }
        // Each of the five labels must be found once in the top menu.
        assertEquals(5, labels.size());
        for (View label : labels) {
            assertEquals(((TextView) label).getText().toString(), 1, ((TextView) label).getLineCount());
        }
    }

    @Test
    public void localFilesPlayAndAMissingStreamFailsAfterTwoRetries() throws Exception {
        int reports = Backend.posts("report.php").size();
        // A null media type still plays the local file, and MediaNo 90 gives it a report of its
        // own.
        assertTrue(playing(open("90", localFile().getPath(), null).get()));
        assertTrue(report(reports).startsWith("90 ok"));

        int events = Backend.events("event").size();
        open("91", "https://www.localhost/hls/missing.m3u8", "m3u8");
        // The missing playlist yields the report after the local file's, plus the error toast and
        // a failed event.
        assertTrue(report(reports + 1).startsWith("91 fail"));
        assertEquals(app.getString(R.string.player_Error), ShadowToast.getTextOfLatestToast());
        assertTrue(event(events, "failed", "91") != null);
    }

    @Test
    public void nextButtonPlaysTheNextChannel() throws Exception {
        int reports = Backend.posts("report.php").size();
        MainPlayer player = open(0).get();
        assertTrue(report(reports).startsWith("1 ok"));
        ((ViewGroup) player.findViewById(R.id.ControlButton).getParent()).getChildAt(2).performClick();
        // Advances the looper 1600 ms before the second channel's report is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(report(reports + 1).startsWith("2 ok"));
    }


    @Test
    public void recordStartsTheRightServiceAndPlaysTheRecording() throws Exception {
        // Storage permission is granted first so the record menu has it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainPlayer hls = open(0).get();
        assertTrue(playing(hls));
        hls.findViewById(R.id.menuRecordMode).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent record = shadowOf(app).getNextStartedService();
        assertEquals(HLSRecordService.class.getName(), record.getComponent().getClassName());
        Bundle result = new Bundle();
        result.putString("PlaylistFile", localFile().getPath());
        ((ResultReceiver) record.getParcelableExtra("RecordReceiver")).send(100, result);
        assertTrue(playing(hls));

        // The mp3 channel at index 1 records through the file download service instead of the HLS
        // record service.
        MainPlayer mp3 = open(1).get();
        assertTrue(playing(mp3));
        mp3.findViewById(R.id.menuRecordMode).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloadService.class.getName(), download.getComponent().getClassName());
    }

    @Test
    public void favouriteToggleIsSavedAndPopupTakesOver() throws Exception {
        MainPlayer player = open(0).get();
        player.findViewById(R.id.menuFavorite).performClick();
        // Favorites are kept as a JSON array of media numbers in the DB preferences; a second
        // click removes the entry again.
        assertEquals("[\"1\"]", app.getSharedPreferences("DB", 0).getString("Favorites", ""));
        player.findViewById(R.id.menuFavorite).performClick();
        assertEquals("[]", app.getSharedPreferences("DB", 0).getString("Favorites", ""));

        // With overlays allowed, menuPopup hands the stream to PopupPlayer, saving its URL and
        // finishing the player.
        ShadowSettings.setCanDrawOverlays(true);
        player.menuPopup(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(PopupPlayer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Main.mediaItems.get(0).getMediaUrl(), app.getSharedPreferences("DB", 0).getString("PopupPlayer_MediaUrl", ""));
        assertTrue(player.isFinishing());
    }

    @Test
    public void aPhoneCallPausesAndItsEndResumes() throws Exception {
        MainPlayer player = open(0).get();
        assertTrue(playing(player));
        ImageButton control = player.findViewById(R.id.ControlButton);
        // A ringing phone state pauses playback and shows the paused toast.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.player_Paused), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.control_play_48dp, shadowOf(control.getDrawable()).getCreatedFromResId());
        // The idle state after a call that paused playback resumes it.
        app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.control_pause_48dp, shadowOf(control.getDrawable()).getCreatedFromResId());
        // a call does not resume what the user paused
        player.ControlButton(null);
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(R.drawable.control_play_48dp, shadowOf(control.getDrawable()).getCreatedFromResId());
    }

    /**
     * Passes a null KeyEvent, so onKeyDown must act on the key code alone.
     */
    private static void keys(MainPlayer player, int... codes) {
        for (int code : codes) {
            player.onKeyDown(code, null);
        }
    }

    private static void drag(MainPlayer player, float x, float y, float toY) {
        // Both events share the down time; the move at t + 50 ms is read as a vertical drag from y
        // to toY.
        long t = SystemClock.uptimeMillis();
        player.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        player.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toY, 0));
    }

    @Test
    public void keysButtonsAndDragsWorkTheControls() {
        int reports = Backend.posts("report.php").size();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Starting at volume 3 gives the asserted values a known base.
        audio.setStreamVolume(STREAM_MUSIC, 3, 0);
        MainPlayer player = open(0).get();
        assertTrue(playing(player));
        keys(player, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MUTE);
        // Volume up takes 3 to 4 before the mute key sets 0; menuMute then restores 4.
        assertEquals(0, audio.getStreamVolume(STREAM_MUSIC));
        player.menuMute(null);
        assertEquals(4, audio.getStreamVolume(STREAM_MUSIC));
        // 320x470 px screen: left third is brightness, right third volume.
        drag(player, 1, 200, 300);
        // A 100 px downward drag on the left third sets brightness to 0.9.
        assertEquals(0.9f, player.getWindow().getAttributes().screenBrightness, 0.001f);
        drag(player, 300, 300, 200);
        // A 100 px upward drag on the right third raises volume from 4 to 5.
        assertEquals(5, audio.getStreamVolume(STREAM_MUSIC));
        // The stand-in keeps no resize mode: the toast tells it.
        keys(player, 1001);
        player.menuScreenMode(null);
        assertEquals(app.getString(R.string.screenmode_Zoom), ShadowToast.getTextOfLatestToast());

        ImageButton control = player.findViewById(R.id.ControlButton);
        control.performClick();
        // The click pauses playback; the two keys below end with it running again.
        assertEquals(R.drawable.control_play_48dp, shadowOf(control.getDrawable()).getCreatedFromResId());
        keys(player, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_MENU);
        assertEquals(R.drawable.control_pause_48dp, shadowOf(control.getDrawable()).getCreatedFromResId());
        player.menuControlBar(null);
        // INVISIBLE hides the left panel while keeping its space in the layout.
        assertEquals(View.INVISIBLE, player.findViewById(R.id.leftLayout).getVisibility());
        player.menuSleepMode(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        player.findViewById(R.id.CategoryButton).performClick();
        ListView categories = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the Audio category by its label; the filtered list must then hold one channel.
        for (int i = 0; i < categories.getCount(); i++) {
            if ("Audio".equals(categories.getItemAtPosition(i))) {
                categories.performItemClick(null, i, i);
            }
        }
        assertTrue(Robo.idleUntil(() -> ((ListView) player.findViewById(R.id.MediaList)).getCount() == 1));
        // Key 0 plays the list's only entry, which must report as MediaNo 2 after the 1600 ms
        // wait.
        keys(player, KeyEvent.KEYCODE_0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        assertTrue(report(reports + 1).startsWith("2 ok"));

        player.menuExit(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        keys(player, KeyEvent.KEYCODE_POWER);
        // The exit press 2100 ms earlier and the power key leave the process alive; the next exit
        // press kills it.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        player.menuExit(null);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
