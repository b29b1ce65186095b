// Stand-in for Connect SDK 1.6's VolumeControl (cast devices, not served here): the device volume, 0 to 1.
package com.connectsdk.service.capability;

import com.connectsdk.service.capability.listeners.ResponseListener;
import com.connectsdk.service.command.ServiceSubscription;

public interface VolumeControl {
    String Volume_Get = "VolumeControl.Get";
    String Volume_Set = "VolumeControl.Set";
    String Volume_Subscribe = "VolumeControl.Subscribe";

    void getVolume(VolumeListener listener);

    void setVolume(float volume, ResponseListener<Object> listener);

    ServiceSubscription<VolumeListener> subscribeVolume(VolumeListener listener);

    interface VolumeListener extends ResponseListener<Float> {
    }
}
