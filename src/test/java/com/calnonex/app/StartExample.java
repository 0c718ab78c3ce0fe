package com.calnonex.app;

import com.getcapacitor.PluginHandle;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import playservices.PlayServices;

/**
 * The start: launches MainActivity on Robolectric as Android does and prints the plugins its
 * bridge holds. Run: mvn -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        PlayServices.install(RuntimeEnvironment.getApplication()); // the device's Google Play services
        MainActivity activity = Host.launch();
        Field f = activity.getBridge().getClass().getDeclaredField("plugins");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, PluginHandle> plugins = new TreeMap<>((Map<String, PluginHandle>) f.get(activity.getBridge()));
        System.out.println("MainActivity started; its bridge holds these plugins:");
        plugins.forEach((name, handle) -> System.out.println("  " + name + " -> " + handle.getPluginClass().getName()));
    }
}
