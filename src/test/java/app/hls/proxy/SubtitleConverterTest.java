/*
 * Drives SubtitleConverter.loadSubtitles with a TV connected through Robo. It checks what reaches
 * the TV and the subtitle.srt and subtitle.vtt files written under FileUtils.getStoragePath. The
 * converted subtitle is cast with the media URL, and its URL is built from the given base URL plus
 * the storage path. The tests cover an HLS subtitle playlist, a download cut off midway, and a
 * local SRT shifted by TranscodeService's position under a locale with its own digits. The
 * activity, the device, the default locale and the services are set up and reset around each test.
 */
package app.hls.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import backend.Backend;

import com.connectsdk.core.SubtitleInfo;
import com.connectsdk.service.DeviceService;
import com.velmevel.android.Robo;
import com.velmevel.android.service.CastCommunicationService;
import com.velmevel.android.service.TranscodeService;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SubtitleConverterTest {
    private Activity activity;
    /**
     * The default locale as it was when the test object was made, put back after each test because
     * one test changes it.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void connectDevice() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A device is connected before each test so loadSubtitles has a TV to cast to.
        Robo.connect(new DeviceService("Chromecast"));
    }

    @After
    public void disconnect() throws Exception {
        // The connected device is static, so clearing it keeps the next test from seeing this
        // test's TV.
        CastCommunicationService.connectedDevice = null;
        Locale.setDefault(locale);
        // Destroys all services and waits until port 3491, where the last test's transcoded stream
        // is addressed, is free.
        StreamServerTest.stopServices(3491);
    }

    /** Waits until the device plays media with a subtitle and returns that subtitle. */
    private SubtitleInfo castSubtitle() {
        // Polls the TV for up to ten seconds. If nothing plays by then, playing() is still null
        // and the getSubtitleInfo call fails.
        Robo.idleUntil(() -> Robo.playing() != null);
        return Robo.playing().getSubtitleInfo();
    }

    private String read(String name) throws Exception {
        // Reads a converted file as UTF-8 from the storage path, where subtitle.srt and
        // subtitle.vtt are expected.
        return new String(Files.readAllBytes(new File(FileUtils.getStoragePath(activity), name).toPath()), UTF_8);
    }

    @Test
    public void loadsAnHlsSubtitlePlaylistIntoFilesAndCastsThem() throws Exception {
        Backend.start();
        // As SubtitleMenuListener loads a stream's track while ProxyService serves it
        String baseUrl = "http://" + MediaUtils.getLocalIpAddress() + ":3490/app/file/proxy/local";
        // The format argument decides which file is cast: "vtt" here casts subtitle.vtt, and "srt"
        // in the last test casts subtitle.srt.
        SubtitleConverter.loadSubtitles(activity, "Sample HLS", null, "https://www.localhost/hls/index.m3u8",
                "https://www.localhost/hls/subs.m3u8", "", "", "vtt", baseUrl);

        SubtitleInfo subtitle = castSubtitle();
        // The subtitle URL is the base URL, then the storage path, then "/subtitle.vtt". The media
        // URL stays the original playlist.
        assertEquals(baseUrl + FileUtils.getStoragePath(activity) + "/subtitle.vtt", subtitle.getUrl());
        assertEquals("text/vtt", subtitle.getMimeType());
        assertEquals("https://www.localhost/hls/index.m3u8", Robo.playing().getUrl());
        assertEquals("\ufeffWEBVTT\n\n00:00:01.000 --> 00:00:02.500\nHello there\n\n"
                + "00:00:11.000 --> 00:00:12.000\nSecond & last\n\n", read("subtitle.vtt"));
        assertEquals("\ufeff1\n00:00:01,000 --> 00:00:02,500\nHello there\n\n"
                + "2\n00:00:11,000 --> 00:00:12,000\nSecond & last\n\n", read("subtitle.srt"));
    }

    @Test
    public void aSubtitleCutOffMidwayIsNotCast() throws Exception {
        // A server that promises more bytes than it sends, then drops the connection
        try (ServerSocket server = new ServerSocket(0)) {
            new Thread(() -> {
                try (Socket client = server.accept()) {
                    client.getInputStream().read(new byte[1024]);
                    // The chunk size 100 is hexadecimal, 256 bytes, but far fewer follow before
                    // the socket closes, so the download ends early.
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n1\n00:00:01,000 --> 00:00:02,000\nHel".getBytes(UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }).start();
            SubtitleConverter.loadSubtitles(activity, "Sample HLS", null, "https://www.localhost/hls/index.m3u8",
                    "http://localhost:" + server.getLocalPort() + "/a.srt", "", "", "srt", "http://localhost:3489");
            // Waits until the loading dialog has closed, which gives the converter time to give up
            // before the check below.
            assertTrue(Robo.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing()));
        }
        // A cut-off subtitle must lead to nothing being cast at all.
        assertNull(Robo.playing());
    }

    @Test
    public void listsSubtitleFilesAndShiftsCuesByTheTranscoderPosition() throws Exception {
        File folder = new File(activity.getFilesDir(), "subs");
        folder.mkdirs();
        for (String name : new String[] {"a.srt", "b.vtt", "c.txt"}) {
            Files.write(new File(folder, name).toPath(), new byte[0]);
        }
        // Only .srt and .vtt names are listed, as a JSON array of objects with a SubtitleName
        // field, so c.txt is dropped.
        JSONArray list = new JSONArray(SubtitleConverter.listSubtitleFiles(folder.getPath()));
        assertEquals(2, list.length());
        assertTrue(list.toString().contains("\"SubtitleName\":\"b.vtt\""));
        // A folder that does not exist gives an empty array, not an error.
        assertEquals("[]", SubtitleConverter.listSubtitleFiles(new File(folder, "none").getPath()));

        // A picked SRT file (CRLF lines) for a transcoded stream that restarted at 10.5 s
        File srt = new File(folder, "a.srt");
        // Cue 1 ends at 6 s, before the 10.5 s start, so it is dropped. Cue 2 runs from 11 s to 12
        // s and becomes 0.5 s to 1.5 s, renumbered 1, with CRLF turned into LF.
        Files.write(srt.toPath(), "1\r\n00:00:05,000 --> 00:00:06,000\r\nEarly\r\n\r\n2\r\n00:00:11,000 --> 00:00:12,000\r\nLate\r\n".getBytes(UTF_8));
        Intent transcoder = new Intent(activity, TranscodeService.class).putExtra("MediaUrl", "https://www.localhost/hls/master.m3u8");
        MediaUtils.startServiceCompat(activity, transcoder);
        Robo.runServices();
        // The cue times are shifted by this position. The URL's startPosition=10 is not used, as
        // the 0.5 s results below show.
        TranscodeService.positionSeconds = 10.5;
        String host = "http://" + MediaUtils.getLocalIpAddress();
        // On a device whose locale has digits and a decimal mark of its own
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        SubtitleConverter.loadSubtitles(activity, "Sample HLS", null, host + ":3491/stream.mpeg?startPosition=10",
                srt.getPath(), "", "", "srt", host + ":3489");

        // The subtitle goes out on the base URL given to loadSubtitles, here port 3489.
        assertEquals(host + ":3489" + FileUtils.getStoragePath(activity) + "/subtitle.srt", castSubtitle().getUrl());
        assertEquals("\ufeff1\n00:00:00,500 --> 00:00:01,500\nLate\n\n", read("subtitle.srt"));
        assertEquals("\ufeffWEBVTT\n\n00:00:00.500 --> 00:00:01.500\nLate\n\n", read("subtitle.vtt"));
    }
}
