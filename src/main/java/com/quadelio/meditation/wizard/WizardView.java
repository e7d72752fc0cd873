/*
 * Base for one wizard page: it holds the header text and context, builds the page content, may act
 * when the wizard moves on, and by default moves to the next index.
 */
package com.quadelio.meditation.wizard;

import android.content.Context;
import android.view.View;

public abstract class WizardView {

	private String viewText;
	private Context context;
	
	public WizardView(Context context, String viewText) {
		this.viewText = viewText;
		this.context = context;
	}
	
	protected abstract View createView();
	
	protected void onNext(){}
	
	protected int getNextView(int curView) {
		return curView + 1;
	}
	
	public String getViewText() {
		return viewText;
	}
	
	public final Context getContext() {
		return context;
	}
	
}
