package com.calnonex.app;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * حساب مواقيت الصلاة فلكياً من موقع الشمس، دون إنترنت.
 * Times are those of the Calendar's date, as epoch ms, in the order of IDS.
 */
public final class PrayerCalc {

    /** مفاتيح الإزاحات في إعدادات JSON، بترتيب المصفوفات كلها */
    static final String[] IDS = {"fajr", "sunrise", "dhuhr", "asr", "maghrib", "isha"};
    static final String[] NAMES = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    // الافتراضي: غزة
    double lat = 31.5017;
    double lng = 34.4668;
    double fajrAngle = 19.5;
    double ishaAngle = 17.5;
    /** دقائق بعد المغرب للعشاء؛ 0 = بزاوية ishaAngle */
    double ishaMin = 0;
    /** عامل ظل العصر: 1 (الجمهور) أو 2 (الحنفي) */
    int asr = 1;
    /** إزاحة كل وقت بالدقائق */
    int[] offsets = new int[6];

    /** جذر اليوم اليولياني للتاريخ مصحّحاً بخط الطول (مثل الحساب بالتوقيت الشمسي المحلي) */
    private double jDate;

    long[] times(Calendar cal) {
        int y = cal.get(Calendar.YEAR), m = cal.get(Calendar.MONTH) + 1, d = cal.get(Calendar.DAY_OF_MONTH);
        jDate = julian(y, m, d) - lng / (15 * 24.0);

        double dhuhr = midDay(12);
        double fajr = sunAngleTime(fajrAngle, 5, true);
        double sunrise = sunAngleTime(0.833, 6, true);
        double asrT = asrTime(asr, 13);
        double maghrib = sunAngleTime(0.833, 18, false);
        double isha = ishaMin > 0 ? maghrib + ishaMin / 60 : sunAngleTime(ishaAngle, 18, false);
        double[] local = {fajr, sunrise, dhuhr, asrT, maghrib, isha};

        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.clear();
        utc.set(y, m - 1, d);
        long midnight = utc.getTimeInMillis();
        long[] out = new long[6];
        for (int i = 0; i < 6; i++) {
            // التوقيت الشمسي المحلي إلى UTC، ثم الإزاحة بالدقائق
            double hoursUtc = local[i] - lng / 15;
            out[i] = midnight + Math.round(hoursUtc * 3600000) + offsets[i] * 60000L;
        }
        return out;
    }

    private static double julian(int year, int month, int day) {
        if (month <= 2) { year -= 1; month += 12; }
        double a = Math.floor(year / 100.0);
        double b = 2 - a + Math.floor(a / 4);
        return Math.floor(365.25 * (year + 4716)) + Math.floor(30.6001 * (month + 1)) + day + b - 1524.5;
    }

    /** {declination in degrees, equation of time in hours} at local solar hour t */
    private double[] sun(double t) {
        double dd = jDate + t / 24 - 2451545.0;
        double g = fix(357.529 + 0.98560028 * dd, 360);
        double q = fix(280.459 + 0.98564736 * dd, 360);
        double l = fix(q + 1.915 * sin(g) + 0.020 * sin(2 * g), 360);
        double e = 23.439 - 0.00000036 * dd;
        double ra = fix(Math.toDegrees(Math.atan2(cos(e) * sin(l), cos(l))) / 15, 24);
        double eqt = q / 15 - ra;
        double decl = Math.toDegrees(Math.asin(sin(e) * sin(l)));
        return new double[] {decl, eqt};
    }

    private double midDay(double t) {
        return fix(12 - sun(t)[1], 24);
    }

    /** The time the sun is `angle` degrees below the horizon, before noon when ccw. */
    private double sunAngleTime(double angle, double t, boolean ccw) {
        double decl = sun(t)[0];
        double noon = midDay(t);
        double h = Math.toDegrees(Math.acos((-sin(angle) - sin(decl) * sin(lat))
            / (cos(decl) * cos(lat)))) / 15;
        return noon + (ccw ? -h : h);
    }

    /** العصر: ظل الشيء factor مرة طوله زائد ظل الزوال */
    private double asrTime(int factor, double t) {
        double decl = sun(t)[0];
        double angle = -Math.toDegrees(Math.atan(1 / (factor + Math.tan(Math.toRadians(Math.abs(lat - decl))))));
        return sunAngleTime(angle, t, false);
    }

    private static double sin(double deg) { return Math.sin(Math.toRadians(deg)); }
    private static double cos(double deg) { return Math.cos(Math.toRadians(deg)); }

    /** a modulo b, in [0, b) */
    private static double fix(double a, double b) {
        return a - b * Math.floor(a / b);
    }
}
