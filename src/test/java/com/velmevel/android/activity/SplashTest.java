package com.velmevel.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;

import backend.Backend;

import com.velmevel.android.Robo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    @Test
    public void registersTheDeviceAndOpensMain() throws Exception {
        Intent next = Robo.registered();
        assertEquals(Main.class.getName(), next.getComponent().getClassName());
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("DB", 0);
        long deviceNo = prefs.getLong("DeviceNo", 0);
        assertTrue(deviceNo > 0);
        assertEquals(Backend.deviceHash(deviceNo), prefs.getString("DeviceHash", ""));
        assertTrue(prefs.getString("MediaServerUrl", "").endsWith("/mediaList.php"));
    }
}
