/*
 * Robolectric tests of HLSRecordService, which saves an HLS stream into a folder under Records as
 * a local playlist.m3u8 plus segments renamed media_10000.ts onward. A VOD stream is reached
 * through PlayerLauncher2's download option and a live one through an explicit intent with extras
 * and a ResultReceiver. A third test serves a changing live playlist from a local HttpServer. The
 * tests compare the written playlist and segments with the served files, where AES-128 segments
 * are stored decrypted. They also check info.txt, the RecordMediaNo and RecordMediaUrl
 * preferences, the download status bar with its stop button, and the wake lock.
 */
package com.velmevel.android.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.hls.proxy.FileUtils;
import app.hls.proxy.PlayerLauncher2;

import backend.Backend;

import com.sun.net.httpserver.HttpServer;
import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.fragment.DownloadStatusFragment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class HLSRecordServiceTest {
    /**
     * The folder whose files the stream is served from; recorded segments are compared against it.
     */
    private static final String WWW = "stubs/server/data/www/hls/";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("DB", 0);

    private File recordDir() {
        // Each test expects a single recording folder and takes the first one listed.
        return new File(FileUtils.getBaseDirectory(app), "Records").listFiles()[0];
    }

    private String playlist() {
        return FileUtils.readFile(recordDir() + "/playlist.m3u8");
    }

    @Test
    public void recordsAVodStreamWholeAndStops() throws Exception {
        Backend.start();
        // This is the same download option as for a plain file; a master.m3u8 URL must make it
        // start HLSRecordService.
        PlayerLauncher2.launchPlayer(app, "downloadservice", "true", "7", "Sample HLS",
                "https://www.localhost/hls/master.m3u8", null, null, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(Robo.running(HLSRecordService.class));
        File dir = recordDir();
        assertEquals("7", prefs.getString("RecordMediaNo", ""));
        // While recording, the preferences hold the item number 7 and the path of the local
        // playlist.
        assertEquals(dir + "/playlist.m3u8", prefs.getString("RecordMediaUrl", ""));

        // All five segments of the variant are fetched, then the service stops itself
        assertTrue(Robo.idleUntil(() -> !Robo.running(HLSRecordService.class)));
        String playlist = playlist();
        // Recorded numbering starts at 10000, and the first segment follows a discontinuity tag.
        assertTrue(playlist, playlist.startsWith("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-ALLOW-CACHE:NO\n"
                + "#EXT-X-MEDIA-SEQUENCE:10000\n#EXT-X-TARGETDURATION:2\n#EXT-X-DISCONTINUITY\n#EXTINF:2.0,\nmedia_10000.ts\n"));
        // Five segments give media_10000 to media_10004, closed by ENDLIST.
        assertTrue(playlist, playlist.endsWith("media_10004.ts\n#EXT-X-ENDLIST\n"));
        // seg0 is plain and is stored unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get(WWW + "seg0.ts")), Files.readAllBytes(new File(dir, "media_10000.ts").toPath()));
        // seg2 to seg4 are stored decrypted; seg3 and seg4, under one key line without IV, are seg0 and seg1
        assertArrayEquals(Files.readAllBytes(Paths.get(WWW + "seg0.ts")), Files.readAllBytes(new File(dir, "media_10003.ts").toPath()));
        assertArrayEquals(Files.readAllBytes(Paths.get(WWW + "seg1.ts")), Files.readAllBytes(new File(dir, "media_10004.ts").toPath()));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The test decrypts seg2 itself with key.bin and the IV given, using AES-CBC with PKCS5
        // padding, and the recording must hold that plaintext.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Files.readAllBytes(Paths.get(WWW + "key.bin")), "AES"),
                new IvParameterSpec(HexFormat.of().parseHex("eb237650850b449b4f6158563bca951d")));
        assertArrayEquals(cipher.doFinal(Files.readAllBytes(Paths.get(WWW + "seg2.ts"))),
                Files.readAllBytes(new File(dir, "media_10002.ts").toPath()));
        JSONObject info = new JSONObject(FileUtils.readFile(dir + "/info.txt"));
        assertEquals("Sample HLS", info.getString("RecordName"));
        assertEquals("/Records/" + dir.getName() + "/playlist.m3u8", info.getString("PlaylistFile"));
        // Once the service has stopped, RecordMediaNo is emptied.
        assertEquals("", prefs.getString("RecordMediaNo", "-"));
    }

    @Test
    public void liveRecordingShowsInTheStatusBarUntilItsStopButton() throws Exception {
        Backend.start();
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow adds the status fragment at once, so its bar can be found and checked to be
        // GONE before any recording starts.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new DownloadStatusFragment()).commitNow();
        View bar = host.findViewById(R.id.DownloadStatusRelativeLayout);
        assertEquals(View.GONE, bar.getVisibility());

        // Started as MainPlayer's record button starts it
        List<String> playlistFiles = new CopyOnWriteArrayList<>();
        Intent intent = new Intent(app, HLSRecordService.class);
        intent.putExtra("MediaNo", "8");
        intent.putExtra("MediaName", "Live TV");
        intent.putExtra("MediaUrl", "https://www.localhost/hls/live.m3u8");
        intent.putExtra("Headers", "{\"Referer\":\"https://www.localhost/\"}");
        intent.putExtra("UserAgent", "TestAgent");
        // With a null Handler, ResultReceiver runs onReceiveResult on the sending thread; each
        // result is kept as its code, or as code:PlaylistFile when data comes with it.
        intent.putExtra("RecordReceiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                playlistFiles.add(resultCode + (resultData == null ? "" : ":" + resultData.getString("PlaylistFile")));
            }
        });
        app.startService(intent);
        Robo.runServices();
        // Not asserted; if the bar never showed its item, the name check that follows fails.
        Robo.idleUntil(() -> bar.getVisibility() == View.VISIBLE);
        assertEquals("Live TV", ((TextView) host.findViewById(R.id.MediaName)).getText().toString());
        // Waits until three segments are listed in the playlist.
        assertTrue(Robo.idleUntil(() -> playlist().contains("media_10002.ts")));
        // The third result is code 100 with the path of the local playlist.
        assertEquals("100:" + recordDir() + "/playlist.m3u8", playlistFiles.get(2));
        List<Map<String, String>> keyRequests = Backend.requests("key.bin");
        // The key request carried the Referer from the Headers extra.
        assertEquals("https://www.localhost/", keyRequests.get(keyRequests.size() - 1).get("Referer"));
        assertTrue(Robo.running(HLSRecordService.class));

        // The bar's stop button ends the recording and closes its playlist
        host.findViewById(R.id.playButton).performClick();
        assertTrue(Robo.idleUntil(() -> !Robo.running(HLSRecordService.class)));
        assertTrue(Robo.idleUntil(() -> bar.getVisibility() == View.GONE));
        assertTrue(playlist().endsWith("media_10002.ts\n#EXT-X-ENDLIST\n"));
        // The last result is code 0, sent without data.
        assertEquals("0", playlistFiles.get(playlistFiles.size() - 1));
    }

    @Test
    public void aLiveRecordingWhoseStreamEndsTakesItsLastSegmentsAndStops() throws Exception {
        Backend.start();
        // A live playlist the test changes, and a key whose first request fails
        String[] live = new String[1];
        byte[] key = Files.readAllBytes(Paths.get(WWW + "key.bin"));
        AtomicInteger keyRequests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The first /key request sees 0 from getAndIncrement and gets a 404 with no body
            // (length -1); the second sees 1 and gets key.bin. Every other path gets the current
            // live playlist.
            byte[] body = !exchange.getRequestURI().getPath().equals("/key") ? live[0].getBytes() : keyRequests.getAndIncrement() > 0 ? key : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String host = "http://127.0.0.1:" + server.getAddress().getPort();
        // The playlist starts at sequence 10 with a single seg3 segment, under a key line at this
        // server's /key that gives no IV.
        String head = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:10\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + host
                + "/key\"\n#EXTINF:2.0,\nhttps://www.localhost/hls/seg3.ts\n";
        live[0] = head;
        // Only a name and a URL are given: no item number, headers, user agent or receiver.
        app.startService(new Intent(app, HLSRecordService.class).putExtra("MediaName", "Live TV").putExtra("MediaUrl", host + "/live.m3u8"));
        Robo.runServices();
        // The first segment is recorded even though the first key request failed, and numbering
        // starts at 10000 even though the source sequence is 10.
        assertTrue(Robo.idleUntil(() -> playlist().contains("media_10000.ts")));
        // Taken while the recording runs, so its release can be checked at the end.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();

        // The stream ends with seg4 under the same key, then five plain segments: all are recorded and the service stops
        StringBuilder ended = new StringBuilder(head + "#EXTINF:2.0,\nhttps://www.localhost/hls/seg4.ts\n#EXT-X-KEY:METHOD=NONE\n");
        // The queries ?0 to ?4 make five distinct URLs for the same seg0 file.
        for (int i = 0; i < 5; i++) ended.append("#EXTINF:2.0,\nhttps://www.localhost/hls/seg0.ts?").append(i).append("\n");
        live[0] = ended.append("#EXT-X-ENDLIST\n").toString();
        // ENDLIST makes this live recording finish by itself.
        assertTrue(Robo.idleUntil(() -> !Robo.running(HLSRecordService.class)));
        server.stop(0);
        assertFalse(wakeLock.isHeld());
        // seg3, seg4 and five plain segments make seven, named media_10000 to media_10006.
        assertTrue(playlist(), playlist().endsWith("media_10006.ts\n#EXT-X-ENDLIST\n"));
        // seg4, decrypted with the key and no IV, must equal seg1, as in the VOD test.
        assertArrayEquals(Files.readAllBytes(Paths.get(WWW + "seg1.ts")), Files.readAllBytes(new File(recordDir(), "media_10001.ts").toPath()));
    }
}
