/*
 * Robolectric tests drive PlaybackController against a simulated TV from the connectsdk services
 * and check what the screen shows and what reaches the device. Each test first calls open(), which
 * starts the test backend, connects a device and casts a URL, then acts through views and menu
 * items. The helpers click(), drag() and pick() idle the main looper after acting, so the
 * assertions see settled state. position() and playing() read the device back. The static
 * CastCommunicationService.connectedDevice is shared across tests and is reset in tearDown().
 */
package com.velmevel.android.activity;

import static com.velmevel.android.Robo.connect;
import static com.velmevel.android.Robo.idle;
import static com.velmevel.android.Robo.playState;
import static com.velmevel.android.Robo.playing;
import static com.velmevel.android.activity.CastTest.dialogTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.hls.proxy.CastLauncher;
import app.hls.proxy.MediaUtils;

import backend.Backend;

import com.connectsdk.service.CastService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.LocalMediaService;
import com.velmevel.android.service.TranscodeService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaybackControllerTest {
    /**
     * Plain media URL used where a test needs a cast that is neither transcoded nor an HLS
     * playlist.
     */
    private static final String MP3 = "https://www.localhost/media/sample.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    private PlaybackController controller;

    @After
    public void tearDown() {
        // Both the system property and the static connected device outlive a test, so leaving them
        // set would leak a duration or a device into the next test.
        System.clearProperty("connectsdk.duration");
        CastCommunicationService.connectedDevice = null;
    }

    /** Opens the controller for a TV of that service that is told to play url. */
    private void open(DeviceService service, String url) throws Exception {
        // The order matters: backend, then device, then activity, then cast. The wait ends only
        // once the activity title shows the cast title, so callers start from a screen that
        // already shows the media. A second call replaces the controller field.
        Backend.start();
        connect(service);
        controller = Robolectric.buildActivity(PlaybackController.class).setup().get();
        CastLauncher.castMedia(controller, "Morning show", "", "https://www.localhost/missing.jpg", url, null, null, null, null, false, 0);
        assertTrue(Robo.idleUntil(() -> "Morning show".equals(String.valueOf(controller.getTitle()))));
    }

    private String text(int id) {
        return ((TextView) controller.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        controller.findViewById(id).performClick();
        idle();
    }

    /** Drags the seek bar to seconds and lets go. */
    private void drag(int seconds) {
        SeekBar bar = controller.findViewById(R.id.positionBar);
        bar.setProgress(seconds);
        // Setting progress alone does not seek. The controller acts when the drag ends, so the
        // stop-tracking callback is fired by hand, with the bar already at the target second.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        idle();
    }

    private static long position() {
        // The position callback writes into a one-slot array, because a lambda or anonymous class
        // cannot assign a local. idle() lets an asynchronous reply arrive before the read. The
        // device reports milliseconds, so 30000 becomes 30. If onError fires, the result stays 0.
        long[] position = new long[1];
        CastCommunicationService.connectedDevice.getCapability(MediaControl.class).getPosition(new MediaControl.PositionListener() {
            public void onSuccess(Long object) {
                position[0] = object;
            }

            public void onError(ServiceCommandError error) {
            }
        });
        idle();
        return position[0] / 1000;
    }

    private void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> list = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            list.add(info);
        }
        // Replaces the whole list of running services on each call, so the controller sees exactly
        // the given services as running.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(list);
    }

    private void pick(String name) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Clicks every item whose text matches, using the position as the id. If no item
            // matches, nothing happens and the later assertions fail instead.
            if (list.getItemAtPosition(i).toString().equals(name)) list.performItemClick(null, i, i);
        }
    }

    @Test
    public void showsAndControlsWhatTheTvPlays() throws Exception {
        // A simulated duration of 600000 ms, which the screen should show as 10:00.
        System.setProperty("connectsdk.duration", "600000");
        // The cover request count is taken before casting, so only a rise proves that this cast
        // fetched the cover.
        int covers = Backend.requests("cover.png").size();
        open(new CastService(), MP3);
        assertTrue(Robo.idleUntil(() -> text(R.id.mediaDuration).equals("10:00") && Backend.requests("cover.png").size() > covers));
        assertEquals("00:00", text(R.id.mediaPosition));

        click(R.id.playButton);
        assertEquals(MediaControl.PlayStateStatus.Paused, playState());
        click(R.id.forwardButton);
        // Forward moves 30 seconds from 0. Replay then brings the position back to 0, and a drag
        // to 120 lands on 120, as read back from the device.
        assertEquals(30, position());
        assertTrue(Robo.idleUntil(() -> text(R.id.mediaPosition).equals("00:30")));
        click(R.id.replayButton);
        assertEquals(0, position());
        drag(120);
        assertEquals(120, position());

        shadowOf(controller).clickMenuItem(R.id.action_headset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the headset dialog hands the same URL to BackgroundPlayer as a started
        // service, with the HeadSet extra as the string "true".
        Intent headset = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayer.class.getName(), headset.getComponent().getClassName());
        assertEquals(MP3, headset.getStringExtra("MediaUrl"));
        assertEquals("true", headset.getStringExtra("HeadSet"));

        assertTrue(shadowOf(controller).getOptionsMenu().findItem(R.id.action_stop).isVisible());
        shadowOf(controller).clickMenuItem(R.id.action_stop);
        idle();
        assertNull(playing());
        assertTrue(controller.isFinishing());
        List<String> stopped = new ArrayList<>();
        // Drains the queue of stopped services until it returns null. The check uses containsAll,
        // so extra stopped services do not fail it.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getShortClassName());
        assertTrue(stopped.containsAll(List.of(".service.LocalMediaService", ".service.ProxyService")));
        shadowOf(controller).clickMenuItem(R.id.action_batteryOptimizations);
        assertEquals(BatteryOptimization.class.getName(), shadowOf(controller).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void castsAChosenSubtitleInTheDevicesFormat() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File track = new File(app.getFilesDir(), "en.srt");
        Files.writeString(track.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHello\n\n");
        File local = new File(Environment.getExternalStorageDirectory(), "film.srt");
        Files.writeString(local.toPath(), "1\n00:00:03,000 --> 00:00:04,000\nBye\n\n");
        // LocalMediaService is marked as running before open, so the controller sees it when the
        // subtitle is chosen.
        running(LocalMediaService.class);
        open(new CastService(), "/records/r1/playlist.m3u8");
        // The record's subtitle list, as Downloads stores it after casting
        app.getSharedPreferences("DB", 0).edit().putString("CastPlayer_SubtitleFiles", "[{\"SubtitleName\":\"en.srt\",\"SubtitleUrl\":\""
                + track + "\",\"Headers\":\"\",\"UserAgent\":\"\"}]").commit();
        shadowOf(controller).clickMenuItem(R.id.action_subtitle);
        pick("en.srt");
        String base = "http://" + MediaUtils.getLocalIpAddress() + ":3489" + app.getCacheDir();
        // The subtitle is set asynchronously, so the test waits for it. CastService gets a .vtt
        // file served from the cache directory, and the converted file still holds the cue text.
        assertTrue(Robo.idleUntil(() -> playing().getSubtitleInfo() != null));
        assertEquals(base + "/subtitle.vtt", playing().getSubtitleInfo().getUrl());
        assertTrue(new String(Files.readAllBytes(new File(app.getCacheDir(), "subtitle.vtt").toPath())).contains("Hello"));

        // Roku takes srt; a local file is picked from storage.
        open(new RokuService(), "/records/r1/playlist.m3u8");
        shadowOf(controller).clickMenuItem(R.id.action_subtitle);
        pick(controller.getString(R.string.controller_subtitle_menu_Local));
        pick("film.srt");
        assertTrue(Robo.idleUntil(() -> playing().getSubtitleInfo() != null));
        assertEquals(base + "/subtitle.srt", playing().getSubtitleInfo().getUrl());

        shadowOf(controller).clickMenuItem(R.id.action_subtitle);
        pick(controller.getString(R.string.controller_subtitle_menu_Remove));
        idle();
        // Remove clears the subtitle that the previous steps set on the RokuService device.
        assertNull(playing().getSubtitleInfo());
    }

    @Test
    public void seeksATranscodedStreamByRelaunchingIt() throws Exception {
        running(TranscodeService.class);
        // A transcode duration of 900 seconds, which should show as 15:00.
        TranscodeService.duration = 900;
        open(new DLNAService(), "https://www.localhost/hls/master.m3u8");
        String stream = "http://" + MediaUtils.getLocalIpAddress() + ":3491/stream.mpeg?startPosition=";
        // The device plays the local transcode stream from startPosition 0, and the stop menu item
        // is hidden for it.
        assertEquals(stream + "0", playing().getUrl());
        assertFalse(shadowOf(controller).getOptionsMenu().findItem(R.id.action_stop).isVisible());
        assertTrue(Robo.idleUntil(() -> text(R.id.mediaDuration).equals("15:00")));
        drag(300);
        // Seeking relaunches the stream with the dragged second in its URL and records the same
        // value on TranscodeService. The comparison uses a delta of 0, so the value must be exact.
        assertEquals(stream + "300", playing().getUrl());
        assertEquals(300, TranscodeService.startPosition, 0);
    }

    @Test
    public void liveChromecastStreamSeeksToItsEnd() throws Exception {
        open(new CastService(), "https://www.localhost/hls/master.m3u8");
        View live = controller.findViewById(R.id.liveButton);
        // An HLS URL on CastService is treated as live: the live button appears, a dialog titled
        // with the app name shows, and the duration field shows the live label.
        assertTrue(Robo.idleUntil(() -> live.getVisibility() == View.VISIBLE));
        assertEquals(controller.getString(R.string.app_name), dialogTitle());
        assertEquals(controller.getString(R.string.media_Live), text(R.id.mediaDuration));
        click(R.id.liveButton);
        // The live button seeks the device to the position shown, read back in seconds.
        assertEquals(604800, position());
    }
}
