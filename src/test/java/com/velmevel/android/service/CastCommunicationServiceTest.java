/*
 * Robolectric tests of CastCommunicationService against a Connect SDK CastService device, reached
 * through the static CastCommunicationService.connectedDevice that tearDown clears. start connects
 * the device, has it play an MP3, starts the service and keeps the running instance. The panel
 * helper inflates the service's last foreground notification so that its text and play/pause icon
 * can be read. Broadcasts named after the service drive PlayPause and Stop, stopped() drains the
 * stop requests, and volume() asks the device directly. The tests cover the controls, stopping
 * when the TV disconnects, the volume steps of CastVolumeProvider, and a second start releasing
 * what the first one held.
 */
package com.velmevel.android.service;

import static com.velmevel.android.Robo.playState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media.VolumeProviderCompat;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.CastService;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;
import com.velmevel.android.R;
import com.velmevel.android.Robo;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class CastCommunicationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The device's own service; volume() queries it directly rather than going through the service
     * under test.
     */
    private final DeviceService service = new CastService();
    private ConnectableDevice tv;
    private CastCommunicationService running;

    @After
    public void tearDown() {
        CastCommunicationService.connectedDevice = null;
        // Tests that destroy the service themselves set running to null, so onDestroy is not
        // called a second time here.
        if (running != null) running.onDestroy();
    }

    /** Starts the service for a connected TV that plays a show and tells its state only when asked. */
    private void start() throws Exception {
        tv = new ConnectableDevice("tv1", "Living Room", service, DeviceService.PairingType.NONE) {
            @Override
            public boolean hasCapability(String capability) {
                // Every capability whose name ends in Subscribe is reported as missing, so the
                // service can learn the TV's state only by asking.
                return !capability.endsWith("Subscribe") && super.hasCapability(capability);
            }
        };
        // Assigned before startService, so the service can find this device when it starts.
        CastCommunicationService.connectedDevice = tv;
        tv.connect();
        // The device is already playing the MP3 when the service starts.
        service.playMedia(new MediaInfo.Builder("https://www.localhost/media/sample.mp3", "audio/mpeg").build(), false, null);
        app.startService(new Intent(app, CastCommunicationService.class));
        running = (CastCommunicationService) Robo.runServices().get(CastCommunicationService.class.getName()).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View panel() {
        // RemoteViews.apply inflates a fresh view from the last notification on each call, so
        // every read sees the current panel.
        return shadowOf(running).getLastForegroundNotification().contentView.apply(app, null);
    }

    private int playPauseIcon() {
        return shadowOf(((ImageButton) panel().findViewById(R.id.notificationPlayPauseButton)).getDrawable()).getCreatedFromResId();
    }

    private void send(String action) {
        // For example, PlayPause becomes <package>.receiver.CastCommunicationServicePlayPause; the
        // looper is idled so the receiver runs before the test checks anything.
        app.sendBroadcast(new Intent(app.getPackageName() + ".receiver.CastCommunicationService" + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> stopped() {
        List<String> names = new ArrayList<>();
        // Drains every pending stop request, so each call returns only the requests made since the
        // last call; names are short, such as .service.CastCommunicationService.
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) names.add(i.getComponent().getShortClassName());
        return names;
    }

    private float volume() {
        // Idling first lets a pending volume command reach the device; the idle after getVolume
        // delivers the answer, and an error leaves 0.
        shadowOf(Looper.getMainLooper()).idle();
        float[] volume = new float[1];
        service.getVolume(new VolumeControl.VolumeListener() {
            public void onSuccess(Float object) {
                volume[0] = object;
            }

            public void onError(ServiceCommandError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return volume[0];
    }

    @Test
    public void notificationShowsPollsAndControlsTheTv() throws Exception {
        start();
        assertEquals("Connected to Living Room", ((TextView) panel().findViewById(R.id.notificationContent)).getText().toString());
        // The icon shows pause only once the service has asked for and received the playing state.
        assertTrue(Robo.idleUntil(() -> playPauseIcon() == R.drawable.ic_pause_black_24dp));

        send("PlayPause");
        assertEquals(MediaControl.PlayStateStatus.Paused, playState());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, playPauseIcon());

        send("Stop");
        assertFalse(tv.isConnected());
        assertEquals(MediaControl.PlayStateStatus.Idle, playState());
        assertTrue(stopped().contains(".service.CastCommunicationService"));
        running.onDestroy();
        running = null;
        // Destroying the service must also stop LocalMediaService, ProxyService and
        // TranscodeService.
        assertTrue(stopped().containsAll(List.of(".service.LocalMediaService", ".service.ProxyService", ".service.TranscodeService")));
    }

    @Test
    public void stopsWhenTheTvIsGone() throws Exception {
        start();
        tv.disconnect();
        // The test sends no stop; the service must notice the disconnect by itself.
        assertTrue(Robo.idleUntil(() -> stopped().contains(".service.CastCommunicationService")));
    }

    @Test
    public void mediaSessionVolumeSetsTheTvVolume() throws Exception {
        start();
        // The maximum is 25 steps, starting at 3, and a step maps to step/25 of the TV's volume.
        CastVolumeProvider provider = new CastVolumeProvider(running, VolumeProviderCompat.VOLUME_CONTROL_ABSOLUTE, 25, 3);
        provider.onSetVolumeTo(10);
        // 10 of 25 gives 0.4, and adjusting by +1 gives 11 of 25, which is 0.44.
        assertEquals(0.4f, volume(), 0.001f);
        provider.onAdjustVolume(1);
        assertEquals(0.44f, volume(), 0.001f);
        provider.onSetVolumeTo(25);
        provider.onAdjustVolume(1);
        // At 25 a further +1 keeps 1.0, and at 0 a -1 keeps 0, so the volume is clamped at both
        // ends.
        assertEquals(1f, volume(), 0.001f);
        provider.onSetVolumeTo(0);
        provider.onAdjustVolume(-1);
        assertEquals(0f, volume(), 0.001f);
    }

    @Test
    public void aSecondStartLetsGoOfWhatTheFirstHeld() throws Exception {
        start();
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        app.startService(new Intent(app, CastCommunicationService.class));
        Robo.runServices();
        // The first start's wake lock must be released, and only one Wi-Fi lock stays active
        // across both starts.
        assertFalse(wakeLock.isHeld());
        assertEquals(1, shadowOf(app.getSystemService(WifiManager.class)).getActiveLockCount());

        // Once destroyed, no poll of the first start finds the TV gone and stops the service again
        running.onDestroy();
        running = null;
        tv.disconnect();
        // Clears the stop requests already made, so only a request made during the wait counts.
        stopped();
        // Real time passes here rather than looper time, which gives any poll left from the first
        // start the chance to request a stop.
        Thread.sleep(3000);
        assertFalse(stopped().contains(".service.CastCommunicationService"));
    }
}
