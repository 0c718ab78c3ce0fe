package com.calnonex.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * يمرّر بيانات ودجت المصحف (آيات الأيام وتقدّم الختمة) من التطبيق إلى الودجت ثم يعيد رسمه.
 */
@CapacitorPlugin(name = "QuranWidget")
public class QuranWidgetPlugin extends Plugin {

    @PluginMethod
    public void update(PluginCall call) {
        QuranWidget.save(getContext(), call.getString("data"));
        QuranWidget.refresh(getContext());
        call.resolve();
    }
}
