// Stand-in for Connect SDK 1.6's ConnectableDevice (cast devices, not served here): a device found by
// DiscoveryManager, whose one DeviceService does the work.
package com.connectsdk.device;

import android.os.Handler;
import android.os.Looper;

import com.connectsdk.service.DeviceService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connection events are posted to the main looper, as the real SDK does.
 */
public class ConnectableDevice {
    private final String id;
    private final String friendlyName;
    private final DeviceService service;
    private final DeviceService.PairingType devicePairing;
    private final List<ConnectableDeviceListener> listeners = new CopyOnWriteArrayList<>();
    private DeviceService.PairingType pairingType;
    private boolean connected;

    /** devicePairing is how the device itself asks to be paired (NONE: it does not). */
    public ConnectableDevice(String id, String friendlyName, DeviceService service, DeviceService.PairingType devicePairing) {
        this.id = id;
        this.friendlyName = friendlyName;
        this.service = service;
        this.devicePairing = devicePairing;
    }

    public String getId() {
        return id;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getConnectedServiceNames() {
        return service.getServiceName();
    }

    public DeviceService getServiceByName(String serviceName) {
        return service.getServiceName().equals(serviceName) ? service : null;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean hasCapability(String capability) {
        return service.hasCapability(capability);
    }

    public <T> T getCapability(Class<T> controllerClass) {
        return controllerClass.isInstance(service) ? controllerClass.cast(service) : null;
    }

    public List<ConnectableDeviceListener> getListeners() {
        return listeners;
    }

    public void addListener(ConnectableDeviceListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(ConnectableDeviceListener listener) {
        listeners.remove(listener);
    }

    /** The way to pair that the app asks for; null leaves it to the device. */
    public void setPairingType(DeviceService.PairingType pairingType) {
        this.pairingType = pairingType;
    }

    /**
     * A device that pairs first tells onPairingRequired; a FIRST_SCREEN pairing is then confirmed on the TV
     * at once, the others wait for sendPairingKey. Then the device is ready.
     */
    public void connect() {
        post(() -> {
            if (!connected && devicePairing != DeviceService.PairingType.NONE) {
                DeviceService.PairingType type = pairingType != null ? pairingType : devicePairing;
                for (ConnectableDeviceListener l : listeners) l.onPairingRequired(this, service, type);
                if (type != DeviceService.PairingType.FIRST_SCREEN) return;
            }
            ready();
        });
    }

    /**
     * The key is ignored here, so any key makes the device ready; Connect SDK passes it to the
     * device's services for the TV to check.
     */
    public void sendPairingKey(String pairingKey) {
        post(this::ready);
    }

    public void disconnect() {
        connected = false;
        post(() -> {
            for (ConnectableDeviceListener l : listeners) l.onDeviceDisconnected(this);
        });
    }

    private void ready() {
        connected = true;
        for (ConnectableDeviceListener l : listeners) l.onDeviceReady(this);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
