/*
 * Drives the timer screen's menu and its launch-time dialog through Robolectric. The home item
 * shows a version dialog, and the upgrade item starts a view intent for the store. laterRun fakes
 * a later launch with stored sitting hours, so the nag dialog's thresholds and buttons can be
 * checked. Each laterRun adds to the same database, so the hour totals build up within a test.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quadelio.meditation.db.DatabaseAdapter;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AboutTest extends AppTestBase {

	private static final String STORE = "market://details?id=";

	@Test
	public void theHomeIconShowsTheVersionAndUpgradeOpensTheStore() {
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();

		// The dialog is read from the shadow's latest-dialog record, so the assert has to follow
		// the click directly.
		shadowOf(timer).clickMenuItem(android.R.id.home);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 1.0\n"));

		shadowOf(timer).clickMenuItem(R.id.upgradeToPro);
		Intent store = shadowOf(timer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().startsWith(STORE));
	}

	/** A later run of the app, with the given hours of sittings stored. */
	private TimerActivity laterRun(int hours) {
		// The sitting starts on the same morning each time; only its length, hours times 3600
		// seconds, changes.
		DatabaseAdapter.getInstance(app).getSittingsDao().insertEntry(SittingLogTest.sitting(new DateTime(2026, 1, 1, 6, 0), hours * 3600));
		// Stores the run as not the first and records version 1 as the last run. Clearing the
		// dialog record then leaves getLatestAlertDialog seeing only dialogs from the launch
		// below.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(app.getString(R.string.KEY_LAST_VERSION_RUN), 1)
				.putBoolean(app.getString(R.string.KEY_FIRST_TIME_RUNNING), false).commit();
		ShadowAlertDialog.reset();
		return Robolectric.buildActivity(TimerActivity.class).setup().get();
	}

	@Test
	public void theNagComesAt25HoursOpensTheStoreOnYesAndWaitsForTheNextStepOnNo() {
		TimerActivity timer = laterRun(26);
		AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(nag).getMessage().toString().startsWith("Well done! You have meditated for roughly 26 hours"));
		nag.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's handler work is queued on the main looper; idle runs it before the started
		// activity is read.
		idle();
		assertTrue(shadowOf(timer).getNextStartedActivity().getDataString().startsWith(STORE));

		// The stored sittings now total 46 hours and no dialog is shown. The next run brings them
		// to 56 hours and the nag returns.
		laterRun(20);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		timer = laterRun(10);
		nag = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not right now!", nag.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		nag.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(timer).getNextStartedActivity());
		// Two nags have been shown, at 26 and at 56 hours.
		assertEquals(2, PrefsUtils.getInstance(app).getNagCount());
	}
}
