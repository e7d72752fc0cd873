/*
 * Wizard step that shows a view built by the caller; createView hands back that same instance on
 * every call.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;

public class ComponentWizardView<T extends View> extends WizardView {

	private T view;

	public ComponentWizardView(Context context, String viewText, T view) {
		super(context, viewText);
		this.view = view;
	}

	@Override
	protected View createView() {
		return view;
	}

	/**
	 * Lets subclasses read the control's value when the user moves on.
	 */
	public final T getView() {
		return view;
	}
}
