/*
 * Keeps one static map of ServiceControllers by class name and replays Robolectric's recorded
 * start and stop intents against it, so tests can treat services as really running. The map resets
 * whenever a new Application appears. The other helpers pump the main looper until a condition
 * holds, walk Splash through registration and open Main, and put a connected TV into
 * CastCommunicationService's static field. They also read back, through the TV's capabilities,
 * what it plays and its play state; those two assume connect ran first.
 */
package com.velmevel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import backend.Backend;

import com.connectsdk.core.MediaInfo;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.velmevel.android.activity.Main;
import com.velmevel.android.activity.Splash;
import com.velmevel.android.service.CastCommunicationService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/** Shared steps of the tests: waiting for the app's threads, a device registered through Splash, a connected TV. */
public final class Robo {
    /**
     * The Application the map belongs to; a different one means a new test has begun.
     */
    private static Application application;
    /**
     * Running services by class name, kept in the order they were first started.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();

    private Robo() {
    }

    /**
     * Does what the system does with the services the app starts and stops (Robolectric only
     * records the intents): creates and starts each, destroys each stopped one, and lists the
     * running ones where ActivityManager.getRunningServices finds them. Returns the running ones.
     */
    public static Map<String, ServiceController<? extends Service>> runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (app != application) {
            // a new test: the services of the last one end with it
            application = app;
            // The old controllers are destroyed so services from the last test let go of their
            // ports and locks.
            for (ServiceController<? extends Service> controller : services.values()) {
                controller.destroy();
            }
            services.clear();
        }
        ShadowApplication shadow = shadowOf(app);
        // Stops are handled before starts. A service stopped and started again since the last call
        // therefore ends with a new controller and a fresh onCreate.
        for (Intent intent; (intent = shadow.getNextStoppedService()) != null; ) {
            // A stop for a service that is not in the map is ignored.
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) {
                stopped.destroy();
            }
        }
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // Only the first start builds and creates the service; later starts reuse the same
            // instance.
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            // Every start is delivered with its own intent, flags 0 and start id 1.
            controller.withIntent(intent).startCommand(0, 1);
        }
        // A service that called stopSelf is destroyed and dropped. destroy returns its controller,
        // so the condition is true exactly for the self-stopped ones, and the && skips destroy for
        // all others.
        services.values().removeIf(controller -> shadowOf(controller.get()).isStoppedBySelf() && controller.destroy() != null);
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, name);
            running.add(info);
        }
        // Published to the shadow ActivityManager so app code asking for running services sees the
        // same list.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(running);
        return services;
    }

    /** Whether the service runs once runServices has done the system's part. */
    public static boolean running(Class<? extends Service> service) {
        try {
            // Each check first applies pending starts and stops.
            return runServices().containsKey(service.getName());
        } catch (Exception e) {
            // Checked exceptions are wrapped so this can be used inside plain conditions.
            throw new RuntimeException(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the app's threads post back to it), at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // The condition is checked after every idle, the first one included, so a condition that
        // already holds returns at once without sleeping.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    /** Accepts the licence and lets Splash register the device with the backend; returns the intent Splash started. */
    public static Intent registered() throws Exception {
        Backend.start();
        // the Main of an earlier test is gone: its socket closes as in Main.onDestroy
        if (Main.socket != null) {
            Main.socket.disconnect();
            Main.socket = null;
        }
        // Clears services left from an earlier test before Splash runs.
        runServices();
        Context context = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the value is stored before Splash reads it.
        context.getSharedPreferences("DB", 0).edit()
                .putBoolean(context.getString(R.string.license_agreement_LastUpdate), true).commit();
        Activity splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent[] next = new Intent[1];
        // The holder array lets the lambda hand out the intent. It stays null if Splash starts
        // nothing within ten seconds, and null is then returned.
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Main opened on the registered device, once it holds the backend's seven items. */
    public static Main main() throws Exception {
        Main main = Robolectric.buildActivity(Main.class, registered()).setup().get();
        // Fails unless Main's static list holds exactly seven items within the wait.
        assertTrue(idleUntil(() -> Main.mediaItems.size() == 7));
        return main;
    }

    /** A TV of that service found and connected, as after the picker. */
    public static void connect(DeviceService service) {
        // No pairing is needed, so no dialog appears. The idle below runs any main-looper work
        // that connect queued before the test goes on.
        CastCommunicationService.connectedDevice = new ConnectableDevice("tv1", "Living Room", service, DeviceService.PairingType.NONE);
        CastCommunicationService.connectedDevice.connect();
        idle();
    }

    /** What the connected TV says it plays (null: nothing). */
    public static MediaInfo playing() {
        // The holder array lets the anonymous listener hand out its answer. It stays null on
        // error, or if no answer came by the idle below.
        MediaInfo[] info = new MediaInfo[1];
        CastCommunicationService.connectedDevice.getCapability(MediaPlayer.class).getMediaInfo(new MediaPlayer.MediaInfoListener() {
            public void onSuccess(MediaInfo object) {
                info[0] = object;
            }

            public void onError(ServiceCommandError error) {
            }
        });
        idle();
        return info[0];
    }

    public static MediaControl.PlayStateStatus playState() {
        // Works like playing: the result is null when the state is not known after one idle.
        MediaControl.PlayStateStatus[] state = new MediaControl.PlayStateStatus[1];
        CastCommunicationService.connectedDevice.getCapability(MediaControl.class).getPlayState(new MediaControl.PlayStateListener() {
            public void onSuccess(MediaControl.PlayStateStatus object) {
                state[0] = object;
            }

            public void onError(ServiceCommandError error) {
            }
        });
        idle();
        return state[0];
    }
}
