/*
 * Tests ProxyService on port 3490. A segment request is forwarded to the origin with the intent's
 * headers and user agent, and a local file under the storage path is served as SRT. Starting the
 * service again replaces the running proxy and releases the first one's wake lock. The
 * notification tap then closes the port, and the After method stops services so later tests find
 * 3490 free.
 */
package app.hls.proxy;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import backend.Backend;

import com.velmevel.android.Robo;
import com.velmevel.android.service.ProxyService;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HlsProxyServerTest {

    @After
    public void stopServices() throws Exception {
        StreamServerTest.stopServices(3490);
    }

    @Test
    public void proxiesTheMediaWithItsHeadersAndServesLocalSubtitles() throws Exception {
        Backend.start();
        Context app = RuntimeEnvironment.getApplication();
        // As SubtitleMenuListener starts it for a stream with headers
        Intent intent = new Intent(app, ProxyService.class);
        intent.putExtra("MediaName", "Sample HLS");
        intent.putExtra("MediaUrl", "https://www.localhost/hls/master.m3u8");
        intent.putExtra("Headers", "{\"Referer\":\"https://www.localhost/page.html\"}");
        intent.putExtra("UserAgent", "SampleAgent/1.0");
        MediaUtils.startServiceCompat(app, intent);
        Robo.runServices();

        // The path is resolved against the media URL's host; the backend's record of the request
        // shows which headers reached the origin.
        String segment = StreamServerTest.request(3490, "GET /hls/seg0.ts?token=1 HTTP/1.1");
        assertTrue(segment, segment.startsWith("HTTP/1.1 200 OK\r\n") && segment.contains("\r\nContent-Length: 564\r\n"));
        byte[] body = segment.substring(segment.indexOf("\r\n\r\n") + 4).getBytes(ISO_8859_1);
        assertEquals(564, body.length);
        // Offset 188 is the start of the second TS packet, which begins with the sync byte 0x47.
        assertEquals(0x47, body[188]);
        List<Map<String, String>> requests = Backend.requests("seg0.ts");
        // The last recorded request for seg0.ts is the one just proxied; earlier tests may have
        // added others.
        Map<String, String> origin = requests.get(requests.size() - 1);
        assertEquals("SampleAgent/1.0", origin.get("User-agent"));
        assertEquals("https://www.localhost/page.html", origin.get("Referer"));

        File subtitle = new File(FileUtils.getStoragePath(app), "subtitle.srt");
        Files.write(subtitle.toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes(ISO_8859_1));
        // The local route is /app/file/proxy/local followed by the file's absolute path.
        String local = StreamServerTest.request(3490, "GET /app/file/proxy/local" + subtitle.getAbsolutePath() + " HTTP/1.1");
        assertTrue(local, local.startsWith("HTTP/1.1 200 OK\r\n") && local.contains("\r\nContent-Type: text/srt\r\n"));
        assertTrue(local.endsWith("\r\n\r\n1\n00:00:01,000 --> 00:00:02,000\nHi\n"));

        // Started again for another item while it runs: the proxy of the new item takes the port, the first one's locks let go
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        intent.putExtra("MediaUrl", "https://apps.localhost/hls/master.m3u8");
        MediaUtils.startServiceCompat(app, intent);
        Robo.runServices();
        assertFalse(wakeLock.isHeld());
        // Exactly one Wi-Fi lock remains active: the first was released and the new proxy holds
        // its own.
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());
        StreamServerTest.request(3490, "GET /hls/seg0.ts HTTP/1.1");
        // The list fetched earlier also shows the new request, and its last entry went to the
        // second item's host.
        assertEquals("apps.localhost", requests.get(requests.size() - 1).get("Host"));

        StreamServerTest.tapNotification(ProxyService.class);
        assertTrue(StreamServerTest.closed(3490));
    }
}
