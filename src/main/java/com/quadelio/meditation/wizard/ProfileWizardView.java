/*
 * Wizard step tied to a profile: when the user moves on, the no-argument onNext passes the shared
 * profile and this step's view to the subclass's onNext, which copies the control's value into the
 * profile.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;

import com.quadelio.meditation.model.Profile;

public abstract class ProfileWizardView<T extends View> extends ComponentWizardView<T> {
	private Profile profile;

	public ProfileWizardView(Context context, String viewText, T view, Profile profile) {
		super(context, viewText, view);
		this.profile = profile;
	}

	@Override
	protected final void onNext() {
		onNext(this.profile, getView());
	}

	protected abstract void onNext(Profile profile, T view);
}
