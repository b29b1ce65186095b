/*
 * Robolectric tests that open PopupPlayer the way the item list does, through PlayerLauncher2's
 * "popupplayer" option, and then inspect the overlay view held by the WindowManager shadow. The
 * start helper grants the overlay permission, launches the player, advances fake time and runs the
 * started services, and returns the first overlay view, or null when none was added. The tests
 * check that loading finishes and that the window can be dragged and closed. They also check that
 * the notification's tap intent and an empty URL stop the service, that a second start swaps in a
 * new window, and how phone calls pause and resume playback.
 */
package com.velmevel.android.playertype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.hls.proxy.PlayerLauncher2;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.velmevel.android.R;
import com.velmevel.android.Robo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PopupPlayerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the popup as the item list does, and returns the overlay window's view. */
    private View start(String mediaUrl) throws Exception {
        backend.Backend.start();
        // The permission is granted on every start, so when start("") leaves nothing running, the
        // empty URL alone is what stopped the popup.
        ShadowSettings.setCanDrawOverlays(true);
        // The arguments follow the same order in every test here: option, a flag, item number,
        // name, media URL, type, headers and user agent; the popup gets empty headers and user
        // agent.
        PlayerLauncher2.launchPlayer(app, "popupplayer", "true", "1", "Sample HLS", mediaUrl, "m3u8", "", "");
        // Fake time is advanced 600 ms so that tasks the launch posts with a delay run before the
        // started services are run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Robo.runServices();
        // Null means no overlay was added.
        return windows().isEmpty() ? null : windows().get(0);
    }

    private List<View> windows() {
        // getViews lists the views added to the WindowManager and not yet removed, which is how
        // the tests see the overlay appear and vanish.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void overlayPlaysDragsAndClosesWithItsButton() throws Exception {
        View popup = start("https://www.localhost/hls/master.m3u8");
        // The result of idleUntil is asserted, so the test fails if the progress bar never becomes
        // GONE.
        assertTrue(Robo.idleUntil(() -> popup.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        assertTrue(Robo.running(PopupPlayer.class));
        // A small window over the app: wider than high
        assertTrue(popup.getWidth() + "x" + popup.getHeight(), popup.getHeight() > 0 && popup.getHeight() < popup.getWidth());

        View drag = popup.findViewById(R.id.dragButton);
        drag.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        drag.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 230));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        // The finger travels +60 on x and +30 on y between the down and the move event; the window
        // must end at x 65 and y 35, which is 5 px beyond those moves on each axis.
        assertEquals(65, params.x);
        assertEquals(35, params.y);

        popup.findViewById(R.id.closeButton).performClick();
        // No looper idle follows the click, so the service stop and the window removal must both
        // happen inside the click itself.
        assertFalse(Robo.running(PopupPlayer.class));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void notificationActionAndAnEmptyUrlStopIt() throws Exception {
        start("https://www.localhost/hls/master.m3u8");
        // Robo.runServices gives a map keyed by class name; its PopupPlayer entry yields the
        // running instance whose last foreground notification is read.
        PopupPlayer service = (PopupPlayer) Robo.runServices().get(PopupPlayer.class.getName()).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Robo.running(PopupPlayer.class));

        // A second launch, this time with an empty URL, must start no popup and add no window, so
        // start returns null.
        start("");
        assertFalse(Robo.running(PopupPlayer.class));
        assertTrue(windows().isEmpty());
    }

    private SimpleExoPlayer player() throws Exception {
        // Reads the private field named player by reflection, so renaming or retyping that field
        // breaks every test that uses this helper.
        Field field = PopupPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        return (SimpleExoPlayer) field.get(Robo.runServices().get(PopupPlayer.class.getName()).get());
    }

    private void call(String... states) {
        for (String state : states) {
            // Each state is broadcast and the main looper is idled before the next one, so the
            // receiver sees the states one at a time and in order.
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aSecondStartReplacesTheWindowAndACallResumesOnlyWhatItPaused() throws Exception {
        View first = start("https://www.localhost/hls/master.m3u8");
        assertTrue(Robo.idleUntil(() -> first.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        SimpleExoPlayer old = player();
        // This second start carries no extras; afterwards exactly one window must be shown, and it
        // must be a different view from the first.
        app.startService(new Intent(app, PopupPlayer.class));
        Robo.runServices();
        assertEquals(1, windows().size());
        assertNotSame(first, windows().get(0));
        long position = old.getCurrentPosition();
        // One second of fake time passes; if the old player's position has not changed, it no
        // longer plays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(position, old.getCurrentPosition());

        SimpleExoPlayer player = player();
        player.setPlayWhenReady(false);
        // The player was paused before the call, so it must stay paused once the call ends.
        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(player.getPlayWhenReady());
        player.setPlayWhenReady(true);
        // The player was playing before this call, which rings and ends without being answered, so
        // it must play again afterwards.
        call(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_IDLE);
        assertTrue(player.getPlayWhenReady());
    }
}
