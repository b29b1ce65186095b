/*
 * Runs the background player service against a local radio server and a simulated cast device,
 * reaching its private fields by reflection. radio starts a loopback server on a free port whose
 * daemon thread answers each connection with an ICY-style header announcing metadata every 16
 * bytes, sends 16 zero bytes of audio, then one metadata block if a title is given, and closes the
 * socket. Tests start the service either through PlayerLauncher2, as the app does, or with a
 * direct start intent, then let Robo run started services and idle the main looper until the
 * expected state shows up.
 */
package com.velmevel.android.playertype;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.hls.proxy.PlayerLauncher2;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.service.DeviceService;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.velmevel.android.R;
import com.velmevel.android.Robo;
import com.velmevel.android.activity.Main;
import com.velmevel.android.service.CastCommunicationService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayerTest {

    /** A SHOUTcast-style radio: 16 bytes of audio, then a metadata block with this title (as UTF-8; null: none, so a title fetch fails). */
    private static ServerSocket radio(String title) throws Exception {
        // Port 0 picks a free port and the backlog is 50; binding to loopback keeps the server off
        // other interfaces.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        byte[] meta = ("StreamTitle='" + title + "';").getBytes(UTF_8);
        // The metadata length byte counts 16-byte blocks, so the text length is rounded up: 30
        // bytes need (30 + 15) / 16 = 2 blocks, padded with zeros to 32 bytes.
        int blocks = (meta.length + 15) / 16;
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), ISO_8859_1));
                    // Skips the request headers up to the blank line ending them; a client that
                    // closes early makes readLine return null, and the exception that follows is
                    // caught below.
                    while (!in.readLine().isEmpty()) {
                        continue;
                    }
                    OutputStream out = socket.getOutputStream();
                    out.write("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-metaint: 16\r\n\r\n".getBytes(ISO_8859_1));
                    out.write(new byte[16]);
                    if (title != null) {
                        // write(int) sends only the low byte, which holds the block count.
                        out.write(blocks);
                        out.write(Arrays.copyOf(meta, blocks * 16));
                    }
                } catch (Exception e) {
                    // next listener
                }
            }
        });
        // A daemon thread never keeps the JVM alive; closing the server makes accept throw and the
        // loop end.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    @Test
    public void playsWithItsNotificationShowsTheStreamTitleAndStopsFromTheBar() throws Exception {
        Main main = Robo.main();
        // Non-ASCII letters check that the UTF-8 metadata reaches the screen intact.
        String title = "Barış Manço - Dönence";
        try (ServerSocket radio = radio(title)) {
            String url = "http://www.localhost:" + radio.getLocalPort() + "/radio";
            PlayerLauncher2.launchPlayer(main, "backgroundplayer", "true", "8", "Radio", url, "mp3", "", "");
            // Gives the launch time to start the service before Robo.runServices looks it up by
            // class name.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            BackgroundPlayer service = (BackgroundPlayer) Robo.runServices().get(BackgroundPlayer.class.getName()).get();

            View bar = main.findViewById(R.id.backgroundControllerFragment);
            TextView description = bar.findViewById(R.id.Description);
            // Waits until both the controller bar and the foreground notification show the title
            // read from the stream's metadata.
            assertTrue(Robo.idleUntil(() -> title.equals(description.getText().toString())
                    && title.equals(String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT)))));
            assertEquals(View.VISIBLE, bar.getVisibility());
            assertEquals("Radio", ((TextView) bar.findViewById(R.id.MediaName)).getText().toString());

            // The bar's play button stops the service and hides the bar.
            bar.findViewById(R.id.playButton).performClick();
            assertFalse(Robo.running(BackgroundPlayer.class));
            assertEquals(View.GONE, bar.getVisibility());
        }
    }

    @Test
    public void withHeadSetItFollowsTheCastDevicesPosition() throws Exception {
        backend.Backend.start();
        DeviceService tv = new DeviceService("Chromecast");
        Robo.connect(tv);
        String url = "https://www.localhost/media/sample.mp3";
        tv.playMedia(new MediaInfo.Builder(url, "audio/mpeg").build(), false, null);
        // The cast device sits at 60000 ms, giving the headset player a position to follow.
        tv.seek(60000, null);
        Robo.idle();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundPlayer.class)
                .putExtra("MediaNo", "2").putExtra("MediaName", "Sample MP3").putExtra("MediaUrl", url)
                .putExtra("AutoStart", "true").putExtra("HeadSet", "true");
        // With HeadSet "true" the service is expected to follow the connected device's position
        // rather than start from zero.
        ServiceController<BackgroundPlayer> controller = Robolectric.buildService(BackgroundPlayer.class, intent).create().startCommand(0, 1);
        Field field = BackgroundPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        SimpleExoPlayer player = (SimpleExoPlayer) field.get(controller.get());
        // Polls up to 100 times, each advancing the looper 100 ms and sleeping 50 ms for the
        // player's own threads, so at most about 5 s of real time, stopping once the position
        // reaches 60000.
        for (int i = 0; i < 100 && player.getCurrentPosition() < 60000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // The position in the message shows how far the player got if it never passes the device.
        assertTrue(String.valueOf(player.getCurrentPosition()), player.getCurrentPosition() > 60000);
        controller.destroy();
        // Clears the static connected device so later tests start without one.
        CastCommunicationService.connectedDevice = null;
    }

    /**
     * Reads a private BackgroundPlayer field by name; reflection errors become unchecked so the
     * helper works inside lambdas.
     */
    private static Object field(Object service, String name) {
        try {
            Field field = BackgroundPlayer.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void aSecondStartReplacesThePlayerAlsoAfterAFailedTitleFetch() throws Exception {
        // A null title means the stream carries no metadata block, so the title fetch fails.
        try (ServerSocket radio = radio(null)) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundPlayer.class).putExtra("MediaName", "Radio")
                    .putExtra("MediaUrl", "http://www.localhost:" + radio.getLocalPort() + "/radio").putExtra("AutoStart", "true");
            RuntimeEnvironment.getApplication().startService(intent);
            BackgroundPlayer service = (BackgroundPlayer) Robo.runServices().get(BackgroundPlayer.class.getName()).get();
            SimpleExoPlayer old = (SimpleExoPlayer) field(service, "player");
            assertTrue(Robo.idleUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // The metadata timer is cleared once the title fetch gives up, and a position
                // above zero shows the first player is playing.
                return field(service, "metadataTimer") == null && old.getCurrentPosition() > 0;
            }));

            RuntimeEnvironment.getApplication().startService(intent);
            Robo.runServices();
            // A second start with the same intent must build a new player even after the failed
            // fetch.
            assertNotSame(old, field(service, "player"));
            long position = old.getCurrentPosition();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // The old player's position stays put over a second of looper time, so it no longer
            // plays.
            assertEquals(position, old.getCurrentPosition());
            RuntimeEnvironment.getApplication().stopService(intent);
            assertFalse(Robo.running(BackgroundPlayer.class));
        }
    }
}
