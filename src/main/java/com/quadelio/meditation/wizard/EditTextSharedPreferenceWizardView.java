/*
 * Wizard step that binds a text field to a string preference, using the field's text as the stored
 * value and prefilling the field with the given value.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.widget.EditText;

import com.quadelio.meditation.R;

public final class EditTextSharedPreferenceWizardView extends SharedPreferenceWizardView<String, EditText> {

	@Override
	protected final String getValueFromView(EditText view) {
		return view.getText().toString();
	}

	@Override
	protected final void setInitialViewValue(String value, EditText view) {
		view.setText(value);
	}

	public EditTextSharedPreferenceWizardView(Context context, String viewText, EditText view, String defaultValue) {
		// The preference key is always the reminder text key, whatever the caller's view holds.
		super(context, viewText, view, R.string.KEY_REMINDER_TEXT, String.class, defaultValue);
	}

}
