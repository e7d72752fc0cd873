/*
 * Covers date rules. These are daily totals and streaks from stored days against a target, with a
 * set day start. They also include the day-start offset and the next alarm time across a daylight
 * saving gap, and the fallbacks when the bell gap and daily target preferences cannot be read. The
 * clock is set through Robolectric's SystemClock, and the results below change with it.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.quadelio.meditation.model.SequenceData;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class DayRulesTest extends AppTestBase {

	private static void setClock(DateTime now) {
		SystemClock.setCurrentTimeMillis(now.getMillis());
	}

	private static SequenceData day(int dayOfMonth, int seconds) {
		// Each day is given at midnight of that date in December 2026.
		return new SequenceData(seconds, new DateTime(2026, 12, dayOfMonth, 0, 0));
	}

	private static String streaks(Statistics statistics) {
		return statistics.getTimeForToday() + " today, current " + statistics.getCurrentSequence() + ", longest "
				+ statistics.getLongestSequence();
	}

	@Test
	public void streaksCountTargetDaysUpToTodayAsTheDayStartPlacesIt() {
		// Against a target of 600 seconds, days 16, 15, 13, 12 and 11 reach it, while 17 (300) and
		// 14 (100) fall short.
		SequenceData[] days = { day(17, 300), day(16, 600), day(15, 700), day(14, 100), day(13, 600), day(12, 600), day(11, 600) };

		setClock(new DateTime(2026, 12, 18, 2, 0));
		// At 02:00, with the day starting at 04:00, today is still the 17th, with 300 seconds. The
		// current streak is 2 (the 16th and 15th), which an unfinished today does not break, and
		// the longest is 3 (the 13th to the 11th).
		Statistics beforeDayStart = new Statistics(days, 600, "04:00");
		assertEquals("300 today, current 2, longest 3", streaks(beforeDayStart));
		assertFalse(beforeDayStart.isTargetHitToday());

		setClock(new DateTime(2026, 12, 18, 5, 0));
		// At 05:00 the 18th has begun with nothing done, and the missed 17th ends the current
		// streak.
		assertEquals("0 today, current 0, longest 3", streaks(new Statistics(days, 600, "04:00")));
	}

	@Test
	public void theDayStartOffsetAndTheNextAlarmTimeSkipADaylightSavingGap() {
		// 06:00 gives minus 360 minutes, and 18:30 gives 1440 minus 1110, or 330. A value with no
		// colon gives 0.
		assertEquals(-360, StaticUtils.calculateStatsOffsetInMinutes("06:00"));
		assertEquals(330, StaticUtils.calculateStatsOffsetInMinutes("18:30"));
		assertEquals(0, StaticUtils.calculateStatsOffsetInMinutes("6"));

		TimeZone zone = TimeZone.getDefault();
		// The default zone is swapped for this test and put back in the finally block, so later
		// tests keep the zone they had.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"));
		try {
			DateTimeZone london = DateTimeZone.forID("Europe/London");
			setClock(new DateTime(2026, 3, 28, 12, 0, london));
			// At noon, 20:00 is still ahead, so the alarm falls on the same day.
			// withMillisOfSecond drops the milliseconds left over from the clock.
			assertEquals(new DateTime(2026, 3, 28, 20, 0, london), StaticUtils.createFutureAlarmTimeBasedOnCurrentDateTime(20, 0, 0)
					.withMillisOfSecond(0));
			// 01:30 has passed, so the alarm moves to the 29th, when London clocks skip from 01:00
			// to 02:00. The missing 01:30 comes out as 02:30.
			assertEquals(new DateTime(2026, 3, 29, 2, 30, london), StaticUtils.createFutureAlarmTimeBasedOnCurrentDateTime(1, 30, 0)
					.withMillisOfSecond(0));
			setClock(new DateTime(2026, 3, 29, 0, 10, london));
			// From 00:10 on the 29th, 01:30 is still ahead on that day and lands in the gap,
			// giving 02:30 again.
			assertEquals(new DateTime(2026, 3, 29, 2, 30, london), StaticUtils.createFutureAlarmTimeBasedOnCurrentDateTime(1, 30, 0)
					.withMillisOfSecond(0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void theBellGapAndTheDailyTargetFallBackOnWhatCannotBeRead() {
		PrefsUtils prefs = PrefsUtils.getInstance(app);
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals(3000, prefs.getGapBetweenBells());
		assertEquals(1800, prefs.getDailyTargetInSeconds());

		// A bell delay of 2.5 with the delay switch on gives 2500 milliseconds, and a target of 45
		// minutes gives 2700 seconds.
		stored.edit().putBoolean("specifyBellDelayKey", true).putString("bellDelayKey", "2.5").putString("targetDailyTimeKey", "45").commit();
		assertEquals(2500, prefs.getGapBetweenBells());
		assertEquals(2700, prefs.getDailyTargetInSeconds());

		stored.edit().putString("bellDelayKey", "soon").putString("targetDailyTimeKey", "  ").commit();
		// An unreadable delay falls back to 3000, while a blank target gives 0, not the 1800
		// default.
		assertEquals(3000, prefs.getGapBetweenBells());
		assertEquals(0, prefs.getDailyTargetInSeconds());
	}
}
