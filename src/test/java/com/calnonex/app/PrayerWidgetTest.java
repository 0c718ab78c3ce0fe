/*
 * Robolectric tests for the prayer-times home-screen widget, covering both the web-side
 * "PrayerWidget.update" call and the system update and alarm paths. Each drawing test records the
 * clock before acting, then rebuilds the expected labels from a PrayerCalc built the same way and
 * compares them with the placed widget's views. The tests also check the alarms that are left
 * scheduled, which are a one-minute repeating tick and a one-shot alarm after the next prayer, and
 * the lock-screen card notification.
 */
package com.calnonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class PrayerWidgetTest {

    /**
     * Settings in the JSON form the web side sends; mecca() builds the matching PrayerCalc by
     * hand, and its "dhuhr":3 offset becomes offsets[2].
     */
    private static final String MECCA = "{\"lat\":21.4225,\"lng\":39.8262,\"fajrAngle\":18.5,"
        + "\"ishaMin\":90,\"asr\":1,\"offsets\":{\"dhuhr\":3},\"city\":\"مكة\"}";
    /**
     * Widget cells in PrayerCalc.NAMES order, so CELLS[i] shows prayer i.
     */
    private static final int[] CELLS = {R.id.pw_fajr, R.id.pw_sunrise, R.id.pw_dhuhr, R.id.pw_asr, R.id.pw_maghrib, R.id.pw_isha};

    private Context ctx;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // A shadow of the app's AppWidgetManager, used to place widgets and read the views they
        // were drawn with.
        widgets = shadowOf(AppWidgetManager.getInstance(ctx));
    }

    private static PrayerCalc mecca() {
        PrayerCalc c = new PrayerCalc();
        c.lat = 21.4225;
        c.lng = 39.8262;
        c.fajrAngle = 18.5;
        c.ishaMin = 90;
        c.offsets[2] = 3;
        return c;
    }

    /**
     * Uses 12-hour time with no AM/PM marker, so 13:05 reads "1:05".
     */
    private static String hm(long t) {
        return new SimpleDateFormat("h:mm", Locale.US).format(new Date(t));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** {index, time} of the prayer after `now`, sunrise left out: tomorrow's fajr after isha. */
    private static long[] next(PrayerCalc c, long now) {
        long[] t = c.times(Calendar.getInstance());
        // Index 1, sunrise, is skipped. If now is past today's isha (index 5), no index matches
        // and the result is index 0 with tomorrow's fajr.
        for (int i : new int[] {0, 2, 3, 4, 5}) if (t[i] > now) return new long[] {i, t[i]};
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        return new long[] {0, c.times(tomorrow)[0]};
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * Returns the first alarm that has a repeat interval when wanted is true, or the first
     * one-shot alarm when it is false, and null if there is none.
     */
    private static ScheduledAlarm repeating(List<ScheduledAlarm> alarms, boolean wanted) {
        for (ScheduledAlarm a : alarms) if ((a.getIntervalMs() > 0) == wanted) return a;
        return null;
    }

    /** A countdown to `at`, read between `before` and `after`. */
    private static void assertLeft(String prefix, long at, long before, long after, String shown) {
        // The clock keeps running while the widget draws, so a minute boundary may fall between
        // before and after. Either rounded value is accepted.
        assertTrue(shown, shown.equals(prefix + PrayerUpdater.left(at - before))
            || shown.equals(prefix + PrayerUpdater.left(at - after)));
    }

    /** What the placed widget shows for `c` at the current moment, with the city line given. */
    private static void assertDrawn(View w, PrayerCalc c, String city, long before) {
        long after = System.currentTimeMillis();
        long[] n = next(c, before);
        assertEquals("القادمة: " + PrayerCalc.NAMES[(int) n[0]] + " " + hm(n[1]), text(w, R.id.pw_next));
        assertLeft("", n[1], before, after, text(w, R.id.pw_left));
        long[] t = c.times(Calendar.getInstance());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        long[] t2 = c.times(tomorrow);
        // If today's fajr is already past, the countdown targets tomorrow's fajr; the iftar
        // countdown does the same with maghrib, index 4.
        assertLeft("الإمساك بعد ", t[0] > before ? t[0] : t2[0], before, after, text(w, R.id.pw_imsak));
        assertLeft("الإفطار بعد ", t[4] > before ? t[4] : t2[4], before, after, text(w, R.id.pw_iftar));
        for (int i = 0; i < 6; i++) {
            TextView cell = w.findViewById(CELLS[i]);
            assertEquals(PrayerCalc.NAMES[i] + "\n" + hm(t[i]), cell.getText().toString());
            // A background is the highlight, and only the cell whose index equals next()'s index
            // may have one.
            assertEquals("only the next prayer is highlighted", i == n[0], cell.getBackground() != null);
        }
        // The city line joins the Hijri date and the city with a bullet separator; with no city it
        // ends in the separator.
        assertEquals(PrayerUpdater.hijri(Calendar.getInstance()) + "  •  " + city, text(w, R.id.pw_city));
    }

    @Test
    public void updateFromTheWebSideDrawsTheWidgetTheCardAndTheAlarms() throws Exception {
        MainActivity activity = Host.launch();
        int id = widgets.createWidget(PrayerWidget.class, R.layout.prayer_widget);
        long before = System.currentTimeMillis();
        JSONObject data = new JSONObject().put("settings", MECCA).put("lockCard", true);
        Host.Web web = Host.call(activity, "PrayerWidget", "update", data.toString());

        assertNotNull(web.result);
        assertDrawn(widgets.getViewFor(id), mecca(), "مكة", before);
        long nextAt = next(mecca(), before)[1];

        List<ScheduledAlarm> alarms = alarms();
        // Because a widget is placed, a repeating tick every 60,000 ms is expected.
        assertEquals(60_000L, repeating(alarms, true).getIntervalMs());
        // The one-shot alarm is expected one minute after the next prayer.
        assertEquals(nextAt + 60_000L, repeating(alarms, false).getTriggerAtMs());

        Notification card = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification(PrayerUpdater.NOTIF_ID);
        // The card's title must match the widget's next-prayer line.
        assertEquals(text(widgets.getViewFor(id), R.id.pw_next), card.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(PrayerUpdater.CHANNEL, card.getChannelId());
    }

    @Test
    public void lockCardOffRemovesTheCardAndNoWidgetStopsTheTick() throws Exception {
        MainActivity activity = Host.launch();
        Host.call(activity, "PrayerWidget", "update", new JSONObject().put("settings", MECCA).toString());
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(PrayerUpdater.NOTIF_ID));

        // This call passes no settings, only lockCard false.
        Host.call(activity, "PrayerWidget", "update", "{\"lockCard\":false}");
        assertNull(shadowOf(nm).getNotification(PrayerUpdater.NOTIF_ID));
        // No widget was placed in this test, so only the one-shot alarm should remain.
        assertNull("no minute tick without a placed widget", repeating(alarms(), true));
        assertNotNull(repeating(alarms(), false));
    }

    @Test
    public void unparsableSettingsDrawTheDefaults() throws Exception {
        MainActivity activity = Host.launch();
        int id = widgets.createWidget(PrayerWidget.class, R.layout.prayer_widget);
        long before = System.currentTimeMillis();
        // The settings value is a string that is not valid JSON, so the widget should draw a
        // default PrayerCalc and an empty city.
        Host.Web web = Host.call(activity, "PrayerWidget", "update", "{\"settings\":\"{not json\"}");
        assertNotNull(web.result);
        assertDrawn(widgets.getViewFor(id), new PrayerCalc(), "", before);
    }

    @Test
    public void systemUpdateDrawsThePlacedWidget() {
        PrayerUpdater.save(ctx, MECCA, true);
        long before = System.currentTimeMillis();
        int id = widgets.createWidget(PrayerWidget.class, R.layout.prayer_widget); // calls onUpdate
        assertDrawn(widgets.getViewFor(id), mecca(), "مكة", before);
    }

    @Test
    public void firedAlarmRedrawsAndSetsTheNextAlarm() throws Exception {
        int id = widgets.createWidget(PrayerWidget.class, R.layout.prayer_widget);
        PrayerUpdater.save(ctx, MECCA, false);
        // The fired one-shot alarm is cancelled first, so the one-shot found after the send can
        // only be one set by the receiver.
        ScheduledAlarm fired = repeating(alarms(), false);
        ((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).cancel(fired.operation);
        long before = System.currentTimeMillis();

        fired.operation.send();
        // Runs the broadcast that the PendingIntent queued on the main looper before the views are
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertDrawn(widgets.getViewFor(id), mecca(), "مكة", before);
        assertEquals(next(mecca(), before)[1] + 60_000L, repeating(alarms(), false).getTriggerAtMs());
    }

    @Test
    public void leftRoundsUpToMinutesAndShowsHoursFromAnHour() {
        // 60,001 ms is just over one minute and rounds up to 2 minutes. From 60 minutes on the
        // format is h:mm, so 125 minutes gives 2:05. A negative span shows 0 minutes.
        assertEquals("2 د", PrayerUpdater.left(60_001));
        assertEquals("1:00", PrayerUpdater.left(60 * 60_000));
        assertEquals("2:05", PrayerUpdater.left(125 * 60_000));
        assertEquals("0 د", PrayerUpdater.left(-90_000));
    }

    @Test
    public void hijriGivesTheDayNameAndTheUmmAlQuraDate() {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field first, so seconds and milliseconds do not carry over from the
        // current time.
        c.clear();
        c.set(2026, Calendar.MARCH, 15, 12, 0);
        assertEquals("الأحد 26 رمضان 1447 هـ", PrayerUpdater.hijri(c));
    }
}
