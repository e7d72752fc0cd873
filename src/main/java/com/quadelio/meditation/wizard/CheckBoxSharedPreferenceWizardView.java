/*
 * Wizard step that binds a boolean preference to a check box, storing the checked state as the
 * string "true" or "false" and showing the given value when the step starts.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.widget.CheckBox;

public class CheckBoxSharedPreferenceWizardView extends SharedPreferenceWizardView<Boolean, CheckBox> {

	@Override
	protected final String getValueFromView(CheckBox view) {
		return Boolean.toString(view.isChecked());
	}

	@Override
	protected final void setInitialViewValue(Boolean value, CheckBox view) {
		// A null value fails when unboxed.
		view.setChecked(value);
	}

	public CheckBoxSharedPreferenceWizardView(Context context, String viewText, CheckBox view, int preferenceNameId, Boolean defaultValue, String checkBoxText) {
		super(context, viewText, view, preferenceNameId, Boolean.class, defaultValue);
		// The label text belongs to the check box itself, separate from the step's own text.
		view.setText(checkBoxText);
	}

}
