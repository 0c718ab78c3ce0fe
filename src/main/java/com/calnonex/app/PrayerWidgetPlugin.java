package com.calnonex.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * جسر بين لوحة الإعدادات في التطبيق وبرمجة الودجت الأصلية.
 * تتلقى الإعدادات (الموقع، زوايا الصلاة…) وتحفظها ثم تعيد رسم الودجت وجدولة المنبّه.
 */
@CapacitorPlugin(name = "PrayerWidget")
public class PrayerWidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        String settings = call.getString("settings"); // null = تبقى الإعدادات المحفوظة
        // A missing value defaults to true, and a null is also treated as true below.
        Boolean lockCard = call.getBoolean("lockCard", true);
        PrayerUpdater.save(getContext(), settings, lockCard == null || lockCard);
        // The settings are saved first so refresh() reads them. The save stays in place even if
        // refresh fails and the call is rejected.
        try {
            PrayerUpdater.refresh(getContext());
        } catch (Exception e) {
            call.reject(e.getMessage());
            return;
        }
        call.resolve(new JSObject());
    }
}
