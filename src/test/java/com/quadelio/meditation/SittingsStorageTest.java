/*
 * Checks the sittings DAO: removing single and all entries, the total meditation time, and per-day
 * sums whose day boundary moves with the given day start time. The days helper prints each day's
 * date and its seconds so the sums can be compared as strings.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.SequenceData;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class SittingsStorageTest extends AppTestBase {

	private final SittingsDao sittings = DatabaseAdapter.getInstance(app).getSittingsDao();

	private List<String> days(String dayStart) {
		List<String> result = new ArrayList<>();
		// Each SequenceData is one day with a total; rows are printed as "yyyy-MM-dd seconds" in
		// the DAO's order.
		for (SequenceData day : sittings.getSequenceData(dayStart)) {
			result.add(StaticUtils.DAY_FORMAT.print(day.getDay()) + " " + day.getActualTime());
		}
		return result;
	}

	@Test
	public void deletedSittingsLeaveTheListAndTheTotals() {
		long first = sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 14, 6, 0, 0), 600));
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 15, 6, 0, 0), 900));

		// removeEntry returns true only when a row with that id existed, so the unknown id 99
		// gives false.
		assertTrue(sittings.removeEntry(first));
		assertFalse(sittings.removeEntry(99));
		assertEquals(1, sittings.getAllEntriesAsSittings().length);
		assertEquals(900, sittings.getTotalMeditationTime());
		assertTrue(sittings.removeAllEntries());
		// removeAllEntries on an empty table returns false.
		assertFalse(sittings.removeAllEntries());
		// Once empty, the total is 0 and no day rows remain.
		assertEquals(0, sittings.getTotalMeditationTime());
		assertEquals(List.of(), days("04:00"));
	}

	@Test
	public void dailySumsCountEachSittingOnTheDayItsDayStartGivesIt() {
		// The starts 03:00, 05:00, 22:00 and 23:00 on one date straddle both tested day starts;
		// the last sitting has zero length.
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 14, 3, 0, 0), 300));
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 14, 5, 0, 0), 600));
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 14, 22, 0, 0), 120));
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 14, 23, 0, 0), 0));

		// With a 04:00 day start, the 03:00 sitting counts for 13 December (300), while 05:00 and
		// 22:00 count for 14 December (600 + 120 = 720); newest day first.
		assertEquals(List.of("2026-12-14 720", "2026-12-13 300"), days("04:00"));
		// With an 18:30 day start, 03:00 and 05:00 count for 14 December (300 + 600 = 900), while
		// 22:00 and 23:00 count for 15 December (120 + 0 = 120).
		assertEquals(List.of("2026-12-15 120", "2026-12-14 900"), days("18:30"));
		// The total is 300 + 600 + 120 + 0 = 1020 seconds.
		assertEquals(1020, sittings.getTotalMeditationTime());
	}
}
