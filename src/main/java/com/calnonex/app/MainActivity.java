package com.calnonex.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * الشاشة الرئيسية: واجهة الويب داخل جسر Capacitor مع الإضافات الأصلية.
 */
public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before the bridge is built in super.onCreate.
        registerPlugin(NativeSmsPlugin.class);
        registerPlugin(NativeBiometricPlugin.class);
        registerPlugin(NativeFcmPlugin.class);
        registerPlugin(PrayerWidgetPlugin.class);
        registerPlugin(QuranWidgetPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
