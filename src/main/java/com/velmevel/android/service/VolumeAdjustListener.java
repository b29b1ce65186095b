/*
 * Completes one volume-key step: it receives the device's current volume, moves it one step on the
 * 0 to 25 scale, and writes it back.
 */
package com.velmevel.android.service;

import com.connectsdk.service.capability.VolumeControl;
import com.connectsdk.service.command.ServiceCommandError;

class VolumeAdjustListener implements VolumeControl.VolumeListener {
    final CastVolumeProvider provider;
    final int direction;
    final VolumeControl control;

    VolumeAdjustListener(CastVolumeProvider castVolumeProvider, int direction, VolumeControl volumeControl) {
        this.provider = castVolumeProvider;
        this.direction = direction;
        this.control = volumeControl;
    }

    @Override
    public void onSuccess(Float volume) {
        // For example 0.4 becomes step 10, then 11, and 0.44 is sent; at 25 going up or 0 going
        // down the provider is left alone, but the current value is still sent.
        if (direction > 0) {
            if ((int) (volume * 25) < 25) {
                provider.setCurrentVolume((int) (volume * 25) + 1);
            }
        } else if (direction < 0) {
            if ((int) (volume * 25) > 0) {
                provider.setCurrentVolume((int) (volume * 25) - 1);
            }
        }

        if (direction != 0) {
            control.setVolume((float) provider.getCurrentVolume() / 25, null);
        }
    }

    /**
     * Errors are ignored, so the key press is dropped.
     */
    @Override
    public void onError(ServiceCommandError error) {

    }
}
