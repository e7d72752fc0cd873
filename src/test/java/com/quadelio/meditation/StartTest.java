/*
 * Checks the first start of the timer: a single "30 Minutes" profile is created and shown as 1:00
 * preparation and 30:00 countdown. Release notes open in a dialog, and dismissing it must lead to
 * the setup wizard.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.wizard.SetupWizardActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

	@Test
	public void firstStartMakesTheDefaultProfileShowsReleaseNotesThenTheSetupWizard() {
		// A fresh start with no prior state, so the default profile and the first-run dialogs
		// appear.
		TimerActivity activity = Robolectric.buildActivity(TimerActivity.class).setup().get();

		List<Profile> profiles = DatabaseAdapter.getInstance(activity).getProfilesDao().getAllProfiles();
		assertEquals(1, profiles.size());
		assertEquals("30 Minutes", profiles.get(0).getName());
		assertEquals("1:00", ((TextView) activity.findViewById(R.id.preparationTimeView)).getText().toString());
		assertEquals("30:00", ((TextView) activity.findViewById(R.id.countdownView)).getText().toString());

		// The most recent dialog is expected to be the release notes.
		Dialog releaseNotes = ShadowDialog.getLatestDialog();
		releaseNotes.dismiss();
		// Idles the main looper so work queued by the dismissal runs before the started activity
		// is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SetupWizardActivity.class.getName(), next.getComponent().getClassName());
	}
}
