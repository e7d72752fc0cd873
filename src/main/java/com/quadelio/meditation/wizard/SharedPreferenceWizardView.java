/*
 * Binds one input view to one shared preference. The stored value, or the default, is loaded into
 * the view each time the page is built, and the view's value is written back when the wizard moves
 * forward or finishes. Subclasses supply the conversion between the view and the String that is
 * saved.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;

import com.quadelio.meditation.StaticUtils;

public abstract class SharedPreferenceWizardView<S, T extends View> extends ComponentWizardView<T> {

    private String key;
    private S defaultValue;
    private Class<S> prefClass;
    private T myView;

    public SharedPreferenceWizardView(Context context, String viewText, T sourceView, int keyRef, Class<S> prefClass,
            S defaultValue) {
        super(context, viewText, sourceView);
        key = context.getResources().getString(keyRef);
        this.defaultValue = defaultValue;
        this.prefClass = prefClass;
        myView = sourceView;
    }

    @Override
    protected final View createView() {
        // A null view yields null content, which the activity leaves out of the page.
        if (myView != null) {
        setInitialViewValue(StaticUtils.getPreferenceValue(getContext(), key, prefClass, defaultValue), myView);
        }
        return myView;
    }


    @Override
    protected final void onNext() {
        String uncheckedVal = getValueFromView(myView);
        StaticUtils.updateSharedPreference(getContext(), key, uncheckedVal, prefClass);
    }

    protected abstract String getValueFromView(T inputView);

    protected abstract void setInitialViewValue(S value, T inputView);

}
