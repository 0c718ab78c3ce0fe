/*
 * Robolectric tests for the daily-ayah widget. Each test sends ayahs dated relative to today,
 * together with optional khatma progress, through the web-side "QuranWidget.update" call. It then
 * reads the placed widget, checking the chosen ayah, its reference, whether the khatma row is
 * shown, and that a tap opens MainActivity.
 */
package com.calnonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class QuranWidgetTest {

    private static String day(int fromToday) {
        // Each day is taken as 86,400,000 ms from now and formatted as yyyy-MM-dd, so fromToday =
        // -1 gives yesterday's date.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(System.currentTimeMillis() + fromToday * 86_400_000L));
    }

    private static JSONObject ayah(int fromToday, String text, String ref) throws Exception {
        // Keys: d is the date, t the text and r the reference.
        return new JSONObject().put("d", day(fromToday)).put("t", text).put("r", ref);
    }

    private static String text(View w, int id) {
        return ((TextView) w.findViewById(id)).getText().toString();
    }

    @Test
    public void updateFromTheWebSideShowsTodaysAyahAndTheKhatma() throws Exception {
        MainActivity activity = Host.launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int id = widgets.createWidget(QuranWidget.class, R.layout.quran_widget);
        // Before any update, the widget shows a placeholder between the same ornate brackets that
        // wrap an ayah.
        assertEquals("\uFD3Fافتح التطبيق مرة ليظهر هنا ورد اليوم\uFD3E", text(widgets.getViewFor(id), R.id.qw_ayah));

        JSONObject data = new JSONObject()
            .put("ayahs", new JSONArray().put(ayah(-1, "أمس", "البقرة 1")).put(ayah(0, "اليوم", "البقرة 2"))
                .put(ayah(1, "غداً", "البقرة 3")))
            .put("kh", new JSONObject().put("text", "الختمة: الجزء 12").put("progress", 40));
        // The ayah data goes in as a JSON string nested under "data", not as an object.
        Host.Web web = Host.call(activity, "QuranWidget", "update", new JSONObject().put("data", data.toString()).toString());

        View w = widgets.getViewFor(id);
        assertNotNull(web.result);
        // Among yesterday, today and tomorrow, only today's entry is shown.
        assertEquals("\uFD3Fاليوم\uFD3E", text(w, R.id.qw_ayah));
        assertEquals("البقرة 2", text(w, R.id.qw_ref));
        assertEquals(View.VISIBLE, w.findViewById(R.id.qw_kh_row).getVisibility());
        assertEquals("الختمة: الجزء 12", text(w, R.id.qw_kh));
        assertEquals(40, ((ProgressBar) w.findViewById(R.id.qw_kh_bar)).getProgress());

        // Tapping the root view must start MainActivity.
        w.findViewById(R.id.qw_root).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void withoutKhatmaTheRowIsHiddenAndAPastAyahStays() throws Exception {
        MainActivity activity = Host.launch();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
        int id = widgets.createWidget(QuranWidget.class, R.layout.quran_widget);
        // The only ayah is dated three days ago, and there is no "kh" key.
        JSONObject data = new JSONObject().put("ayahs", new JSONArray().put(ayah(-3, "قبل ثلاث", "آل عمران 7")));
        Host.call(activity, "QuranWidget", "update", new JSONObject().put("data", data.toString()).toString());

        View w = widgets.getViewFor(id);
        // With no entry for today, the older ayah is still shown.
        assertEquals("\uFD3Fقبل ثلاث\uFD3E", text(w, R.id.qw_ayah));
        assertEquals(View.GONE, w.findViewById(R.id.qw_kh_row).getVisibility());
    }
}
