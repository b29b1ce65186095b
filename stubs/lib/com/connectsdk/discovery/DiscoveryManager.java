// Stand-in for Connect SDK 1.6's DiscoveryManager (cast devices, not served here): it "finds" the
// devices that the run lists in the system property connectsdk.devices, never devices set by app code.
// Each start() reads the property again: a known device no longer listed is gone (onDeviceRemoved).
//
//   -Dconnectsdk.devices=id|Friendly Name|ServiceName[|PairingType][;id|Friendly Name|ServiceName...]
//
// ServiceName is a service ID: Chromecast, DLNA, FireTV or Roku give the registered service class with that
// ID; any other name (e.g. "webOS TV", AirPlay) gives a plain DeviceService of that name. PairingType is how
// the device asks to be paired when the pairing level is ON: NONE (the default), FIRST_SCREEN (confirmed on
// the TV at once), PIN_CODE or MIXED (ready after sendPairingKey).
// Example: -Dconnectsdk.devices="tv1|Living Room|Chromecast;tv2|Bedroom TV|webOS TV|PIN_CODE"
// Unset or empty: no device is found.
package com.connectsdk.discovery;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.service.DeviceService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryManager {

    public enum PairingLevel {
        OFF,
        ON
    }

    private static DiscoveryManager instance;

    private final List<DiscoveryManagerListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Class<? extends DeviceService>> deviceClasses = new ArrayList<>();
    private final Map<String, ConnectableDevice> allDevices = new LinkedHashMap<>();
    private PairingLevel pairingLevel = PairingLevel.OFF;

    public static synchronized void init(Context context) {
        instance = new DiscoveryManager();
    }

    /**
     * Gives null before init here, while Connect SDK throws an Error telling the caller to call
     * init first.
     */
    public static synchronized DiscoveryManager getInstance() {
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) instance.onDestroy();
    }

    public void addListener(DiscoveryManagerListener listener) {
        listeners.add(listener);
    }

    public void removeListener(DiscoveryManagerListener listener) {
        listeners.remove(listener);
    }

    public void setPairingLevel(PairingLevel pairingLevel) {
        this.pairingLevel = pairingLevel;
    }

    /**
     * discoveryClass is ignored here, whereas Connect SDK runs that provider's search; here the
     * class counts only through its ID field in newService.
     */
    public void registerDeviceService(Class<? extends DeviceService> deviceClass, Class<? extends DiscoveryProvider> discoveryClass) {
        deviceClasses.add(deviceClass);
    }

    /** Map of device id to device. */
    public Map<String, ConnectableDevice> getAllDevices() {
        return allDevices;
    }

    /**
     * Finds the listed devices not yet known and posts onDeviceAdded for each to the main looper; known
     * devices no longer listed are forgotten, with onDeviceRemoved posted for each (a TV that went away).
     */
    public void start() {
        String listed = ";" + System.getProperty("connectsdk.devices", "");
        for (final ConnectableDevice gone : new ArrayList<>(allDevices.values())) {
            if (listed.contains(";" + gone.getId() + "|")) continue;
            allDevices.remove(gone.getId());
            new Handler(Looper.getMainLooper()).post(() -> {
                for (DiscoveryManagerListener l : listeners) l.onDeviceRemoved(this, gone);
            });
        }
        for (String entry : System.getProperty("connectsdk.devices", "").split(";")) {
            String[] fields = entry.split("\\|");
            if (entry.isEmpty() || allDevices.containsKey(fields[0])) continue;
            DeviceService.PairingType pairing = fields.length > 3 && pairingLevel == PairingLevel.ON
                    ? DeviceService.PairingType.valueOf(fields[3]) : DeviceService.PairingType.NONE;
            final ConnectableDevice device = new ConnectableDevice(fields[0], fields[1], newService(fields[2]), pairing);
            allDevices.put(fields[0], device);
            new Handler(Looper.getMainLooper()).post(() -> {
                for (DiscoveryManagerListener l : listeners) l.onDeviceAdded(this, device);
            });
        }
    }

    /** The search is the single pass of start(); found devices stay known, as after the real one stops. */
    public void stop() {
    }

    public void onDestroy() {
        listeners.clear();
        allDevices.clear();
    }

    private DeviceService newService(String serviceName) {
        try {
            for (Class<? extends DeviceService> c : deviceClasses) {
                if (serviceName.equals(c.getField("ID").get(null))) return c.getDeclaredConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new DeviceService(serviceName);
    }
}
