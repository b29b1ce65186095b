/*
 * Robolectric tests of FileDownloadService as launched by the download option through
 * PlayerLauncher2. A download writes into a new folder under Records in the app's base directory.
 * While it runs, it reports progress in its notification and in downloadStatus broadcasts, and it
 * keeps the folder's path in the DB preferences under RecordMediaPath. Once finished, the folder
 * holds the file and an info.txt, the service has stopped itself and the preference is empty.
 * Failed downloads remove their folder, local paths are refused with a toast, and a name with an
 * early dot is kept whole.
 */
package com.velmevel.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import app.hls.proxy.FileUtils;
import app.hls.proxy.PlayerLauncher2;

import backend.Backend;

import com.sun.net.httpserver.HttpServer;
import com.velmevel.android.R;
import com.velmevel.android.Robo;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The download option as Main offers it: PlayerLauncher2 picks the service, which waits half a second. */
    private void download(String url) throws Exception {
        // There is no type and no headers; the user agent TestAgent must later reach the server.
        PlayerLauncher2.launchPlayer(app, "downloadservice", "true", "5", "Sample MP3", url, null, null, "TestAgent");
        // Only after this half second of fake time is the service's start request there to peek
        // at.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private File records() {
        return new File(FileUtils.getBaseDirectory(app), "Records");
    }

    @Test
    public void downloadsAFileWithProgressIntoARecordFolder() throws Exception {
        Backend.start();
        List<String> statuses = new CopyOnWriteArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast is kept as Status:Description, such as starting:… or
                // downloading:834.00 B / 834.00 B.
                statuses.add(intent.getStringExtra("Status") + ":" + intent.getStringExtra("Description"));
            }
        }, new IntentFilter(app.getPackageName() + ".receiver.downloadStatus"), Context.RECEIVER_NOT_EXPORTED);
        download("https://www.localhost/media/sample.mp3");
        // peekNextStartedService leaves the request queued, so runServices still starts the
        // service.
        assertEquals("https://www.localhost/media/sample.mp3", shadowOf(app).peekNextStartedService().getStringExtra("MediaUrl"));
        FileDownloadService service = (FileDownloadService) Robo.runServices().get(FileDownloadService.class.getName()).get();

        // Each second the notification and a broadcast tell the progress
        assertTrue(Robo.idleUntil(() -> String.valueOf(shadowOf(service).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TEXT)).contains("%100.00")));
        // The first status is starting, sent before any progress.
        assertTrue(statuses.get(0).startsWith("starting:"));
        // 834.00 B on both sides means all 834 bytes were received and the total was known.
        assertTrue(Robo.idleUntil(() -> statuses.stream().anyMatch(s -> s.startsWith("downloading:834.00 B / 834.00 B"))));
        File dir = records().listFiles()[0];
        // While the download runs, RecordMediaPath is relative to the base directory, in the form
        // /Records/<folder>.
        assertEquals("/Records/" + dir.getName(), app.getSharedPreferences("DB", 0).getString("RecordMediaPath", ""));

        // The finished file is kept with its info.txt; the service stopped itself
        assertTrue(Robo.idleUntil(() -> !Robo.running(FileDownloadService.class)));
        byte[] source = Files.readAllBytes(Paths.get("stubs/server/data/www/media/sample.mp3"));
        // The saved file must match the served file byte for byte.
        assertArrayEquals(source, Files.readAllBytes(new File(dir, "sample.mp3").toPath()));
        JSONObject info = new JSONObject(FileUtils.readFile(dir + "/info.txt"));
        assertEquals("5", info.getString("RecordNo"));
        assertEquals("Sample MP3", info.getString("RecordName"));
        assertEquals("/Records/" + dir.getName() + "/sample.mp3", info.getString("PlaylistFile"));
        List<Map<String, String>> requests = Backend.requests("sample.mp3");
        // The header is read under the key User-agent, the casing in which Backend.requests
        // records it.
        assertEquals("TestAgent", requests.get(requests.size() - 1).get("User-agent"));
        assertTrue(Robo.idleUntil(() -> statuses.get(statuses.size() - 1).startsWith("stopped:")));
        // The default - tells a cleared value, the empty string, apart from a missing one.
        assertEquals("", app.getSharedPreferences("DB", 0).getString("RecordMediaPath", "-"));
    }

    @Test
    public void failedAndLocalDownloadsLeaveNoFolder() throws Exception {
        Backend.start();
        // A download that does not finish loses its folder
        download("https://www.localhost/media/missing.mp3");
        // missing.mp3 is not served, so the download fails, yet the service still stops itself.
        assertTrue(Robo.idleUntil(() -> !Robo.running(FileDownloadService.class)));
        // Records itself remains, but it holds no folder.
        assertEquals(0, records().listFiles().length);

        // A local path is refused
        download("/sdcard/Movies/clip.mp4");
        assertEquals(app.getString(R.string.recordservice_BroadcastNotSupported), ShadowToast.getTextOfLatestToast());
        // No service start is requested for a local path.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void keepsALongNameWhoseDotComesEarly() throws Exception {
        // Port 0 picks a free loopback port, and every path answers with the three bytes abc.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("abc".getBytes());
            exchange.close();
        });
        server.start();
        // The name's only dot comes right after S01, with a long rest of the name behind it; the
        // file must still be saved under the whole name.
        String name = "S01.E01_the_whole_title_of_this_episode_in_full_hd_quality";
        download("http://127.0.0.1:" + server.getAddress().getPort() + "/watch/" + name);
        assertTrue(Robo.idleUntil(() -> !Robo.running(FileDownloadService.class)));
        server.stop(0);
        // Three bytes were served, and the expected abc\n shows that readFile's result ends with a
        // newline.
        assertEquals("abc\n", FileUtils.readFile(records().listFiles()[0] + "/" + name));
    }
}
