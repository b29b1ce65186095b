/*
 * Exercises the Downloads screen, which lists recorded HLS folders under the app's Records
 * directory. The record helper writes a folder in the form the screen reads: a playlist, one
 * segment, and an info.txt JSON with the name, date and playlist path. It then sets the folder's
 * modification time from its name, and the rows are expected in descending order of that time.
 * Tests build the activity, optionally narrow the list through the action bar search view, and
 * then drive the row dialog with option, which taps the first shown row and picks an entry by
 * index. As the assertions show, index 0 plays, 2 casts, 4 plays in the background, 5 shares and 6
 * renames. A long press asks for confirmation, deletes the folder and relaunches the screen.
 */
package com.velmevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;

import app.hls.proxy.FileUtils;

import com.connectsdk.service.CastService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.playertype.BackgroundPlayer;
import com.velmevel.android.playertype.MainPlayer;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.FileDownloadService;
import com.velmevel.android.service.HLSRecordService;
import com.velmevel.android.service.LocalMediaService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private mode; "DB" is the preference file the screen reads its settings from.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);
    private final File records = new File(FileUtils.getBaseDirectory(app), "Records");

    /** A record folder as HLSRecordService leaves it, last changed at the given second. */
    private File record(String epoch, String name) throws Exception {
        // The folder is named by the epoch string, for example "100", which is also written as
        // RecordNo.
        File dir = new File(records, epoch);
        dir.mkdirs();
        FileUtils.writeTextFile(dir + "/playlist.m3u8", "#EXTM3U\n#EXTINF:2.0,\nmedia_10000.ts\n");
        FileUtils.writeTextFile(dir + "/media_10000.ts", "ts of " + name);
        // The last digit of RecordDate is the epoch's first character, for example "200" gives
        // seconds 02, which the row check later expects.
        FileUtils.writeTextFile(dir + "/info.txt", new JSONObject().put("RecordNo", epoch).put("RecordName", name)
                .put("Description", "Velmevel").put("RecordDate", "01.02.2024 10:00:0" + epoch.charAt(0))
                .put("PlaylistFile", "/Records/" + epoch + "/playlist.m3u8").toString());
        // Seconds become milliseconds, so "100" gives 100000. This is set after the writes,
        // because creating files in the folder updates its modification time.
        dir.setLastModified(Long.parseLong(epoch) * 1000L);
        return dir;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Types the query into the action bar's search view and waits for the filtered list. */
    private static ListView search(Downloads downloads, String query, int rows) {
        // The options menu may not exist right after setup, so the helper idles until it does
        // before looking up the search item.
        assertTrue(Robo.idleUntil(() -> shadowOf(downloads).getOptionsMenu() != null));
        ((SearchView) shadowOf(downloads).getOptionsMenu().findItem(R.id.action_Search).getActionView()).setQuery(query, false);
        ListView list = downloads.findViewById(R.id.recordList);
        // The adapter count and the laid-out children must both match, so the filter has finished
        // and the rows exist before a caller reads getChildAt.
        assertTrue(Robo.idleUntil(() -> list.getCount() == rows && list.getChildCount() == rows));
        return list;
    }

    private static AlertDialog dialog() {
        // The cast assumes the latest dialog is an appcompat AlertDialog, as the row, delete and
        // rename dialogs are.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the first shown row and picks the option. */
    private static void option(ListView list, int which) {
        // Position 0 is the first shown row, which after a search is the matching record rather
        // than the first record in the full list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The option is picked by index in the dialog's list; no item view is passed.
        dialog().getListView().performItemClick(null, which, which);
        // Half a second of main-looper time lets work posted by the choice run before the caller
        // checks its effects.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void listsRecordsNewestFirstWithThumbnailsAndSearchesByName() throws Exception {
        // The image loader is initialised before the screen is built, so thumbnails can load in
        // this test.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        record("100", "Morning News");
        File film = record("200", "Evening Film");
        // An 8 by 6 JPEG is written; its width of 8 is checked later to confirm that the shown
        // bitmap came from this file.
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", new File(film, "thumb.jpg"));
        // Writing thumb.jpg changed the folder's time, so it is set back to 200 seconds to keep
        // this record the newest.
        film.setLastModified(200000L);
        // Folder "300" has no info.txt, so the list shows only two rows and the folder is expected
        // to be removed.
        File broken = new File(records, "300");
        broken.mkdirs();

        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        ListView list = downloads.findViewById(R.id.recordList);
        assertTrue(Robo.idleUntil(() -> list.getChildCount() == 2));
        assertEquals("Evening Film", text(list.getChildAt(0), R.id.RecordName));
        assertEquals("01.02.2024 10:00:02", text(list.getChildAt(0), R.id.RecordDate));
        assertEquals("Morning News", text(list.getChildAt(1), R.id.RecordName));
        ImageView thumb = list.getChildAt(0).findViewById(R.id.RecordLogo);
        assertTrue(Robo.idleUntil(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 8));
        // A folder without info.txt is removed
        assertFalse(broken.exists());

        // The search matches regardless of case: "MORNING" finds "Morning News".
        assertEquals("Morning News", text(search(downloads, "MORNING", 1).getChildAt(0), R.id.RecordName));

        // No storage: the screen closes with a message
        prefs.edit().putBoolean("UseExternalStorage", true).commit();
        // The external files folder is replaced by a plain file, so nothing can be stored there
        // once UseExternalStorage is on.
        File external = app.getExternalFilesDir(null);
        FileUtils.deleteDirectory(external.getPath());
        FileUtils.writeTextFile(external.getPath(), "not a folder");
        // Only create() runs, because the storage check and the finish already happen in onCreate.
        downloads = Robolectric.buildActivity(Downloads.class).create().get();
        assertEquals(app.getString(R.string.records_NoSdCard), ShadowToast.getTextOfLatestToast());
        assertTrue(downloads.isFinishing());
    }

    @Test
    public void tapAfterASearchOffersTheOptionsOfThatRecord() throws Exception {
        File news = record("100", "Morning News");
        File film = record("200", "Evening Film");
        // The expected MediaUrl is the absolute path of the record's playlist file.
        String playlist = news + "/playlist.m3u8";
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        ListView list = search(downloads, "morning", 1);

        // Play: the finished playlist is closed, then opened in the player
        option(list, 0);
        Intent play = shadowOf(downloads).getNextStartedActivity();
        assertEquals(MainPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals("Morning News", play.getStringExtra("MediaName"));
        assertEquals(playlist, play.getStringExtra("MediaUrl"));
        // The playlist must end exactly with the segment line followed by the end-list tag.
        assertTrue(FileUtils.readFile(playlist).endsWith("media_10000.ts\n#EXT-X-ENDLIST\n"));

        // Option 4 starts BackgroundPlayer as a service with the same playlist path.
        option(list, 4);
        Intent background = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundPlayer.class.getName(), background.getComponent().getClassName());
        assertEquals(playlist, background.getStringExtra("MediaUrl"));

        // Cast: only with a connected device, through the local media server
        option(list, 2);
        // With no connected device, the cast option only shows the cast error toast.
        assertEquals(app.getString(R.string.mediaList_CastError), ShadowToast.getTextOfLatestToast());
        Robo.connect(new CastService());
        try {
            option(list, 2);
            assertEquals(LocalMediaService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
            // The cast player's URL is expected to end with port 3489 followed by the local
            // playlist path. It is saved asynchronously, so the test idles.
            assertTrue(Robo.idleUntil(() -> prefs.getString("CastPlayer_MediaUrl", "").endsWith(":3489" + playlist)));
        } finally {
            // The static connectedDevice is cleared in finally, so a failed assertion can't leave
            // a connected device for later casts or tests.
            CastCommunicationService.connectedDevice = null;
        }

        // Share: the segments are joined into one file, which info.txt then names
        option(list, 5);
        // Sharing runs in the background; info.txt naming playlist.ts marks that it has finished.
        assertTrue(Robo.idleUntil(() -> FileUtils.readFile(news + "/info.txt").contains("playlist.ts")));
        // With a single segment, the joined file holds exactly that segment's text.
        assertEquals("ts of Morning News", FileUtils.readFile(news + "/playlist.ts").trim());
        // The joined file is handed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(news + "/playlist.ts"));

        // Rename writes the new name into that record's info.txt
        option(list, 6);
        EditText name = dialog().findViewById(R.id.Rename);
        // The rename dialog is prefilled with the record's current name.
        assertEquals("Morning News", name.getText().toString());
        name.setText("Morning Show");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the rename's write to info.txt run before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Morning Show", new JSONObject(FileUtils.readFile(news + "/info.txt")).getString("RecordName"));
        // The other record's info.txt is unchanged, so rename touches only the tapped record.
        assertEquals("Evening Film", new JSONObject(FileUtils.readFile(film + "/info.txt")).getString("RecordName"));
    }

    @Test
    public void longPressDeletesTheRecordAfterConfirming() throws Exception {
        File news = record("100", "Morning News");
        File film = record("200", "Evening Film");
        // RecordMediaPath names folder "200" as the recording in progress.
        prefs.edit().putString("RecordMediaPath", "/Records/200").commit();
        Downloads downloads = Robolectric.buildActivity(Downloads.class).setup().get();
        ListView list = search(downloads, "morning", 1);

        // The record shown is deleted; the recording of another one goes on
        list.getChildAt(0).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // downloads is reassigned later, so a separate final reference is captured by the lambda.
        Downloads first = downloads;
        // The one-element array lets the lambda store the started intent for use after the wait.
        Intent[] reload = new Intent[1];
        assertTrue(Robo.idleUntil(() -> (reload[0] = shadowOf(first).getNextStartedActivity()) != null));
        assertFalse(news.exists());
        assertTrue(film.exists());
        // No service is stopped, because the deleted record is not the one named in
        // RecordMediaPath.
        assertNull(shadowOf(app).getNextStoppedService());
        assertEquals("/Records/200", prefs.getString("RecordMediaPath", ""));

        // The list reloads; deleting the record being recorded stops the recording first
        assertEquals(Downloads.class.getName(), reload[0].getComponent().getClassName());
        // The new screen is built from the relaunch intent, as the system would start it.
        downloads = Robolectric.buildActivity(Downloads.class, reload[0]).setup().get();
        ListView reloaded = downloads.findViewById(R.id.recordList);
        assertTrue(Robo.idleUntil(() -> reloaded.getChildCount() == 1));
        reloaded.getChildAt(0).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Robo.idleUntil(() -> !film.exists()));
        // FileDownloadService is stopped before HLSRecordService, and the assertions depend on
        // that order.
        assertEquals(FileDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(HLSRecordService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // The default "-" shows that RecordMediaPath was written as an empty string, not merely
        // removed.
        assertEquals("", prefs.getString("RecordMediaPath", "-"));
    }
}
