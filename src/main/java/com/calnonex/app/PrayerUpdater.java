/*
 * Computes today's prayer times from saved settings and shows them in every placed prayer widget
 * and, optionally, in an ongoing lock-screen notification. refresh is the single entry point: calc
 * builds a PrayerCalc from the JSON settings, the resulting times array decides the next prayer,
 * and one set of formatted times feeds both the widget and the notification. refresh then
 * schedules two broadcasts to PrayerAlarmReceiver: a per-minute repeating tick while widgets
 * exist, and a one-shot wake-up a minute after the next prayer. save writes the SharedPreferences
 * file that calc, city and lockCard read, so calling save before refresh is what makes new
 * settings appear.
 */
package com.calnonex.app;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * يحسب مواقيت الصلاة محلياً ويرسمها على ودجت الشاشة الرئيسية وبطاقة شاشة القفل،
 * ويجدول منبّهاً بعد موعد الصلاة القادمة. لا يعتمد على الإنترنت.
 */
public final class PrayerUpdater {

    /**
     * SharedPreferences file shared by every reader here; it holds a JSON string under "settings"
     * and a boolean under "lockCard".
     */
    static final String PREFS = "manar_prayer";
    static final String CHANNEL = "prayer_status";
    /**
     * Fixed id, so each refresh replaces the same notification and the cancel call can remove it.
     */
    static final int NOTIF_ID = 7301;

    /** أسماء الأشهر الهجرية */
    static final String[] HIJRI_MONTHS = {
        "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
        "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
    };
    /**
     * Indexed by DAY_OF_WEEK - 1, because Calendar.SUNDAY is 1, so Sunday sits at slot 0.
     */
    static final String[] DAYS = {
        "الأحد", "الإثنين", "الثلاثاء", "الأربعاء", "الخميس", "الجمعة", "السبت"
    };

    /**
     * Starts from PrayerCalc's defaults and overrides only what the JSON holds. lat, lng and the
     * two angles fall back to the current field values, while ishaMin, asr and offsets fall back
     * to fixed 0, 1 and 0. If parsing throws, the fields already set are kept.
     */
    static PrayerCalc calc(Context ctx) {
        PrayerCalc c = new PrayerCalc();
        try {
            String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("settings", null);
            if (s != null) {
                JSONObject o = new JSONObject(s);
                c.lat = o.optDouble("lat", c.lat);
                c.lng = o.optDouble("lng", c.lng);
                c.fajrAngle = o.optDouble("fajrAngle", c.fajrAngle);
                c.ishaAngle = o.optDouble("ishaAngle", c.ishaAngle);
                c.ishaMin = o.optDouble("ishaMin", 0);
                c.asr = o.optInt("asr", 1);
                JSONObject off = o.optJSONObject("offsets");
                if (off != null) {
                    // Offsets are keyed by PrayerCalc.IDS in index order, so offsets[i] pairs with
                    // times slot i; a missing key gives 0.
                    for (int i = 0; i < 6; i++) c.offsets[i] = off.optInt(PrayerCalc.IDS[i], 0);
                }
            }
        } catch (Exception ignored) {}
        return c;
    }

    static String city(Context ctx) {
        try {
            String s = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("settings", null);
            // No saved settings, or no "city" key, gives the default name, but malformed JSON
            // gives an empty string.
            return s != null ? new JSONObject(s).optString("city", "غزة") : "غزة";
        } catch (Exception e) { return ""; }
    }

    /**
     * Defaults to true, so the lock-screen card is shown until the user saves false.
     */
    static boolean lockCard(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("lockCard", true);
    }

