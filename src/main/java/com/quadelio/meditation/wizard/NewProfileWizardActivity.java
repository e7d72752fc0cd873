/*
 * Builds a wizard that fills in one new profile step by step: name, preparation time and its bell
 * count, sitting time, a loop that adds interval bells, the sitting bell count, then a summary
 * step that saves the profile. Each step's onNext writes its control's value into the shared
 * Profile object, and the last one saves it, returns it as the activity result and closes the
 * activity. The profile is kept in the saved instance state under "profile" so recreation resumes
 * with the values entered so far. The step list is filled before super.onCreate runs, so it is
 * complete before the base activity can ask getViews for it.
 */
package com.quadelio.meditation.wizard;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.quadelio.meditation.R;
import com.quadelio.meditation.controls.AndroidNumberPicker;
import com.quadelio.meditation.controls.IntervalPickerControl;
import com.quadelio.meditation.controls.OpenEndedIntervalPickerControl;
import com.quadelio.meditation.controls.TimePickerControl;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.List;

public class NewProfileWizardActivity extends WizardActivity {
	/**
	 * The one profile that every step writes into and the summary reads.
	 */
	Profile newProfile;

	private List<WizardView> views;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		this.views = new ArrayList<WizardView>();

		// On recreation the profile comes back from the bundle, but the controls below are built
		// fresh with their start values.
		this.newProfile = savedInstanceState != null ? (Profile) savedInstanceState.getSerializable("profile") : new Profile();
		final Resources resources = getResources();
		this.views.add(new LayoutWizardView(this, resources.getString(R.string.newProfileWelcome)));
		this.views.add(new ProfileWizardView<EditText>(this, resources.getString(R.string.newProfileWizardName), setWidthFillParent(new EditText(
				this)), newProfile) {

			@Override
			protected final void onNext(Profile profile, EditText view) {
				profile.setName(view.getText().toString());
			}
		});

		TimePickerControl timePicker = new TimePickerControl(this);
		timePicker.setInterval(new Interval(0, TimeUnit.SECONDS, 0));
		this.views.add(new ProfileWizardView<TimePickerControl>(this, resources.getString(R.string.newProfileWizardPrepTime), timePicker, newProfile) {

			@Override
			protected final void onNext(Profile profile, TimePickerControl view) {
				profile.setPreparationTime(view.getInterval());
			}
		});

		final AndroidNumberPicker picker = new AndroidNumberPicker(this);
		picker.setRange();
		this.views.add(new ProfileWizardView<AndroidNumberPicker>(this, resources.getString(R.string.newProfileWizardNumPrepBells), picker, newProfile) {

			@Override
			protected final void onNext(Profile profile, AndroidNumberPicker view) {
				// Relies on the preparation-time step having run first, since it sets the interval
				// whose bell count is set here.
				profile.getPreparationTime().setNumTimes(view.getCurrent());
			}
		});

		// The variable is reused for the sitting-time picker, which is open-ended; the anonymous
		// steps hold their own reference to each picker.
		timePicker = new OpenEndedIntervalPickerControl(this);
		timePicker.setInterval(new Interval(0, TimeUnit.SECONDS, 0));
		this.views.add(new ProfileWizardView<TimePickerControl>(this, resources.getString(R.string.newProfileWizardSittingTime), timePicker, newProfile) {

			@Override
			protected final void onNext(Profile profile, TimePickerControl view) {
				profile.setSittingTime(view.getInterval());
			}
		});

