/*
 * Walks the profile screens as a user would. It chooses a profile in the timer's action bar, edits
 * names and times, adds and deletes profiles, edits bells in their own list, and steps through the
 * new-profile wizard. Screens started for a result are built from the recorded intent with opened,
 * and their result is delivered back with handBack. Each flow therefore keeps the order start,
 * edit, finish, hand back. Dialog input goes through the latest alert dialog, and checks read a
 * screen's rows or text, or the stored profiles.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.quadelio.meditation.activity.NewEditProfileActivity;
import com.quadelio.meditation.activity.ViewIntervalsActivity;
import com.quadelio.meditation.controls.AndroidNumberPicker;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;
import com.quadelio.meditation.wizard.NewProfileWizardActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends AppTestBase {

	/**
	 * Read from the same database singleton the screens use, so each assert sees what the screens
	 * saved.
	 */
	private final ProfilesDao profiles = DatabaseAdapter.getInstance(app).getProfilesDao();

	private static Profile profile(String name, int sittingMinutes, int preparationSeconds) {
		// Sitting in minutes and preparation in seconds, both with the longer bell and no interval
		// bells.
		return new Profile(name, new Interval(sittingMinutes, TimeUnit.MINUTES, R.raw.longer_bell_ogg),
				new Interval(preparationSeconds, TimeUnit.SECONDS, R.raw.longer_bell_ogg), new Interval[0]);
	}

	/** Opens the screen that the activity started for a result. */
	private static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type) {
		// Takes the next recorded start-for-result. Call it once per screen, right after the click
		// that started that screen.
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		// The new screen gets the same intent, extras included, that the starter sent.
		return Robolectric.buildActivity(type, started.intent).setup();
	}

	/** Hands the finished screen's result back to the screen that started it. */
	private static void handBack(Activity from, Activity to) {
		// The finished screen's result code and intent reach the starter's result handler as if
		// the system returned them; idle runs what that handler posts.
		shadowOf(to).receiveResult(new Intent(to, from.getClass()), shadowOf(from).getResultCode(),
				shadowOf(from).getResultIntent());
		idle();
	}

	/**
	 * Fills a time picker view: the amount as text, and the minutes or seconds radio.
	 */
	private static void setTime(View picker, String time, boolean minutes) {
		((EditText) picker.findViewById(R.id.timeInput)).setText(time);
		((RadioButton) picker.findViewById(minutes ? R.id.minsRadio : R.id.secsRadio)).setChecked(true);
	}

	/** The view of the open dialog, given the text when it is a text field. */
	private static View dialogView(String text) {
		// Always the latest dialog, so call this right after the click that opens it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = shadowOf(dialog).getView();
		// A null text means the caller only needs the view, which need not be a text field.
		if (text != null) {
			((EditText) view).setText(text);
		}
		return view;
	}

	@Test
	public void choosingAProfileInTheActionBarShowsItAndTheNextStartSelectsIt() {
		// The timer's own starting profile (30 Minutes in the tests below) sits at index 0, so
		// index 1 selects Long.
		profiles.saveProfile(profile("Long", 45, 30));
		ActivityController<TimerActivity> timer = Robolectric.buildActivity(TimerActivity.class).setup();
		timer.get().getSupportActionBar().setSelectedNavigationItem(1);
		idle();
		// A preparation of 30 seconds shows as 0:30, and a 45-minute sitting as 45:00.
		assertEquals("0:30", text(timer.get(), R.id.preparationTimeView));
		assertEquals("45:00", text(timer.get(), R.id.countdownView));

		// Destroying the screen and building a new one shows that the choice was stored, not just
		// kept in the old activity.
		timer.pause().stop().destroy();
		TimerActivity next = Robolectric.buildActivity(TimerActivity.class).setup().get();
		assertEquals("45:00", text(next, R.id.countdownView));
	}

	@Test
	public void editingRenamesAndChangesTheTimesAtOnceAndBackShowsTheProfileOnTheTimer() {
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		shadowOf(timer).clickMenuItem(R.id.editProfileMenuItem);
		NewEditProfileActivity editor = opened(timer, NewEditProfileActivity.class).get();
		ListView list = editor.getListView();
		// The starting profile: 1 minute of preparation, a 30-minute sitting and one bell at 15
		// minutes.
		assertEquals(List.of("Name: 30 Minutes", "Preparation Time: 1 minute", "Sitting Time: 30 minutes", "Bells: @ 15m"), rows(list));

		// Rows 0, 1 and 2 open the name, preparation and sitting dialogs, and each Ok saves at
		// once.
		shadowOf(list).performItemClick(0);
		dialogView("Morning");
		ok();
		shadowOf(list).performItemClick(1);
		setTime(dialogView(null), "2", true);
		ok();
		shadowOf(list).performItemClick(2);
		((CheckBox) dialogView(null).findViewById(R.id.openEnded)).setChecked(true);
		ok();

		assertEquals(List.of("Name: Morning", "Preparation Time: 2 minutes", "Sitting Time: unlimited", "Bells: @ 15m"), rows(list));
		// The stored profile already has the new name and the open-ended sitting before the editor
		// is left.
		Profile stored = profiles.getAllProfiles().get(0);
		assertEquals("Morning", stored.getName());
		assertEquals(Interval.Type.OPEN_ENDED, stored.getSittingTime().getType());

		// Starting a new profile and cancelling its name dialog must neither add a profile nor
		// move the editor off Morning.
		shadowOf(editor).clickMenuItem(R.id.createNewProfileMenuItem);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Re-opening and confirming the preparation dialog after the cancel shows the editor still
		// works on Morning.
		shadowOf(list).performItemClick(1);
		ok();
		assertEquals("Name: Morning", rows(list).get(0));
		assertEquals(1, profiles.getAllProfiles().size());

		// Back finishes the editor, and handBack delivers its result to the timer.
		editor.onBackPressed();
		handBack(editor, timer);
		assertEquals("2:00", text(timer, R.id.preparationTimeView));
		// An open-ended sitting shows no countdown, only --:--.
		assertEquals("--:--", text(timer, R.id.countdownView));
	}

	@Test
	public void aNewProfileIsAddedAndSelectedAndDeletingRefusesTheLastOne() {
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		shadowOf(timer).clickMenuItem(R.id.editProfileMenuItem);
		NewEditProfileActivity editor = opened(timer, NewEditProfileActivity.class).get();

		shadowOf(editor).clickMenuItem(R.id.createNewProfileMenuItem);
		dialogView("Evening");
		// Ok on the name dialog stores Evening and switches the editor to it.
		ok();
		assertEquals("Name: Evening", rows(editor.getListView()).get(0));
		assertEquals(2, profiles.getAllProfiles().size());

		shadowOf(editor).clickMenuItem(R.id.deleteProfileMenuItem);
		// The delete confirmation removes the profile being edited, Evening, and the editor falls
		// back to the one left.
		ok();
		assertEquals(List.of("30 Minutes"), List.of(profiles.getAllProfiles().get(0).getName()));
		assertEquals("Name: 30 Minutes", rows(editor.getListView()).get(0));

		shadowOf(editor).clickMenuItem(R.id.deleteProfileMenuItem);
		// With one profile left, delete shows this message instead of a confirmation, and nothing
		// is removed.
		assertEquals("Unable to delete - you must have at least one profile",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(1, profiles.getAllProfiles().size());
	}

	@Test
	public void theBellsEditorAddsEditsAndDeletesBellsAndHandsTheProfileBack() {
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		shadowOf(timer).clickMenuItem(R.id.editProfileMenuItem);
		NewEditProfileActivity editor = opened(timer, NewEditProfileActivity.class).get();
		// Row 3, the bells row, starts the bell list for a result.
		shadowOf(editor.getListView()).performItemClick(3);
		ViewIntervalsActivity bells = opened(editor, ViewIntervalsActivity.class).get();
		ListView list = bells.getListView();
		assertEquals(List.of("Ring 1 bell to begin", "Ring 1 bell after 15 minutes", "Ring 1 bell to finish"), rows(list));

		shadowOf(bells).clickMenuItem(R.id.addIntervalItem);
		View picker = dialogView(null);
		// A 5-minute bell of the after type with spinner position 2, which the rows then show as 2
		// bells.
		setTime(picker, "5", true);
		((RadioButton) picker.findViewById(R.id.typeRadioAfter)).setChecked(true);
		((Spinner) picker.findViewById(R.id.numBellPicker)).setSelection(2);
		ok();
		// The list stays ordered: the start bell, then interval bells by time, then the finishing
		// bell.
		assertEquals(List.of("Ring 1 bell to begin", "Ring 2 bells after 5 minutes", "Ring 1 bell after 15 minutes",
				"Ring 1 bell to finish"), rows(list));

		// Row 3 is now the finishing bell, and spinner position 3 gives it 3 bells.
		shadowOf(list).performItemClick(3);
		((Spinner) dialogView(null).findViewById(R.id.numBellPicker)).setSelection(3);
		ok();
		// A long press on the 15-minute row, at position 2, opens the contextual bar. Its item
		// with id 1 removes that bell, as the rows below show.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		clickActionModeItem(bells, 1);
		assertEquals(List.of("Ring 1 bell to begin", "Ring 2 bells after 5 minutes", "Ring 3 bells to finish"), rows(list));

		bells.onBackPressed();
		handBack(bells, editor);
		// The editor shows the one interval bell left and has saved the finishing count into the
		// sitting time.
		assertEquals("Bells: @ 5m", rows(editor.getListView()).get(3));
		assertEquals(3, profiles.getAllProfiles().get(0).getSittingTime().getNumTimes());
	}

	@Test
	public void theWizardStepsThroughEveryPageAndTheTimerShowsTheSavedProfile() {
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		shadowOf(timer).clickMenuItem(R.id.newProfileWizardMenuItem);
		NewProfileWizardActivity wizard = opened(timer, NewProfileWizardActivity.class).get();
		ViewGroup content = (ViewGroup) wizard.findViewById(R.id.viewContent);
		View next = wizard.findViewById(R.id.nextButton);

		// Nothing is entered before the first next. Each later click moves one page on, and the
		// first child of the content area is that page's input.
		next.performClick();
		((EditText) content.getChildAt(0)).setText("Morning");
		next.performClick();
		// 30 seconds, shown later as the preparation of 0:30.
		setTime(content.getChildAt(0), "30", false);
		next.performClick();
		((AndroidNumberPicker) content.getChildAt(0)).setCurrent(2);
		next.performClick();
		setTime(content.getChildAt(0), "20", true);
		next.performClick();
		((RadioButton) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).setChecked(true);
		next.performClick();
		setTime(content.getChildAt(0), "5", true);
		((RadioButton) content.getChildAt(0).findViewById(R.id.typeRadioAfter)).setChecked(true);
		((Spinner) content.getChildAt(0).findViewById(R.id.numBellPicker)).setSelection(1);
		next.performClick();
		// The summary counts the one bell just added.
		assertTrue(text(wizard, R.id.viewText).endsWith("Currently you have 1 bell configured to ring during the meditation."));
		((RadioButton) ((ViewGroup) content.getChildAt(0)).getChildAt(1)).setChecked(true);
		next.performClick();
		// Back returns to the radio group page, and next then moves on to the same following page.
		wizard.findViewById(R.id.backButton).performClick();
		assertTrue(content.getChildAt(0) instanceof RadioGroup);
		next.performClick();
		((AndroidNumberPicker) content.getChildAt(0)).setCurrent(3);
		next.performClick();
		// On the last page the next button reads Finish.
		assertEquals("Finish", ((Button) next).getText().toString());
		next.performClick();

		assertTrue(wizard.isFinishing());
		// Index 1 comes after the profile the timer started with.
		Profile saved = profiles.getAllProfiles().get(1);
		assertEquals("Morning", saved.getName());
		assertEquals("5:MINUTES:" + R.raw.longer_bell_ogg + ":AT:1", saved.getIntervalAt(0).prepare());
		assertEquals(2, saved.getPreparationTime().getNumTimes());
		assertEquals(3, saved.getSittingTime().getNumTimes());
		// The wizard's result makes the timer show the new profile: 0:30 of preparation and a
		// 20:00 sitting.
		handBack(wizard, timer);
		assertEquals("0:30", text(timer, R.id.preparationTimeView));
		assertEquals("20:00", text(timer, R.id.countdownView));
	}
}
