/*
 * Robolectric tests that start TranscodeService with a playlist, the way the DLNA path does, then
 * read /stream.mpeg from port 3491 over a raw socket. They check the bytes sent and the duration
 * and position the server reports into TranscodeService's static fields. One test uses the
 * backend's HLS sample, whose segments are encrypted; the other builds a live playlist in the
 * app's files folder. After each test the services on port 3491 are stopped so the next test can
 * bind there.
 */
package app.hls.proxy;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import backend.Backend;

import com.velmevel.android.Robo;
import com.velmevel.android.service.TranscodeService;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DlnaHlsServerTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Starts the transcoder for the playlist, as CastLauncher does for a DLNA device. */
    private void startTranscoder(String mediaUrl) throws Exception {
        Intent intent = new Intent(app, TranscodeService.class);
        intent.putExtra("MediaName", "Sample HLS");
        intent.putExtra("MediaUrl", mediaUrl);
        // The cast to String selects the String overload, so the service reads null header and
        // user agent extras.
        intent.putExtra("Headers", (String) null);
        intent.putExtra("UserAgent", (String) null);
        MediaUtils.startServiceCompat(app, intent);
        Robo.runServices();
    }

    /** Reads the chunked MPEG body of /stream.mpeg until it ends or holds length bytes. */
    @SuppressWarnings("deprecation")
    private static byte[] stream(int startPosition, int length) throws Exception {
        try (Socket socket = StreamServerTest.connect(3491)) {
            // A bare HTTP/1.1 request line with no headers; the empty line ends the request.
            socket.getOutputStream().write(("GET /stream.mpeg?startPosition=" + startPosition + " HTTP/1.1\r\n\r\n").getBytes(ISO_8859_1));
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            // DataInputStream.readLine is deprecated, hence the annotation; it reads one byte per
            // character and splits at \n, \r or \r\n, which suits ASCII headers and chunk sizes.
            assertEquals("HTTP/1.1 200 OK", in.readLine());
            boolean chunked = false;
            // Headers end at the first empty line; only the Transfer-Encoding line matters here.
            for (String line; !(line = in.readLine()).isEmpty(); ) {
                chunked |= line.equals("Transfer-Encoding: chunked");
            }
            assertTrue(chunked);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            // Each chunk is a hexadecimal size line, the bytes, then a CRLF that the loop's update
            // readLine consumes. A zero size ends the body. The length check can overshoot by up
            // to one chunk, since it is only tested before each read.
            for (int size; body.size() < length && (size = Integer.parseInt(in.readLine(), 16)) > 0; in.readLine()) {
                byte[] chunk = new byte[size];
                in.readFully(chunk);
                body.write(chunk);
            }
            return body.toByteArray();
        }
    }

    @After
    public void stopServices() throws Exception {
        StreamServerTest.stopServices(3491);
    }

    @Test
    public void streamsTheHlsSegmentsFromTheStartPositionDecrypted() throws Exception {
        Backend.start();
        startTranscoder("https://www.localhost/hls/master.m3u8");

        // 3 s lies in the second 2-second segment: seg1, then seg2 to seg4 decrypted, where seg3 and
        // seg4, under one key line without IV, are seg0 and seg1
        byte[] mpeg = stream(3, Integer.MAX_VALUE);
        // The HLS fixture files sit in data/www/hls beside the trust store's folder.
        File hls = new File(new File(System.getProperty("javax.net.ssl.trustStore")).getParentFile(), "data/www/hls");
        byte[] seg0 = Files.readAllBytes(new File(hls, "seg0.ts").toPath());
        byte[] seg1 = Files.readAllBytes(new File(hls, "seg1.ts").toPath());
        // Each segment is 564 bytes, three 188-byte TS packets, and four segments are expected:
        // seg1 through seg4.
        assertEquals(564 * 4, mpeg.length);
        assertArrayEquals(seg1, Arrays.copyOf(mpeg, 564));
        // seg2 has no plain copy to compare, so its decryption is checked by the sync byte 0x47 at
        // offsets 564, 752 and 940.
        for (int i = 564; i < 1128; i += 188) {
            assertEquals(0x47, mpeg[i]);
        }
        assertArrayEquals(seg0, Arrays.copyOfRange(mpeg, 1128, 1692));
        assertArrayEquals(seg1, Arrays.copyOfRange(mpeg, 1692, 2256));
        // The ResultReceiver posts to the main looper, so the test idles until the reported
        // duration arrives. A start of 2.0 is the boundary of the segment holding second 3.
        assertTrue(Robo.idleUntil(() -> TranscodeService.duration == 10.0));
        assertEquals(2.0, TranscodeService.positionSeconds, 0);
    }

    @Test
    public void startsALivePlaylistFiveSegmentsFromTheEnd() throws Exception {
        Backend.start();
        File dir = new File(app.getFilesDir(), "live");
        dir.mkdirs();
        // The media sequence starts at 40, so segment numbers do not start at zero.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:40\n");
        for (int i = 0; i < 7; i++) {
            // s3 is gone from the folder and s4 from the server: both are skipped
            if (i != 3) Files.write(new File(dir, "s" + i + ".ts").toPath(), ("seg" + i).getBytes(ISO_8859_1));
            // Seven 2-second entries, with entry 4 pointing at a file the backend does not serve.
            playlist.append("#EXTINF:2.0,\n").append(i == 4 ? "https://www.localhost/hls/gone.ts" : "s" + i + ".ts").append("\n");
        }
        File index = new File(dir, "index.m3u8");
        Files.write(index.toPath(), playlist.toString().getBytes(ISO_8859_1));
        startTranscoder(index.getAbsolutePath());

        // Each local segment holds 4 bytes, so reading 12 bytes covers s2, s5 and s6. s2 through
        // s6 are the last five entries, and the missing s3 and s4 are passed over.
        assertEquals("seg2seg5seg6", new String(stream(7, 12), ISO_8859_1));
        // A live stream has no duration and starts where it was asked to
        assertTrue(Robo.idleUntil(() -> TranscodeService.positionSeconds == 7.0));
        assertEquals(-1.0, TranscodeService.duration, 0);
    }
}
