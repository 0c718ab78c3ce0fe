/*
 * Shows a daily verse and khatma progress in each placed Quran widget from JSON that the app
 * stores through save. refresh reads the stored "data" object, picks the verse whose date has been
 * reached, and draws every instance. onUpdate only delegates to refresh. It does no network
 * access; content changes only when new JSON is saved.
 */
package com.calnonex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ودجت الشاشة الرئيسية للمصحف: يعرض آية اليوم ونسبة إنجاز الختمة
 * من بيانات محفوظة محلياً، ولا يحتاج الودجت إلى الشبكة.
 */
public class QuranWidget extends AppWidgetProvider {

    /**
     * Separate preferences file from the prayer widget's, holding a single "data" key.
     */
    static final String PREFS = "manar_quran_widget";

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        refresh(ctx);
    }

    /** يحفظ بيانات الودجت */
    static void save(Context ctx, String json) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("data", json).apply();
    }

    static void refresh(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, QuranWidget.class));
        // With no widget placed, nothing is read or parsed.
        if (ids == null || ids.length == 0) return;

        SharedPreferences sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Placeholder verse and empty reference stay in place when data is missing or malformed.
        String ayah = "افتح التطبيق مرة ليظهر هنا ورد اليوم";
        String ref = "";
        String kh = null;
        int khPct = 0;
        try {
            JSONObject o = new JSONObject(sp.getString("data", "{}"));
            // Zero-padded yyyy-MM-dd strings compare lexicographically in date order, which the
            // loop relies on.
            String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
            JSONArray a = o.optJSONArray("ayahs");
            if (a != null && a.length() > 0) {
                JSONObject pick = a.getJSONObject(0);
                // Keeps the last entry in array order whose "d" is not after today. Example:
                // entries for yesterday, today and tomorrow pick today's; if all are in the
                // future, the first entry stays. A missing "d" reads as "" and always qualifies.
                for (int i = 0; i < a.length(); i++) {
                    JSONObject it = a.getJSONObject(i);
                    if (it.optString("d").compareTo(today) <= 0) pick = it;
                }
                ayah = pick.optString("t");
                ref = pick.optString("r");
            }
            // No "kh" object hides the row; an object without "text" still shows it, with empty
            // text.
            JSONObject k = o.optJSONObject("kh");
            if (k != null) {
                kh = k.optString("text");
                khPct = k.optInt("progress", 0);
            }
        } catch (Exception ignored) {}

        for (int id : ids) {
            RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.quran_widget);
            // The verse is wrapped in ornate parenthesis characters.
            rv.setTextViewText(R.id.qw_ayah, "\uFD3F" + ayah + "\uFD3E");
            rv.setTextViewText(R.id.qw_ref, ref);
            if (kh != null) {
                rv.setViewVisibility(R.id.qw_kh_row, View.VISIBLE);
                rv.setTextViewText(R.id.qw_kh, kh);
                // Max 100 means progress is read as a percentage.
                rv.setProgressBar(R.id.qw_kh_bar, 100, khPct, false);
            } else {
                rv.setViewVisibility(R.id.qw_kh_row, View.GONE);
            }
            Intent open = new Intent(ctx, MainActivity.class);
            // Request code 3 keeps this tap PendingIntent apart from the prayer widget's and the
            // notification's.
            rv.setOnClickPendingIntent(R.id.qw_root, PendingIntent.getActivity(ctx, 3, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            mgr.updateAppWidget(id, rv);
        }
    }
}
