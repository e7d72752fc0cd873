/*
 * Checks that starting a sitting through the controller writes a database row at once, with no end
 * and zero actual length. Finishing it must complete that same row rather than add a second one.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.Sitting;
import com.quadelio.meditation.model.TimeUnit;


import org.junit.Test;

public class SittingRecordTest extends AppTestBase {

	@Test
	public void aStartedSittingIsStoredAtOnceAndCompletedAtTheFinish() {
		MeditationController controller = MeditationController.getInstance(app);
		SittingsDao sittings = DatabaseAdapter.getInstance(app).getSittingsDao();
		// A 10-minute sitting with a 1-minute preparation and no interval bells; the empty array
		// is the list of intervals.
		controller.start(new Profile("Ten", new Interval(10, TimeUnit.MINUTES, R.raw.longer_bell_ogg),
				new Interval(1, TimeUnit.MINUTES, R.raw.longer_bell_ogg), new Interval[0]));
		long start = controller.currentState().getStartTime();

		Sitting stored = sittings.getAllEntriesAsSittings()[0];
		// Start times are compared at whole-second precision.
		assertEquals(start / 1000, stored.getStartDate().getMillis() / 1000);
		assertNull(stored.getEndDate());
		assertEquals(0, stored.getActualLength());
		// 600 is the configured 10 minutes in seconds.
		assertEquals(600, stored.getConfiguredLength());

		advance(150);
		controller.finished(System.currentTimeMillis());

		Sitting finished = sittings.getAllEntriesAsSittings()[0];
		assertEquals(1, sittings.getAllEntriesAsSittings().length);
		assertEquals((start + 150_000) / 1000, finished.getEndDate().getMillis() / 1000);
		// 150 seconds passed in all, minus the 60-second preparation, gives 90 seconds of actual
		// sitting.
		assertEquals(90, finished.getActualLength());
	}
}
