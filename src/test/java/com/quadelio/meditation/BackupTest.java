/*
 * Checks export and import of sittings, profiles and preferences to text files in external
 * storage. These are started from the log's menu, or from settings entries that ask for
 * confirmation; the content provider answers with the same lines. Background tasks run inline, so
 * after each click only the main looper needs idling before the result toast is read. Failure
 * cases cover a full device, removed storage, a missing file and unreadable lines.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class BackupTest extends AppTestBase {

	/**
	 * Both DAOs come from this test's one database singleton, so rows written here are the rows
	 * the screens read.
	 */
	private final SittingsDao sittings = DatabaseAdapter.getInstance(app).getSittingsDao();
	private final ProfilesDao profiles = DatabaseAdapter.getInstance(app).getProfilesDao();

	@Before
	public void mountStorageAndRunTasksInTurn() {
		// Storage must read as mounted, or export and import fail as in the removed-storage case
		// below.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Runnable::run does each task's background work at once on the calling thread. Its result
		// step is still posted to the main looper, which idle() then runs.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * The name a backup reads or writes, resolved in the external storage directory.
	 */
	private static File file(String name) {
		return new File(Environment.getExternalStorageDirectory(), name);
	}

	private static void clickPreference(MeditationHelperPreferenceActivity settings, int key, boolean confirm) {
		// Calls the tree-click handler directly with the preference found by its key string, as a
		// tap on that row would.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(),
				settings.getPreferenceScreen().findPreference(settings.getString(key)));
		// confirm presses Ok on the confirmation dialog. The idle that follows covers clicks that
		// open no dialog.
		if (confirm) {
			ok();
		}
		idle();
	}

	@Test
	public void sittingsExportedFromTheLogComeBackOnImportWithAToastOfTheCount() throws Exception {
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 14, 6, 0, 0), 600));
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 15, 6, 0, 0), 900));
		ViewLogsActivity log = Robolectric.buildActivity(ViewLogsActivity.class).setup().get();

		// A symbolic link to /dev/full makes every write to the export file fail for lack of
		// space, so the export reports failure. Deleting the link lets the next export create a
		// real file.
		File fullCard = Files.createSymbolicLink(file("meditation-sittings.txt").toPath(), Paths.get("/dev/full")).toFile();
		shadowOf(log).clickMenuItem(R.id.exportSittingsMenuItem);
		idle();
		assertEquals("Failed to export sittings", ShadowToast.getTextOfLatestToast());
		fullCard.delete();

		shadowOf(log).clickMenuItem(R.id.exportSittingsMenuItem);
		idle();
		assertEquals("Exported 2 sittings", ShadowToast.getTextOfLatestToast());
		// Emptying the table makes the import's count and the list rows come from the file alone.
		sittings.removeAllEntries();

		shadowOf(log).clickMenuItem(R.id.importSittingsMenuItem);
		idle();
		assertEquals("Imported 2 sittings", ShadowToast.getTextOfLatestToast());
		ListView list = log.getListView();
		// Rows list newest first. 900 seconds from 06:00 ends at 06:15; 600 seconds ends at 06:10.
		assertEquals(List.of("Tue 15 December 2026, 06:00:00-06:15:00, 15 minutes",
				"Mon 14 December 2026, 06:00:00-06:10:00, 10 minutes"), rows(list));
	}

	@Test
	public void profilesAndPreferencesAreBackedUpAndRestoredFromTheSettings() {
		profiles.saveProfile(new Profile("Dusk", new Interval(20, TimeUnit.MINUTES, 0)));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.KEY_TARGET_DAILY_TIME), "45")
				.putBoolean(app.getString(R.string.KEY_KEEP_SCREEN_ON), true).commit();
		MeditationHelperPreferenceActivity settings = Robolectric.buildActivity(MeditationHelperPreferenceActivity.class).setup().get();

		// Only Dusk is stored, so the export counts one profile.
		clickPreference(settings, R.string.KEY_BACKUP_PROFILES, true);
		assertEquals("Exported 1 profiles", ShadowToast.getTextOfLatestToast());
		clickPreference(settings, R.string.KEY_BACKUP_PREFERENCES, true);
		// The profile is deleted and both preferences are overwritten, so the asserts below pass
		// only if the restore brings back the backed-up values.
		profiles.delete(profiles.getAllProfiles().get(0));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.KEY_TARGET_DAILY_TIME), "10")
				.putBoolean(app.getString(R.string.KEY_KEEP_SCREEN_ON), false).commit();

		clickPreference(settings, R.string.KEY_RESTORE_PROFILES, true);
		assertEquals("Imported 1 profiles", ShadowToast.getTextOfLatestToast());
		clickPreference(settings, R.string.KEY_RESTORE_PREFERENCES, true);
		assertEquals("Dusk", profiles.getAllProfiles().get(0).getName());
		assertEquals(20 * 60, profiles.getAllProfiles().get(0).getSittingTimeInSeconds());
		// The restored target of "45" minutes reads back as 45 times 60, or 2700 seconds.
		assertEquals(45 * 60, PrefsUtils.getInstance(app).getDailyTargetInSeconds());
		assertEquals(true, PrefsUtils.getInstance(app).isKeepScreenOnEnabled());
	}

	@Test
	public void aMissingFileOrUnmountedStorageFailsWithItsToastAndChangesNothing() {
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(2026, 12, 14, 6, 0, 0), 600));
		ViewLogsActivity log = Robolectric.buildActivity(ViewLogsActivity.class).setup().get();

		// No file has been written in this test, so the import finds nothing.
		shadowOf(log).clickMenuItem(R.id.importSittingsMenuItem);
		idle();
		assertEquals("No meditation-sittings.txt file found", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(log).clickMenuItem(R.id.exportSittingsMenuItem);
		idle();
		assertEquals("Failed to export sittings", ShadowToast.getTextOfLatestToast());
		// With storage removed, no file is created and the stored sitting stays.
		assertEquals(false, file("meditation-sittings.txt").exists());
		assertEquals(1, sittings.getAllEntriesAsSittings().length);
	}

	@Test
	public void importSkipsTheLinesItCannotRead() throws Exception {
		// A sitting line holds the id, the start and end in milliseconds, and two numbers that
		// read 600 for a 600-second sitting, as the provider test below shows. The middle line
		// cannot be read. The third line, with an end of -1 and a last field of 0, still counts,
		// giving 2. Preference lines are type, key and value split by tabs; the second line has no
		// value and is not counted.
		Files.writeString(file("meditation-sittings.txt").toPath(), "7,1700000000000,1700000600000,600,600\nnot a sitting\n8,1700086400000,-1,600,0");
		Files.writeString(file("meditation-preferences.txt").toPath(), "String\treminderTextKey\tSit now\nBoolean\tbroken");
		MeditationHelperPreferenceActivity settings = Robolectric.buildActivity(MeditationHelperPreferenceActivity.class).setup().get();

		clickPreference(settings, R.string.KEY_RESTORE_SITTINGS, true);
		assertEquals("Imported 2 sittings", ShadowToast.getTextOfLatestToast());
		clickPreference(settings, R.string.KEY_RESTORE_PREFERENCES, true);
		assertEquals("Imported 1 preferences", ShadowToast.getTextOfLatestToast());
		assertEquals(2, sittings.getAllEntriesAsSittings().length);
		assertEquals("Sit now", PreferenceManager.getDefaultSharedPreferences(app).getString("reminderTextKey", null));
	}

	@Test
	public void theProviderAnswersEachListInTheExportLineFormat() {
		profiles.saveProfile(new Profile("Dusk", new Interval(20, TimeUnit.MINUTES, 0)));
		sittings.insertEntry(SittingLogTest.sitting(new DateTime(1700000000000L), 600));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("reminderTextKey", "Sit now").commit();

		// A profile line is id, name, preparation, sitting, then the number of interval bells,
		// here 0. A profile built from a sitting interval alone gets zero seconds of preparation
		// with the longer bell.
		assertEquals(List.of("1,Dusk,0:SECONDS:" + R.raw.longer_bell_ogg + ":AT:1,20:MINUTES:0:AT:1,0"), query("profiles"));
		assertEquals(List.of("1,1700000000000,1700000600000,600,600"), query("sittings"));
		assertEquals(List.of("String\treminderTextKey\tSit now"), query("preferences"));
		// The provider reports a directory MIME type for the sittings path.
		assertEquals("vnd.android.cursor.dir/vnd.com.quadelio.meditationsittings",
				app.getContentResolver().getType(Uri.parse("content://com.quadelio.meditation.provider/sittings")));
		// A path the provider does not know gives a null cursor.
		assertNull(app.getContentResolver().query(Uri.parse("content://com.quadelio.meditation.provider/other"), null, null, null, null));
	}

	/**
	 * Reads the "exportable" column of every row under a provider path; try-with-resources closes
	 * the cursor afterwards.
	 */
	private List<String> query(String path) {
		List<String> rows = new ArrayList<>();
		try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://com.quadelio.meditation.provider/" + path), null, null,
				null, null)) {
			while (cursor.moveToNext()) {
				rows.add(cursor.getString(cursor.getColumnIndex("exportable")));
			}
		}
		return rows;
	}
}