		final RadioGroup radioGroup = new RadioGroup(this);
		final RadioButton yesRadioButton = new RadioButton(this);
		yesRadioButton.setText("Add another interval bell");
		radioGroup.addView(yesRadioButton);
		final RadioButton noRadioButton = new RadioButton(this);
		noRadioButton.setText("No more interval bells.");
		radioGroup.addView(noRadioButton);
		// "No" is chosen by default, so moving on skips the interval picker unless the user picks
		// "yes".
		noRadioButton.setChecked(true);
		this.views.add(new ComponentWizardView<RadioGroup>(this, "", radioGroup) {

			@Override
			public final String getViewText() {
				// The text is built each time it is asked for, so the bell count includes bells
				// added on earlier loops.
				return resources.getString(R.string.newProfileWizardIntervalSummary) + buildIntervalBellSummary();
			}

			// Skips the interval picker unless another bell is wanted
			@Override
			protected final int getNextView(int position) {
				// This step is at index 5: "no" returns 7, the sitting bell count, passing over
				// the interval picker at 6.
				return (yesRadioButton.isChecked() ? super.getNextView(position) : position + 2);
			}

		});
		this.views.add(new ProfileWizardView<IntervalPickerControl>(this, resources.getString(R.string.newProfileWizardAddInterval), new IntervalPickerControl(
				this, true), newProfile) {

			@Override
			protected final void onNext(Profile profile, IntervalPickerControl view) {
				// Each pass through this step adds one more bell to the profile's list.
				profile.addIntervalBell(new Interval(view.getInterval().prepare()));
			}

			// Goes back to the question whether to add another bell
			@Override
			protected final int getNextView(int position) {
				// From index 6 this returns 5, so the user goes back to the question until they
				// answer "no".
				return position - 1;
			}

		});

		final AndroidNumberPicker sittingBellsPicker = new AndroidNumberPicker(this);
		sittingBellsPicker.setRange();
		// The sitting bell count starts at 0, while the preparation bell picker keeps the value
		// setRange leaves it with.
		sittingBellsPicker.setCurrent(0);
		this.views.add(new ProfileWizardView<AndroidNumberPicker>(this, resources.getString(R.string.newProfileWizardNumSittingBells), sittingBellsPicker,
				newProfile) {

			@Override
			protected final void onNext(Profile profile, AndroidNumberPicker view) {
				profile.getSittingTime().setNumTimes(view.getCurrent());
			}
		});

		// The final step has no control of its own: it shows the summary, and moving on saves the
		// profile.
		this.views.add(new ProfileWizardView<View>(this, "", null, newProfile) {

			@Override
			protected final void onNext(Profile profile, View view) {
				// The profile returned by the save, not newProfile, is the one put into the result
				// intent.
				final Profile savedProfile = DatabaseAdapter.getInstance(NewProfileWizardActivity.this).getProfilesDao().saveProfile(profile);
				final Intent intent = new Intent();
				intent.putExtra("profile", savedProfile);
				setResult(RESULT_OK, intent);
				NewProfileWizardActivity.this.finish();
			}

			@Override
			public final String getViewText() {
				// The summary is joined with HTML break and paragraph tags.
				final StringBuilder builder = new StringBuilder();
				builder.append("Name: " + newProfile.getName() + "<br/>");
				builder.append("Preparation Time: " + newProfile.getPreparationTime().toPlainString() + "<br/>");
				builder.append("Sitting Time: " + newProfile.getSittingTime().toPlainString() + "<p/>");
				builder.append(buildPrefix(newProfile.getPreparationTime()) + "to begin<br/>");
				// One line per interval bell, in the order the profile returns them.
				final Interval[] intervals = newProfile.getIntervalBellTimes();
				for (int i = 0; i < intervals.length; i++) {
					builder.append(buildPrefix(intervals[i]) + intervals[i].toLongString() + "<br/>");
				}
				builder.append(buildPrefix(newProfile.getSittingTime()) + "to finish<p/>");
				return resources.getString(R.string.newProfileWizardNumSummary) + builder.toString();
			}

		});

		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Lets onCreate restore the profile after recreation.
		outState.putSerializable("profile", newProfile);
	}

	@Override
	protected final List<WizardView> getViews() {
		return this.views;
	}

	static String buildPrefix(Interval intvl) {
		// Gives, for example, "Ring 1 bell " or "Ring 3 bells "; the trailing space lets callers
		// append the rest of the sentence.
		final StringBuilder details = new StringBuilder("Ring ").append(intvl.getNumTimes()).append(" ");
		details.append(intvl.getNumTimes() == 1 ? "bell" : "bells").append(" ");
		return details.toString();
	}

	protected final String buildIntervalBellSummary() {
		final Interval[] bells = newProfile.getIntervalBellTimes();
		// With no bells this reads "Currently you have 0 bells configured to ring during the
		// meditation."
		final StringBuilder message = new StringBuilder("Currently you have ").append(bells.length).append(bells.length == 1 ? " bell" : " bells");
		return message.append(" configured to ring during the meditation.").toString();
	}
}