    /**
     * يعيد الحساب ويرسم الودجت ويعيد جدولة المنبّه الدقيق.
     */
    public static void refresh(Context ctx) {
        PrayerCalc c = calc(ctx);
        Calendar cal = Calendar.getInstance();
        // Six slots in the order of the widget cells below: fajr, sunrise, dhuhr, asr, maghrib,
        // isha.
        long[] t = c.times(cal);
        long now = System.currentTimeMillis();

        // الصلاة القادمة (نتجاهل الشروق)
        int nextIdx = -1;
        // Picks the first slot strictly later than now, skipping slot 1. Example: at 13:00 with
        // dhuhr at 12:30 and asr at 15:45, nextIdx becomes 3.
        for (int i = 0; i < 6; i++) {
            if (i == 1) continue;
            if (t[i] > now) { nextIdx = i; break; }
        }
        long nextAt;
        // Every prayer today has passed, so the next one is tomorrow's fajr; the clone keeps cal
        // on today for the shown times and the hijri line.
        if (nextIdx == -1) {
            Calendar tom = (Calendar) cal.clone();
            tom.add(Calendar.DATE, 1);
            nextAt = c.times(tom)[0];
            nextIdx = 0;
        } else {
            nextAt = t[nextIdx];
        }

        // 12-hour time with no AM/PM marker; Locale.US keeps ASCII digits.
        SimpleDateFormat fmt = new SimpleDateFormat("h:mm", Locale.US);
        String[] shown = new String[6];
        for (int i = 0; i < 6; i++) shown[i] = fmt.format(new Date(t[i]));

        // إمساك وإفطار: أقرب وقت قادم (إن انقضى وقت اليوم فيُحسب للغد)
        Calendar tom = (Calendar) cal.clone();
        tom.add(Calendar.DATE, 1);
        // Imsak uses slot 0 and iftar slot 4; each switches to tomorrow's value once today's has
        // passed, so the countdown targets the coming occurrence.
        long imsakAt = t[0] > now ? t[0] : c.times(tom)[0];
        long iftarAt = t[4] > now ? t[4] : c.times(tom)[4];

        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // May be empty when no widget is placed; the loop is then skipped and the tick alarm is
        // cancelled below.
        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, PrayerWidget.class));
        for (int id : ids) {
            RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.prayer_widget);
            v.setTextViewText(R.id.pw_next, "القادمة: " + PrayerCalc.NAMES[nextIdx] + " " + fmt.format(new Date(nextAt)));
            v.setTextViewText(R.id.pw_left, left(nextAt - now));
            v.setTextViewText(R.id.pw_imsak, "الإمساك بعد " + left(imsakAt - now));
            v.setTextViewText(R.id.pw_iftar, "الإفطار بعد " + left(iftarAt - now));
            int[] cells = {R.id.pw_fajr, R.id.pw_sunrise, R.id.pw_dhuhr, R.id.pw_asr, R.id.pw_maghrib, R.id.pw_isha};
            for (int i = 0; i < 6; i++) {
                v.setTextViewText(cells[i], PrayerCalc.NAMES[i] + "\n" + shown[i]);
                // الخانة القادمة مُبرزة بخلفية، والباقي بلا خلفية
                v.setInt(cells[i], "setBackgroundResource",
                    i == nextIdx ? R.drawable.prayer_widget_next : 0);
            }
            v.setTextViewText(R.id.pw_city, hijri(cal) + "  •  " + city(ctx));
            Intent open = new Intent(ctx, MainActivity.class);
            // Request code 1 keeps this PendingIntent apart from the notification's (2) and the
            // Quran widget's (3), which share the same target.
            v.setOnClickPendingIntent(R.id.pw_root, PendingIntent.getActivity(ctx, 1, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            mgr.updateAppWidget(id, v);
        }

        // تحديث الودجت كل دقيقة ما دام مُضافاً، وإلغاؤه إن لم يوجد
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Same receiver intent as the prayer alarm below, but request code 5 versus 0 makes them
        // separate PendingIntents, so cancelling one leaves the other.
        PendingIntent tick = PendingIntent.getBroadcast(ctx, 5, new Intent(ctx, PrayerAlarmReceiver.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        if (ids.length > 0) {
            // Rounds up to the next whole minute. Example: now = 125,000 gives 2 + 1 = 3 minutes,
            // i.e. 180,000, and the alarm fires at 180,500, just after the boundary.
            // Re-registering with the same PendingIntent replaces the previous schedule.
            long nextMin = ((now / 60000L) + 1) * 60000L; // أول دقيقة قادمة
            am.setRepeating(AlarmManager.RTC, nextMin + 500, 60000L, tick);
        } else {
            am.cancel(tick);
        }

        // بطاقة شاشة القفل: تذكير دائم بموعد الصلاة القادمة
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (lockCard(ctx)) {
            // The channel is created only once; later runs reuse it as the system stored it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL, "الصلاة القادمة",
                    NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("بطاقة على شاشة القفل بموعد الصلاة القادمة");
                ch.setLockscreenVisibility(android.app.Notification.VISIBILITY_PUBLIC);
                ch.setShowBadge(false);
                nm.createNotificationChannel(ch);
            }
            // From API 26 a notification must name a channel, so only the older builder omits it.
            android.app.Notification.Builder nb = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? new android.app.Notification.Builder(ctx, CHANNEL)
                : new android.app.Notification.Builder(ctx);
            // Plain-text line of the five prayers, used as the content text when the custom layout
            // isn't applied.
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                if (i == 1) continue; // الشروق ليس صلاة
                row.append(PrayerCalc.NAMES[i]).append(" ").append(shown[i]).append("   ");
            }
            Intent open = new Intent(ctx, MainActivity.class);
            // تخطيط خاص: عنوان كبير واضح + شبكة الأوقات
            RemoteViews np = new RemoteViews(ctx.getPackageName(), R.layout.prayer_notif);
            np.setTextViewText(R.id.pn_title, "القادمة: " + PrayerCalc.NAMES[nextIdx] + " " + fmt.format(new Date(nextAt)));
            // 0 marks the sunrise slot, which has no cell in the notification layout and is
            // skipped.
            int[] npCells = {R.id.pn_fajr, 0, R.id.pn_dhuhr, R.id.pn_asr, R.id.pn_maghrib, R.id.pn_isha};
            for (int i = 0; i < 6; i++) {
                if (npCells[i] == 0) continue;
                np.setTextViewText(npCells[i], PrayerCalc.NAMES[i] + "\n" + shown[i]);
            }
            // The title matches the widget's "next" line, so both show the same prayer and time.
            nb.setSmallIcon(R.drawable.app_icon)
              .setContentTitle("القادمة: " + PrayerCalc.NAMES[nextIdx] + " " + fmt.format(new Date(nextAt)))
              .setContentText(row.toString().trim())
              // عدّاد حي حتى موعد الصلاة القادمة
              .setWhen(nextAt).setShowWhen(true).setUsesChronometer(true)
              .setOngoing(true).setOnlyAlertOnce(true)
              .setVisibility(android.app.Notification.VISIBILITY_PUBLIC) // تظهر على شاشة القفل
              .setContentIntent(PendingIntent.getActivity(ctx, 2, open,
                  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            // The countdown chronometer and custom views need API 24; older devices show only the
            // standard title and text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                nb.setChronometerCountDown(true); // عدّ تنازلي للصلاة القادمة
                nb.setCustomContentView(np)
                  .setCustomBigContentView(np)
                  .setStyle(new android.app.Notification.DecoratedCustomViewStyle());
            }
            // A SecurityException here is swallowed, so the alarm below is still scheduled.
            try { nm.notify(NOTIF_ID, nb.build()); }
            catch (SecurityException ignored) { /* إشعارات مُعطّلة — الودجت يكفي */ }
        } else {
            // With the card turned off, any card posted earlier is removed.
            nm.cancel(NOTIF_ID); // إزالة البطاقة
        }

        // منبّه دقيق بعد الصلاة القادمة بدقيقة لإعادة الحساب
        // Each refresh replaces this alarm. Firing one minute after the prayer makes the
        // receiver's refresh compute the following prayer, which keeps the chain going.
        PendingIntent azan = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, PrayerAlarmReceiver.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Example: if the next prayer is asr at 15:45, the alarm fires at 15:46, when asr is
        // already past, so that refresh moves on to maghrib.
        long triggerAt = nextAt + 60000L; // بعد الصلاة بدقيقة
        try {
            // On API 31 and later without exact-alarm permission this falls back to an inexact
            // alarm, which can fire late but still triggers a refresh.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, azan);
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, azan);
            }
        } catch (SecurityException se) {
            // Last resort when the exact call throws: a plain alarm.
            am.set(AlarmManager.RTC_WAKEUP, triggerAt, azan);
        }
    }

    /** المدة المتبقية بالدقائق: "5 د"، أو "ساعات:دقائق" من ساعة فأكثر */
    static String left(long ms) {
        // Adding 59,999 before dividing rounds up to whole minutes, and negatives clamp to 0.
        // Example: 61,000 ms gives 2 minutes; 3,720,000 ms gives 62 minutes, shown as "1:02".
        long m = Math.max(0, (ms + 59999) / 60000);
        if (m < 60) return String.format(Locale.US, "%d د", m);
        return String.format(Locale.US, "%d:%02d", m / 60, m % 60);
    }

    /** "الأحد 23 رمضان 1447 هـ" — تاريخ هجري حسابي (تقويم أم القرى عند توفّره) */
    static String hijri(Calendar cal) {
        String day = DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1];
        // The ICU Islamic calendar needs API 24, so older devices get only the day name.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return day;
        try {
            android.icu.util.IslamicCalendar h = new android.icu.util.IslamicCalendar();
            // Uses the Umm al-Qura calculation. ICU months are 0-based, so MONTH indexes
            // HIJRI_MONTHS directly.
            h.setCalculationType(android.icu.util.IslamicCalendar.CalculationType.ISLAMIC_UMALQURA);
            h.setTimeInMillis(cal.getTimeInMillis());
            return String.format(Locale.US, "%s %d %s %d هـ", day, h.get(android.icu.util.Calendar.DAY_OF_MONTH),
                HIJRI_MONTHS[h.get(android.icu.util.Calendar.MONTH)], h.get(android.icu.util.Calendar.YEAR));
        } catch (Exception e) {
            // Any ICU failure degrades to the day name alone.
            return day;
        }
    }

    /** يحفظ الإعدادات وخيار بطاقة شاشة القفل. */
    static void save(Context ctx, String settingsJson, boolean lockCard) {
        // A null settingsJson keeps the stored settings, but lockCard is always overwritten. apply
        // updates the in-memory values at once, so a refresh right after sees them.
        SharedPreferences.Editor ed = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
        if (settingsJson != null) ed.putString("settings", settingsJson);
        ed.putBoolean("lockCard", lockCard);
        ed.apply();
    }
}
