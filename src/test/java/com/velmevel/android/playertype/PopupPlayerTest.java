package com.velmevel.android.playertype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import app.hls.proxy.PlayerLauncher2;

import com.velmevel.android.R;
import com.velmevel.android.Robo;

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
        ShadowSettings.setCanDrawOverlays(true);
        PlayerLauncher2.launchPlayer(app, "popupplayer", "true", "1", "Sample HLS", mediaUrl, "m3u8", "", "");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Robo.runServices();
        return windows().isEmpty() ? null : windows().get(0);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews();
    }

    private static MotionEvent touch(int action, float x, float y) {
        return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
    }

    @Test
    public void overlayPlaysDragsAndClosesWithItsButton() throws Exception {
        View popup = start("https://www.localhost/hls/master.m3u8");
        assertTrue(Robo.idleUntil(() -> popup.findViewById(R.id.progressBar).getVisibility() == View.GONE));
        assertTrue(Robo.running(PopupPlayer.class));
        // A small window over the app: wider than high
        assertTrue(popup.getWidth() + "x" + popup.getHeight(), popup.getHeight() > 0 && popup.getHeight() < popup.getWidth());

        View drag = popup.findViewById(R.id.dragButton);
        drag.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
        drag.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 160, 230));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) popup.getLayoutParams();
        assertEquals(65, params.x);
        assertEquals(35, params.y);

        popup.findViewById(R.id.closeButton).performClick();
        assertFalse(Robo.running(PopupPlayer.class));
        assertTrue(windows().isEmpty());
    }

    @Test
    public void notificationActionAndAnEmptyUrlStopIt() throws Exception {
        start("https://www.localhost/hls/master.m3u8");
        PopupPlayer service = (PopupPlayer) Robo.runServices().get(PopupPlayer.class.getName()).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Robo.running(PopupPlayer.class));

        start("");
        assertFalse(Robo.running(PopupPlayer.class));
        assertTrue(windows().isEmpty());
    }
}
