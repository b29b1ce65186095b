/*
 * Turns the media session's volume requests into commands for the shared cast device, on a 0 to 25
 * step scale. A relative key press reads the device's volume first and leaves the step to
 * VolumeAdjustListener, while an absolute request is sent straight away.
 */
package com.velmevel.android.service;

import androidx.media.VolumeProviderCompat;

import com.connectsdk.service.capability.VolumeControl;

class CastVolumeProvider extends VolumeProviderCompat {
    /**
     * The service argument is not stored; the mode, maximum and current step go to the superclass.
     */
    CastVolumeProvider(CastCommunicationService castCommunicationService, int volumeControlAbsolute, int max, int current) {
        super(volumeControlAbsolute, max, current);
    }

    @Override
    public void onAdjustVolume(int direction) {
        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            boolean hasCapability_Vol_Get = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Get");
            boolean hasCapability_Vol_Set = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Set");
            final VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability(VolumeControl.class);
            // Stepping needs both get and set, because the new step is worked out from the
            // device's own current volume rather than the local value.
            if (volumeControl != null && hasCapability_Vol_Get && hasCapability_Vol_Set) {
                volumeControl.getVolume(new VolumeAdjustListener(this, direction, volumeControl));
            }
        }
    }

    @Override
    public void onSetVolumeTo(int volume) {
        super.onSetVolumeTo(volume);

        if (CastCommunicationService.connectedDevice != null && CastCommunicationService.connectedDevice.isConnected()) {
            boolean hasCapability_Vol_Set = CastCommunicationService.connectedDevice.hasCapability("VolumeControl.Set");
            final VolumeControl volumeControl = CastCommunicationService.connectedDevice.getCapability(VolumeControl.class);
            if (volumeControl != null && hasCapability_Vol_Set) {
                // The local step is updated first, so that the device receives the value the
                // session now holds, for example 13 / 25 = 0.52.
                setCurrentVolume(volume);
                volumeControl.setVolume((float) getCurrentVolume() / 25, null);
            }
        }
    }
}
