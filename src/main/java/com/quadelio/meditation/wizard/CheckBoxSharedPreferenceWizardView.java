package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

/**
 * Wizard step backed by a check box whose state is stored as a boolean preference.
 */
public class CheckBoxSharedPreferenceWizardView extends SharedPreferenceWizardView {

	@Override
	protected final String getValueFromView(View view) {
		final CheckBox checkBox = (CheckBox) view;
		// Stored as the text "true" or "false".
		return Boolean.toString(checkBox.isChecked());
	}

	@Override
	protected final void setInitialViewValue(Object value, View view) {
		// The initial value must be a Boolean; a null value fails when unboxed.
		final Boolean checked = (Boolean) value;
		final CheckBox checkBox = (CheckBox) view;
		checkBox.setChecked(checked);
	}

	public CheckBoxSharedPreferenceWizardView(Context context, String viewText, CheckBox view, int preferenceNameId, Boolean defaultValue, String checkBoxText) {
		super(context, viewText, view, preferenceNameId, Boolean.class, defaultValue);
		view.setText(checkBoxText);
	}

}
