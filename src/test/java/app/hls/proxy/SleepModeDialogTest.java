/*
 * Robolectric tests of the sleep timer opened from Main's navigation button. The minutes typed
 * into the dialog and the button pressed decide whether SleepModeService keeps running. When the
 * time is up, SleepMode is started with a clear-task flag and the player services are stopped.
 * sleep reports whether the service runs after the click, and wait advances the main looper and
 * looks for a SleepMode start among the activities started meanwhile.
 */
package app.hls.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.activity.Main;
import com.velmevel.android.activity.SleepMode;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.playertype.PopupPlayer;
import com.velmevel.android.service.SleepModeService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SleepModeDialogTest {
    private Main main;
    private ShadowApplication app;

    @Before
    public void setUp() throws Exception {
        // the list's own toast comes first
        main = Robo.main();
        app = shadowOf(main.getApplication());
    }

    /** Opens the sleep dialog from Main's button, types the minutes and presses Set (or Cancel). */
    private boolean sleep(String minutes, int button) throws Exception {
        main.findViewById(R.id.nav_SleepMode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.closingTime)).setText(minutes);
        dialog.findViewById(button).performClick();
        // Both Set and Cancel close the dialog.
        assertFalse(dialog.isShowing());
        return Robo.running(SleepModeService.class);
    }

    /** Lets the minutes pass; returns the intent that started SleepMode then, if any. */
    private Intent wait(int minutes) throws Exception {
        // Drains earlier activity starts so only those from the waited minutes are examined.
        while (app.getNextStartedActivity() != null) {
            // what came before
        }
        // idleFor moves the looper's clock forward and runs the tasks that fall due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
        // Other activities may start meanwhile; only the SleepMode one is returned.
        for (Intent intent; (intent = app.getNextStartedActivity()) != null; ) {
            if (intent.getComponent().getClassName().equals(SleepMode.class.getName())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void theTimerClosesTheAppAfterItsMinutes() throws Exception {
        assertTrue(sleep("2", R.id.setButton));
        // Set replaces the running timer
        assertTrue(sleep("10", R.id.setButton));
        assertEquals(main.getString(R.string.sleepmode_message_Ok, "10"), ShadowToast.getTextOfLatestToast());
        assertNull(wait(9));

        // Drains earlier service stops so the list below only holds those caused by the timer.
        while (app.getNextStoppedService() != null) {
            // what came before
        }
        // One more minute reaches the full 10, and the timer fires.
        Intent close = wait(1);
        assertTrue((close.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        List<String> stopped = new ArrayList<>();
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.contains(BackgroundPlayer.class.getName()));
        assertTrue(stopped.contains(PopupPlayer.class.getName()));
        assertFalse(Robo.running(SleepModeService.class));
        // SleepMode built from the closing intent finishes as soon as it is created.
        assertTrue(Robolectric.buildActivity(SleepMode.class, close).create().get().isFinishing());
    }

    @Test
    public void cancelOrZeroStopsTheTimer() throws Exception {
        String cancelled = main.getString(R.string.sleepmode_message_Cancel);
        assertTrue(sleep("5", R.id.setButton));
        // Cancel stops the service even though minutes were typed.
        assertFalse(sleep("5", R.id.cancelButton));
        assertEquals(cancelled, ShadowToast.getTextOfLatestToast());
        assertTrue(sleep("5", R.id.setButton));
        // Zero minutes act as Cancel and show the same toast.
        assertFalse(sleep("0", R.id.setButton));
        assertEquals(cancelled, ShadowToast.getTextOfLatestToast());
        // Six minutes pass the 5 set before with no SleepMode start, so both stops left no timer
        // behind.
        assertNull(wait(6));
    }
}
