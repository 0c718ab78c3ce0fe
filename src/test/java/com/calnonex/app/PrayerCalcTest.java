/*
 * Checks PrayerCalc.times against reference UTC times for Gaza on two dates, and checks that the
 * offset for each prayer shifts its result by whole minutes.
 */
package com.calnonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class PrayerCalcTest {

    private static Calendar gazaDay(int y, int m, int d) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Gaza"));
        c.clear();
        // Noon local time keeps the Calendar on the intended day, and times reads only the year,
        // month and day from it.
        c.set(y, m - 1, d, 12, 0);
        return c;
    }

    /** Reference times in UTC, from an independent library; two minutes either way are right. */
    private static void assertTimes(String date, long[] actual, String... expected) {
        for (int i = 0; i < 6; i++) {
            // The expected time is joined to the date and parsed as UTC, for example
            // 2026-03-15T02:24:39Z for fajr.
            long want = Instant.parse(date + "T" + expected[i] + "Z").toEpochMilli();
            assertTrue(PrayerCalc.IDS[i] + " was " + Instant.ofEpochMilli(actual[i]),
                Math.abs(actual[i] - want) <= 120_000);
        }
    }

    @Test
    public void defaultsGiveGazaTimesWithTheirAngles() {
        long[] t = new PrayerCalc().times(gazaDay(2026, 3, 15));
        assertTimes("2026-03-15", t, "02:24:39", "03:52:29", "09:51:03", "13:16:23", "15:50:06", "17:08:36");
    }

    @Test
    public void ishaMinutesAfterMaghribAndDoubleShadowAsr() {
        PrayerCalc c = new PrayerCalc();
        c.fajrAngle = 18;
        c.ishaMin = 90;
        c.asr = 2;
        long[] t = c.times(gazaDay(2026, 6, 21));
        assertTimes("2026-06-21", t, "00:58:26", "02:37:48", "09:43:56", "14:40:06", "16:50:03", "18:20:03");
        // Both offsets are zero, so isha must be exactly 5,400,000 ms after maghrib.
        assertEquals(90 * 60_000L, t[5] - t[4]);
    }

    @Test
    public void offsetsMoveEachTimeByTheirMinutes() {
        Calendar day = gazaDay(2026, 3, 15);
        long[] plain = new PrayerCalc().times(day);
        PrayerCalc c = new PrayerCalc();
        c.offsets = new int[] {1, -2, 3, 4, -5, 6};
        long[] moved = c.times(day);
        // Offsets are added after rounding, so each shift is exact: for example, -5 moves maghrib
        // by -300,000 ms.
        for (int i = 0; i < 6; i++) assertEquals(c.offsets[i] * 60_000L, moved[i] - plain[i]);
    }
}
