/*
 * Wizard step whose view is inflated from a layout resource, with the inflater fetched from the
 * context once at construction.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public final class LayoutWizardView extends WizardView {
	private LayoutInflater inflater;
	private int layoutId = 0;

	public LayoutWizardView(Context context, String viewText) {
		super(context, viewText);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	protected final View createView() {
		View view = null;
		// A layout id of 0 means no layout, and createView then returns null.
		if (layoutId != 0)
			view = inflater.inflate(layoutId, null);
		return view;
	}

}
