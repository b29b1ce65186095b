/*
 * Robolectric tests of how Main opens list items by their open type. A click ends in a started
 * player activity or service, a toast, or an AlertDialog, and the open helper waits for whichever
 * comes first. The first test walks every entry of Main.mediaItems against a table indexed by
 * media number. The second builds items around a test page and checks link choice by index or by
 * dialog, plus the toast each failure shows.
 */
package app.hls.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.media.list.MediaItem;

import backend.Backend;

import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.activity.Main;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.playertype.MainPlayer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MediaOpenerTest {
    private Main main;

    /**
     * Clicks the item as the list does; returns the player activity or service intent it led to,
     * or null when it ended in a toast or a dialog.
     */
    private Intent open(MediaItem item) {
        // Idling first lets work left from setup or the previous click finish before the queues
        // are drained.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Each getNext call removes one intent, so the empty loop drains the queues and only this
        // click's intents remain.
        while (shadowOf(main).getNextStartedActivity() != null || app.getNextStartedService() != null) {
            // what came before this click
        }
        // Baselines so that only a new toast or a new dialog counts as this click's outcome.
        int toasts = ShadowToast.shownToastCount();
        Dialog dialog = ShadowDialog.getLatestDialog();
        main.onMediaClicked(item);
        Intent[] next = new Intent[1];
        // Polls while advancing the main looper 600 ms per round, since opening can involve
        // network work that posts back later.
        Robo.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return (next[0] = shadowOf(main).getNextStartedActivity()) != null
                    || (next[0] = app.getNextStartedService()) != null || ShadowToast.shownToastCount() > toasts
                    || ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog() instanceof AlertDialog;
        });
        // Stays null when the click ended in a toast or a dialog.
        return next[0];
    }

    @Test
    public void eachOpenTypeLaunchesThePlayerWithTheResolvedUrl() throws Exception {
        main = Robo.main();
        String hls = "https://www.localhost/hls/";
        String[][] expected = {
                {MainPlayer.class.getName(), hls + "master.m3u8"},
                {BackgroundPlayer.class.getName(), "https://www.localhost/media/sample.mp3"},
                {MainPlayer.class.getName(), hls + "index.m3u8"},
                {MainPlayer.class.getName(), hls + "master.m3u8"},
                {MainPlayer.class.getName(), hls + "index.m3u8"},
                {MainPlayer.class.getName(), hls + "master.m3u8"},
                {MainPlayer.class.getName(), hls + "master.m3u8"}};
        for (MediaItem item : Main.mediaItems) {
            Intent started = open(item);
            // Media numbers start at 1; for example item "3" reads row 2, which expects index.m3u8
            // in MainPlayer.
            int i = Integer.parseInt(item.getMediaNo()) - 1;
            assertEquals(expected[i][0], started.getComponent().getClassName());
            assertEquals(expected[i][1], started.getStringExtra("MediaUrl"));
            assertEquals(item.getMediaName(), started.getStringExtra("MediaName"));
            // Items that resolve to an HLS address report "m3u8" as their type; the others keep
            // their own.
            assertEquals(expected[i][1].contains("/hls/") ? "m3u8" : item.getMediaType(), started.getStringExtra("MediaType"));
        }
        // The callback item sent its page to StaticText and got item 1 back
        assertTrue(Backend.posts("item").get(Backend.posts("item").size() - 1).get("source").contains("data-file="));
    }

    private static MediaItem item(String openType, String url, String patternText, String linkIndex) {
        // Only the number "9", the URL, the open type, the pattern text and the link index vary;
        // "defaultplayer" and "true" fill the player type and control.
        return new MediaItem("9", "Test", "", "", "", "", url, "", "defaultplayer", "true", openType, patternText,
                "", linkIndex, "", "", "");
    }

    @Test
    public void linksAreChosenByIndexOrTheUserAndFailuresAreToasted() throws Exception {
        main = Robo.main();
        String page = "https://www.localhost/page.html";
        String hls = "https://www.localhost/hls/";
        // Without LinkIndex the user picks from "Link 1", "Link 2"
        assertNull(open(item("graphm3u8", page, "", "")));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView links = dialog.getListView();
        // The page yields two links; position 1 is "Link 2", which leads to index.m3u8.
        assertEquals(2, links.getCount());
        assertEquals("Link 2", links.getItemAtPosition(1));
        shadowOf(links).performItemClick(1);
        // peek leaves the activity queued, so the getNext call below can still read its extras.
        Robo.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        assertEquals(hls + "index.m3u8", shadowOf(main).getNextStartedActivity().getStringExtra("MediaUrl"));
        // An index, a negative one keeping the first link
        assertEquals(hls + "index.m3u8", open(item("graphm3u8", page, "", "1")).getStringExtra("MediaUrl"));
        assertEquals(hls + "master.m3u8", open(item("graphm3u8", page, "", "-1")).getStringExtra("MediaUrl"));
        // Failures: each shows its toast and opens nothing
        String[][] failures = {
                {"rtmp", page, "", R.string.opentype_IncompatibleContent + ""},
                {"pattern", page, "nothing=\"(.*?)\"", R.string.opentype_Notfound + ""},
                {"graphm3u8", "https://www.localhost/hls/seg0.ts", "", R.string.opentype_Notfound + ""},
                {"jsonitem", "https://www.localhost/item/none", "", R.string.opentype_Error + ""},
                {"staticpattern", "https://www.localhost/none.html", "(.*)", R.string.opentype_Error + ""}};
        // Resource ids are kept as strings in the table and parsed back to look up the expected
        // toast text.
        for (String[] failure : failures) {
            assertNull(failure[0], open(item(failure[0], failure[1], failure[2], "")));
            assertEquals(main.getString(Integer.parseInt(failure[3])), ShadowToast.getTextOfLatestToast());
        }
    }
}
