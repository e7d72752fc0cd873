/*
 * Stores a time picker's hour and minute as an "hour:minute" String preference and loads it back
 * by splitting on the colon.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.widget.TimePicker;

import java.util.StringTokenizer;

public final class TimerPickerSharedPreferenceWizardView extends
        SharedPreferenceWizardView<String, TimePicker> {

	@Override
	protected final String getValueFromView(TimePicker tp) {
		// No zero padding is added, so 7:05 is saved as "7:5"; parsing each part as an int still
		// restores 7 and 5.
		return tp.getCurrentHour() + ":" + tp.getCurrentMinute();
	}

	@Override
	protected final void setInitialViewValue(String s, TimePicker tp) {
		StringTokenizer tracker = new StringTokenizer(s, ":");
		tp.setCurrentHour(Integer.parseInt(tracker.nextToken()));
		tp.setCurrentMinute(Integer.parseInt(tracker.nextToken()));
	}

	public TimerPickerSharedPreferenceWizardView(Context context, String viewText,
			TimePicker sourceView, int keyRef, String defaultValue) {
		super(context, viewText, sourceView, keyRef, String.class, defaultValue);
	}

	
	
}
