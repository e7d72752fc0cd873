/*
 * Shows an Ok/Cancel alert with the given title and message and runs the supplied action only when
 * Ok is pressed; Cancel just closes the dialog.
 */
package com.quadelio.meditation.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class ConfirmableAction {
	private Activity parentActivity;
	
	public ConfirmableAction(Activity parentActivity) {
		this.parentActivity = parentActivity;
	}

	public final void confirmAndRun(String message, String title, final Runnable action) {
		AlertDialog.Builder ad = new AlertDialog.Builder(parentActivity);

		ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int whichButton) {
				action.run();
			}
		});

		// A no-op listener, so pressing Cancel only dismisses the dialog.
		ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		ad.setTitle(title);
		ad.setMessage(message);
		ad.create().show();
	}
}
