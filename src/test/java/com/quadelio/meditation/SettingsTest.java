/*
 * Opens the settings screen the way a user would, from the timer's menu, and drives its
 * preferences directly. It checks that logging can be switched on, that a blank daily target is
 * stored as "0", that sending logs starts a mail intent and that the release notes open in a
 * dialog.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class SettingsTest extends AppTestBase {

	/**
	 * Set once the screen has been started from the timer's menu intent; both helpers below read
	 * it, so neither works before then.
	 */
	private MeditationHelperPreferenceActivity settings;

	private Preference preference(int key) {
		// Preference keys are string resources, so the resource id is turned into its string
		// before the lookup.
		return settings.getPreferenceScreen().findPreference(settings.getString(key));
	}

	private void click(int key) {
		// Calls the activity's click handler directly with the screen as parent, the same path a
		// tap on the row takes.
		settings.onPreferenceTreeClick(settings.getPreferenceScreen(), preference(key));
	}

	@Test
	public void theSettingsScreenSwitchesLoggingMendsABlankTargetAndOffersLogsAndReleaseNotes() {
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		shadowOf(timer).clickMenuItem(R.id.viewSettingsMenuItem);
		Intent opened = shadowOf(timer).getNextStartedActivityForResult().intent;
		// Starting the settings with the exact intent the timer sent checks that the menu leads to
		// this activity.
		settings = Robolectric.buildActivity(MeditationHelperPreferenceActivity.class, opened).setup().get();

		assertTrue(preference(R.string.KEY_AUTO_AIRPLANE_MODE) != null);
		// In this environment the airplane-mode preference must be present but disabled.
		assertFalse(preference(R.string.KEY_AUTO_AIRPLANE_MODE).isEnabled());

		((CheckBoxPreference) preference(R.string.KEY_ENABLE_LOGGING)).setChecked(true);
		// Clears earlier output so the count below sees only the one line written here; Log is
		// this package's own class, since android.util.Log is not imported.
		ShadowLog.clear();
		Log.v("written");
		assertEquals(1, ShadowLog.getLogsForTag("com.quadelio.MeditationHelper").size());

		((EditTextPreference) preference(R.string.KEY_TARGET_DAILY_TIME)).setText(" ");
		// A target of a single space must be stored as the string "0" under targetDailyTimeKey.
		assertEquals("0", PreferenceManager.getDefaultSharedPreferences(app).getString("targetDailyTimeKey", null));

		// The send-logs row must start an ACTION_SEND intent with the bug report subject.
		click(R.string.SEND_LOGS_KEY);
		Intent mail = shadowOf(settings).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Meditation Helper Bug Report", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		click(R.string.KEY_VIEW_RELEASE_NOTES);
		// The release notes are loaded into the dialog's WebView as data, so the test inspects the
		// HTML given to loadDataWithBaseURL.
		WebView notes = (WebView) ShadowDialog.getLatestDialog().findViewById(R.id.viewText);
		assertTrue(shadowOf(notes).getLastLoadDataWithBaseURL().data.contains("<h3>Version 1.0</h3>"));
	}
}
