package com.calnonex.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * ودجت الشاشة الرئيسية: أوقات الصلاة + الإمساك/الإفطار + التاريخ الهجري —
 * يُحسب محلياً ولا يحتاج فتح التطبيق.
 */
public class PrayerWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Any failure is swallowed, so a broken refresh leaves the widget as it was instead of
        // crashing the broadcast.
        try {
            PrayerUpdater.refresh(ctx); // يرسم + يجدول المنبّه + ينشئ القناة
        } catch (Exception ignored) {}
    }
}
