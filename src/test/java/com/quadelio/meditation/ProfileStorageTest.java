/*
 * Checks profile storage at the database and model level: the schema of a new install and the
 * upgrade of a version 7 database. It also covers the stored forms of an interval, the export line
 * of a profile, and insert versus update on save.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProfileStorageTest extends AppTestBase {

	@Test
	public void aFreshInstallMakesBothTables() {
		// Any DAO call opens the database, creating it on a fresh install.
		DatabaseAdapter.getInstance(app).getProfilesDao().getAllProfiles();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("meditationHelper.db").getPath(), null, 0);
		List<String> tables = new ArrayList<>();
		// Tables that SQLite and Android add themselves are left out, leaving only the app's own.
		try (Cursor cursor = db.rawQuery("select name from sqlite_master where type = 'table' and name not in ('android_metadata', 'sqlite_sequence') order by name", null)) {
			while (cursor.moveToNext()) {
				tables.add(cursor.getString(0));
			}
		}
		int version = db.getVersion();
		db.close();
		assertEquals(8, version);
		assertEquals(List.of("profiles", "sittings"), tables);
	}

	@Test
	public void aVersion7DatabaseGivesEachSittingTimeTheFinishingBellCountAtMostThree() {
		// Builds a version 7 file by hand with the table classes' create statements, plus a
		// profile row in the short stored form with no bell count.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("meditationHelper.db"), null);
		new com.quadelio.meditation.db.tables.SittingsTable().create(old);
		new com.quadelio.meditation.db.tables.ProfilesTable().create(old);
		ContentValues row = new ContentValues();
		row.put("name", "Old");
		row.put("preparationTime", "10:SECONDS:0");
		row.put("sittingTime", "20:MINUTES:0");
		row.put("intervalBells", "5:MINUTES:0 ");
		old.insert("profiles", null, row);
		old.setVersion(7);
		// Closing releases the file so the adapter can open it and run the upgrade from version 7.
		old.close();
		// The finishing-bell setting of 5 is what the upgrade reads for the sitting time's count.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.KEY_NUMBER_OF_FINISHING_BELLS), "5").commit();

		Profile upgraded = DatabaseAdapter.getInstance(app).getProfilesDao().getAllProfiles().get(0);

		// The sitting time takes the setting capped at 3, while the preparation and the interval
		// bell get 1.
		assertEquals("20:MINUTES:0:AT:3", upgraded.getSittingTime().prepare());
		assertEquals("10:SECONDS:0:AT:1", upgraded.getPreparationTime().prepare());
		assertEquals("5:MINUTES:0:AT:1", upgraded.getIntervalAt(0).prepare());
	}

	@Test
	public void anIntervalReadsItsOldShortAndNewFullStoredForms() {
		// A short form with no type or count reads as AT with 1 time; a type with no count also
		// gets 1.
		assertEquals("3:MINUTES:7:AT:1", new Interval("3:MINUTES:7").prepare());
		assertEquals("3:SECONDS:7:EVERY:1", new Interval("3:SECONDS:7:EVERY").prepare());
		Interval full = new Interval("3:MINUTES:7:OPEN_ENDED:2");
		assertEquals(Interval.Type.OPEN_ENDED, full.getType());
		assertEquals(2, full.getNumTimes());
		// Three minutes give 180 seconds.
		assertEquals(180, full.getLengthInSeconds());
	}

	@Test
	public void aProfileExportsWithItsBellsSortedAndEscapedCommasAndRejectsABrokenLine() {
		Profile profile = new Profile("Dawn, long", new Interval(30, TimeUnit.MINUTES, 1), new Interval(1, TimeUnit.MINUTES, 1),
				new Interval[0]);
		// Bells are added out of order, 20 minutes before 90 seconds.
		profile.addIntervalBell(new Interval(20, TimeUnit.MINUTES, 1));
		profile.addIntervalBell(new Interval(90, TimeUnit.SECONDS, 1));
		profile.setId(4);

		String line = profile.toExportableString();
		// The comma in the name is escaped as _COMMA_. After the id, name, preparation and sitting
		// comes the bell count, 2, then the bells sorted with 90 seconds first.
		assertEquals("4,Dawn_COMMA_ long,1:MINUTES:1:AT:1,30:MINUTES:1:AT:1,2,90:SECONDS:1:AT:1,20:MINUTES:1:AT:1", line);
		// Parsing the line back gives an equal profile.
		assertEquals(profile, new Profile().fromExportableString(line));
		// This line promises 2 bells but holds only 1, so parsing returns null.
		assertNull(new Profile().fromExportableString("4,Dawn,1:MINUTES:1:AT:1,30:MINUTES:1:AT:1,2,90:SECONDS:1:AT:1"));
	}

	@Test
	public void savingInsertsANewProfileOnceThenUpdatesItsRow() {
		ProfilesDao dao = DatabaseAdapter.getInstance(app).getProfilesDao();
		Profile profile = new Profile("Noon", new Interval(10, TimeUnit.MINUTES, 1));

		// The first save inserts the profile and sets its id. The second save, with that id,
		// updates the same row, so one profile remains under the new name.
		dao.saveProfile(profile);
		long id = profile.getId();
		profile.setName("Midday");
		dao.saveProfile(profile);

		assertEquals(1, dao.getAllProfiles().size());
		assertEquals("Midday", dao.loadProfile(id).getName());
	}
}
