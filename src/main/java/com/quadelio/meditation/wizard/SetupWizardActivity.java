/*
 * Defines the setup wizard's page sequence: a welcome page, then pickers and check boxes that each
 * read and write one shared preference, then a closing page. The list is built in onCreate and
 * handed to the base activity through getViews. The base activity shows the pages in list order,
 * except where a page overrides its next index. Page positions matter because the reminders page
 * skips ahead by a fixed count.
 */
package com.quadelio.meditation.wizard;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import com.quadelio.meditation.R;
import com.quadelio.meditation.controls.AndroidNumberPicker;

import java.util.ArrayList;
import java.util.List;

public class SetupWizardActivity extends WizardActivity {

    /**
     * Pages in display order; the base activity gives index 0 the Exit button and the last index
     * the Finish button.
     */
    private List<WizardView> views;

    @Override
    protected void onCreate(Bundle bundle) {

        // The list must exist before super.onCreate runs at the end of this method, since the base
        // onCreate reads it through getViews; building it after that call would hand the base
        // class null.
        views = new ArrayList<WizardView>();
        Resources resources = getResources();
        views.add(new LayoutWizardView(this, resources.getString(R.string.welcome)));
        final AndroidNumberPicker dailyTargetPicker = new AndroidNumberPicker(this);
        // The daily target is kept as a String preference with default "30"; the picker's integer
        // is converted with Integer.toString on save and parsed back on load, so a stored value
        // that is not a whole number makes parseInt throw.
        views.add(new SharedPreferenceWizardView<String, AndroidNumberPicker>(this, resources.getString(R.string.targetDailyTimeExplanation), dailyTargetPicker,
                R.string.KEY_TARGET_DAILY_TIME, String.class, "30") {

            @Override
            protected final String getValueFromView(AndroidNumberPicker picker) {
                return Integer.toString(picker.getCurrent());
            }

            @Override
            protected final void setInitialViewValue(String s, AndroidNumberPicker picker) {
                picker.setCurrent(Integer.parseInt(s));
            }

        });
        final TimePicker dayStart = new TimePicker(this);
        dayStart.setIs24HourView(true);
        views.add(new TimerPickerSharedPreferenceWizardView(this, resources.getString(R.string.dayStartTimeExplanation),
                dayStart, R.string.KEY_DAY_START_TIME,
                resources.getString(R.string.DEFAULT_DAY_START_TIME)));

        final CheckBox reminders = new CheckBox(this);
        views.add(new CheckBoxSharedPreferenceWizardView(this, resources
                .getString(R.string.reminderExplanation), reminders,
                R.string.KEY_ENABLE_REMINDERS, true, "Reminders Enabled") {

            // Skip the reminder time and message pages when reminders are off
            @Override
            protected final int getNextView(int curView) {
                // The reminders page sits at index 3, so when it is unchecked the next index is 6,
                // the auto silent page; the base activity pushes 3 onto its back stack, so
                // Previous from 6 also returns straight to 3.
                return reminders.isChecked() ? super.getNextView(curView) : curView + 3;
            }

        });
        final TimePicker reminderTime = new TimePicker(this);
        reminderTime.setIs24HourView(true);
        views.add(new TimerPickerSharedPreferenceWizardView(this, resources.getString(R.string.reminderTimeExplanation), reminderTime,
                R.string.KEY_REMINDER_TIME, resources.getString(R.string.DEFAULT_REMINDER_TIME)));

        final EditText reminderText = new EditText(this);
        views.add(new EditTextSharedPreferenceWizardView(this, resources.getString(R.string.reminderMessageExplanation), setWidthFillParent(reminderText),
                resources.getString(R.string.DEFAULT_REMINDER_TEXT)));

        views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.autoSilentExplanation), new CheckBox(this),
                R.string.KEY_AUTO_SILENT_MODE, true, "Auto Silent Mode Enabled"));
        views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.autoAirplaneExplanation), new CheckBox(this),
                R.string.KEY_AUTO_AIRPLANE_MODE, true, "Auto Airplane Mode Enabled"));
        views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.keepSilentExplanation), new CheckBox(this),
                R.string.KEY_KEEP_SILENT_UNTIL_EXITED, true, "Stay Silent at End Enabled"));
        views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.keepScreenOnExplanation), new CheckBox(this),
                R.string.KEY_KEEP_SCREEN_ON, true, "Keep Screen On Enabled"));
        views.add(new CheckBoxSharedPreferenceWizardView(this, resources.getString(R.string.disableKeyGuardExplanation), new CheckBox(this),
                R.string.DISABLE_KEY_GUARD, true, "Disable Screen Lock Enabled"));
        // The closing page is last in the list, so the base activity labels its next button
        // Finish.
        views.add(new LayoutWizardView(this, resources.getString(R.string.setupFinished)));

        super.onCreate(bundle);
    }

    @Override
    protected final List<WizardView> getViews() {
        return views;
    }

}
