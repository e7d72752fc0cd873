/*
 * Walks the setup wizard page by page from the timer's menu, pressing the single next button and
 * changing some values on the way. It then checks the saved preferences against what was entered.
 * Each page replaces the content of one container, so the current control is always read as that
 * container's first child. Turning reminders off must make the wizard skip the reminder pages and
 * go straight to the auto-silent explanation.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.quadelio.meditation.controls.AndroidNumberPicker;
import com.quadelio.meditation.wizard.SetupWizardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SetupWizardTest extends AppTestBase {

	@Test
	public void theWizardShowsEachPageWithItsValueSkipsTheReminderPagesWhenOffAndSavesWhatWasEntered() {
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		shadowOf(timer).clickMenuItem(R.id.setupWizardMenuItem);
		// The wizard is built from the intent the timer's menu started, so the menu entry is part
		// of what is checked.
		SetupWizardActivity wizard = Robolectric.buildActivity(SetupWizardActivity.class, shadowOf(timer).getNextStartedActivity())
				.setup().get();
		// The container whose first child is the current page's control; later pages replace it,
		// so the control is read again after each click.
		ViewGroup content = (ViewGroup) wizard.findViewById(R.id.viewContent);
		TextView text = (TextView) wizard.findViewById(R.id.viewText);
		View next = wizard.findViewById(R.id.nextButton);

		assertEquals(app.getString(R.string.welcome), text.getText().toString());
		next.performClick();
		assertEquals(app.getString(R.string.targetDailyTimeExplanation), text.getText().toString());
		AndroidNumberPicker target = (AndroidNumberPicker) content.getChildAt(0);
		// The daily target page must open at 30, and 45 is entered here.
		assertEquals(30, target.getCurrent());
		target.setCurrent(45);
		next.performClick();
		TimePicker dayStart = (TimePicker) content.getChildAt(0);
		// The day start page must open at hour 4, and 6:30 is entered here.
		assertEquals(4, (int) dayStart.getCurrentHour());
		dayStart.setCurrentHour(6);
		dayStart.setCurrentMinute(30);
		next.performClick();
		CheckBox reminders = (CheckBox) content.getChildAt(0);
		// Reminders start checked and are unchecked here to test that the reminder pages are
		// skipped.
		assertTrue(reminders.isChecked());
		reminders.setChecked(false);
		next.performClick();
		assertEquals(app.getString(R.string.autoSilentExplanation), text.getText().toString());
		next.performClick();
		// The next page's checkbox is unchecked; the final checks expect stay-silent off while
		// auto-silence and keyguard stay on.
		next.performClick();
		((CheckBox) content.getChildAt(0)).setChecked(false);
		next.performClick();
		next.performClick();
		next.performClick();
		// Three more clicks reach the finished page, which shows setupFinished.
		assertEquals(app.getString(R.string.setupFinished), text.getText().toString());
		// A click on the finished page ends the wizard and saves the values.
		wizard.findViewById(R.id.nextButton).performClick();

		assertTrue(wizard.isFinishing());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		assertEquals("45", prefs.getString("targetDailyTimeKey", null));
		// The day start is stored as "6:30", with no leading zero on the hour.
		assertEquals("6:30", prefs.getString("dayStartTimeKey", null));
		// The default of true passed here means a false result can only come from a stored false.
		assertEquals(false, prefs.getBoolean(app.getString(R.string.KEY_ENABLE_REMINDERS), true));
		assertEquals(true, PrefsUtils.getInstance(app).isAutoSilenceModeEnabled());
		assertEquals(false, PrefsUtils.getInstance(app).isStaySilentEnabled());
		assertEquals(true, PrefsUtils.getInstance(app).isDisableKeyGuardOn());
	}
}
