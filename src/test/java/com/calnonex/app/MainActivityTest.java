/*
 * Launches MainActivity on Robolectric and checks that each of the five plugins registered in
 * onCreate is reachable on the bridge under its name and is backed by the expected class.
 */
package com.calnonex.app;

import static org.junit.Assert.assertEquals;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchRegistersEveryPluginOnTheBridge() {
        // Host.launch has already run onCreate, so every plugin is registered before the bridge is
        // queried.
        Bridge bridge = Host.launch().getBridge();
        assertEquals(NativeSmsPlugin.class, bridge.getPlugin("NativeSms").getPluginClass());
        assertEquals(NativeBiometricPlugin.class, bridge.getPlugin("NativeBiometric").getPluginClass());
        assertEquals(NativeFcmPlugin.class, bridge.getPlugin("NativeFcm").getPluginClass());
        assertEquals(PrayerWidgetPlugin.class, bridge.getPlugin("PrayerWidget").getPluginClass());
        assertEquals(QuranWidgetPlugin.class, bridge.getPlugin("QuranWidget").getPluginClass());
    }
}
