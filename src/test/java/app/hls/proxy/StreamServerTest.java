/*
 * Runs LocalMediaService under Robolectric and talks raw HTTP/1.1 to the server it opens on port
 * 3489. The tests check full, HEAD and ranged answers, the DLNA and caption headers, the bundled
 * crossdomain asset and a missing file. The static helpers connect with retries, send one request
 * and read until the server closes, and wait for the port to be free again; SubtitleConverterTest
 * reuses stopServices. Each test starts the service through MediaUtils and Robo.runServices. The
 * After method destroys whatever still runs and waits until port 3489 can be bound again, so the
 * next test's server can open it.
 */
package app.hls.proxy;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;

import com.velmevel.android.Robo;
import com.velmevel.android.service.LocalMediaService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class StreamServerTest {
    /**
     * The Robolectric application of the current test; its files dir holds the clips the server is
     * asked for.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Connects to a local server of the app, waiting while its thread opens the port. */
    static Socket connect(int port) throws Exception {
        // Makes up to 51 tries 100 ms apart, about five seconds, because the server thread may not
        // have bound the port yet; the last ConnectException is rethrown. The 20 s read timeout
        // makes a server that never answers or never closes fail the test instead of hanging it.
        for (int i = 0; ; i++) {
            try {
                Socket socket = new Socket("127.0.0.1", port);
                socket.setSoTimeout(20000);
                return socket;
            } catch (ConnectException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Sends the request line and headers and returns the whole answer as text (bytes kept as chars). */
    static String request(int port, String head) throws Exception {
        try (Socket socket = connect(port)) {
            // The blank line ends the header block, so callers pass only the request line and
            // header lines, with no trailing CRLF.
            socket.getOutputStream().write((head + "\r\n\r\n").getBytes(ISO_8859_1));
            // readAllBytes returns only at end of stream, so every answer must be followed by the
            // server closing the connection. ISO-8859-1 maps each byte to one char and back, which
            // lets tests compare bodies byte for byte.
            return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    /** Taps the service's notification and lets the app stop the service. */
    static void tapNotification(Class<? extends Service> service) throws Exception {
        // Sending the content intent of the last foreground notification is what a tap does. The
        // main looper is then idled so the app handles it, and runServices destroys the service
        // once it has stopped.
        shadowOf(Robo.runServices().get(service.getName()).get()).getLastForegroundNotification().contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Robo.runServices();
    }

    /** True once the port is free again (a closed server socket lets go when its accepting thread wakes). */
    static boolean closed(int port) {
        return Robo.idleUntil(() -> {
            // Binding succeeds only when no server socket holds the port, and idleUntil retries
            // for up to ten seconds.
            try (ServerSocket socket = new ServerSocket(port)) {
                return true;
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** Destroys the services still running and waits until their server has let go of the port. */
    static void stopServices(int port) throws Exception {
        // Every running controller is destroyed, not only one service, so a test that started
        // several leaves none behind.
        Robo.runServices().values().forEach(controller -> controller.destroy());
        assertTrue(closed(port));
    }

    @After
    public void stopServices() throws Exception {
        // 3489 is the port LocalMediaService serves on in these tests.
        stopServices(3489);
    }

    @Test
    public void servesLocalFilesUntilTheNotificationIsTapped() throws Exception {
        // The space in the name checks that a %20 in the request path is decoded back to the file
        // name.
        File file = new File(app.getFilesDir(), "my clip.mp4");
        // Ten bytes, so Content-Length is 10 and every byte range maps to visible digits.
        Files.write(file.toPath(), "0123456789".getBytes(ISO_8859_1));
        MediaUtils.startServiceCompat(app, new Intent(app, LocalMediaService.class));
        Robo.runServices();
        String path = file.getAbsolutePath().replace(" ", "%20");

        // Asked in a time zone where it is 15:00 now, where a 12-hour clock would tell 03
        TimeZone zone = TimeZone.getDefault();
        // floorMod(27 - utcHour, 24) - 12 gives an offset from -12 to +11 that makes the local
        // hour 15. At 10 UTC it is 17 - 12 = +5, so "GMT+5"; at 20 UTC it is 7 - 12 = -5; at 2 UTC
        // it is 1 - 12 = -11. The old default zone is put back right after the request.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", Math.floorMod(27 - ZonedDateTime.now(ZoneOffset.UTC).getHour(), 24) - 12)));
        String get = request(3489, "GET " + path + " HTTP/1.1");
        TimeZone.setDefault(zone);
        // The whole answer is the failure message, so a wrong status shows its headers.
        assertTrue(get, get.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(get.contains("\r\nContent-Length: 10\r\n") && get.contains("\r\nContent-Type: video/mp4\r\n"));
        assertTrue(get.endsWith("\r\n\r\n0123456789"));
        // The Date header tells the time of day on a 24-hour clock
        Matcher date = Pattern.compile("\r\nDate: (.*?)\r\n").matcher(get);
        assertTrue(date.find());
        // The pattern uses HH, so a Date written with a 12-hour hour would read 03 instead of 15.
        // It would then land twelve hours away and fail the one-minute check below.
        long sent = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH).parse(date.group(1)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60000);

        // HEAD must carry the same Content-Length as GET but end right after the headers.
        String head = request(3489, "HEAD " + path + " HTTP/1.1");
        assertTrue(head.startsWith("HTTP/1.1 200 OK\r\n") && head.contains("\r\nContent-Length: 10\r\n") && head.endsWith("\r\n\r\n"));

        // bytes=2-5 is inclusive: four bytes, "2345", out of ten. The status is therefore 206, and
        // Content-Range comes before Content-Length.
        String range = request(3489, "GET " + path + " HTTP/1.1\r\nRange: bytes=2-5");
        assertTrue(range, range.startsWith("HTTP/1.1 206 Partial Content\r\nContent-Range: bytes 2-5/10\r\nContent-Length: 4\r\n"));
        assertTrue(range.endsWith("\r\n\r\n2345"));

        // Started again while it runs: the first start's server and locks let go, so the tap below frees the port
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        MediaUtils.startServiceCompat(app, new Intent(app, LocalMediaService.class));
        Robo.runServices();
        assertFalse(wakeLock.isHeld());
        // After two starts exactly one Wi-Fi lock is active, not two.
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        // The server still answers on the same port after the restart.
        assertTrue(request(3489, "HEAD " + path + " HTTP/1.1").startsWith("HTTP/1.1 200 OK\r\n"));

        tapNotification(LocalMediaService.class);
        // The tap must stop the service and close its server, so the port can be bound again.
        assertTrue(closed(3489));
    }

    @Test
    public void answersDlnaCaptionsCrossdomainAndMissingFiles() throws Exception {
        MediaUtils.startServiceCompat(app, new Intent(app, LocalMediaService.class));
        Robo.runServices();
        File file = new File(app.getFilesDir(), "clip.ts");
        // One byte is enough, since only headers are asked for.
        Files.write(file.toPath(), new byte[] {0x47});
        File subtitle = new File(FileUtils.getStoragePath(app), "subtitle.srt");
        // The answer below is expected to name this file's absolute path in a URL on port 3489.
        Files.write(subtitle.toPath(), "1\n".getBytes(ISO_8859_1));

        // Both DLNA query headers are sent together. The answer must carry the MPEG-TS content
        // type, a streaming transfer mode and a CaptionInfo.sec http URL that ends with the
        // subtitle's absolute path.
        String dlna = request(3489, "HEAD " + file.getAbsolutePath() + " HTTP/1.1\r\ngetcontentFeatures.dlna.org: 1\r\ngetCaptionInfo.sec: 1");
        assertTrue(dlna, dlna.contains("\r\nContent-Type: video/mp2t\r\n"));
        assertTrue(dlna.contains(":3489" + subtitle.getAbsolutePath() + "\r\n"));
        assertTrue(dlna.contains("\r\nCaptionInfo.sec: http://") && dlna.contains("\r\nTransferMode.DLNA.ORG: Streaming\r\n"));

        // crossdomain.xml is served from the app's assets, not from the file system.
        String crossdomain = request(3489, "GET /crossdomain.xml HTTP/1.1");
        try (InputStream asset = app.getAssets().open("crossdomain.xml")) {
            byte[] bytes = asset.readAllBytes();
            // The asset's own length fixes the Content-Length expected from the server.
            assertEquals(273, bytes.length);
            assertTrue(crossdomain.startsWith("HTTP/1.1 200 OK\r\n") && crossdomain.contains("\r\nContent-Length: 273\r\n"));
            // Everything after the first blank line is the body, and it is compared with the asset
            // byte for byte.
            assertArrayEquals(bytes, crossdomain.substring(crossdomain.indexOf("\r\n\r\n") + 4).getBytes(ISO_8859_1));
        }

        // A path that does not exist gets a bare 500 with no headers and no body, followed by the
        // connection closing.
        assertEquals("HTTP/1.1 500 Internal Server Error\r\n\r\n", request(3489, "GET " + file.getAbsolutePath() + ".gone HTTP/1.1"));
    }
}
