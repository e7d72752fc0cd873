package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.quadelio.meditation.R;

/**
 * Wizard step whose edited text is always saved under the reminder text preference key.
 */
public final class EditTextSharedPreferenceWizardView extends SharedPreferenceWizardView {

	@Override
	protected final String getValueFromView(View view) {
		final EditText editText = (EditText) view;
		return editText.getText().toString();
	}

	@Override
	protected final void setInitialViewValue(Object value, View view) {
		// The initial value must be a String, or the cast fails.
		final String text = (String) value;
		final EditText editText = (EditText) view;
		editText.setText(text);
	}

	public EditTextSharedPreferenceWizardView(Context context, String viewText, EditText view, String defaultValue) {
		super(context, viewText, view, R.string.KEY_REMINDER_TEXT, String.class, defaultValue);
	}

}
