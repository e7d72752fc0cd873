package com.quadelio.meditation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.quadelio.meditation.db.DatabaseAdapter;

/**
 * Nags the user once per session to upgrade to Meditation Helper Pro, once they have done
 * 25, 50, and 100 hours of meditation.
 * 
 * TODO Refactor this into a general class that asks on the basis of marker hours and messages.
 *
 */
public final class Nagger {
	
	/**
	 * Thresholds are counted from the stored baseline, so the user is nagged at baseline+25,
	 * baseline+50 and baseline+100 hours.
	 */
	private static final int NAG_HOURS[] = { 25, 50, 100 };
	private static final String NAG_NO_MESSAGE[] = { 
		"No thanks!", "Not right now!", "Don't ask me again!" };
	
	/**
	 * Instance field, so each Nagger instance checks at most once, even when no dialog is shown.
	 */
	private boolean alreadyChecked = false;
	
	public void nag(Context context) {
		
		if (!alreadyChecked) {

			alreadyChecked = true;
			
			PrefsUtils prefs = PrefsUtils.getInstance(context);
			int nagCount = prefs.getNagCount();
			
			// The total is in seconds and is truncated to whole hours; for example 7199 s gives 1
			// hour.
			int totalMeditationHours = (int)(DatabaseAdapter
					.getInstance(context)
					.getSittingsDao()
					.getTotalMeditationTime() / 60 / 60);
			
			// nagCount == 3 means every nag has been used; the check runs first so NAG_HOURS[3] is
			// never read. If getNagHoursBaseline has recorded 10, the first nag comes at 35 hours.
			boolean shouldThrowDialog = 
				nagCount != 3 && totalMeditationHours >= 
					prefs.getNagHoursBaseline(totalMeditationHours, NAG_HOURS[0]) + NAG_HOURS[nagCount];
			
			if (shouldThrowDialog) {
				
				// The count is incremented before the dialog appears, so declining still moves on
				// to the next threshold.
				prefs.incrementNagCount();
				
				StaticUtils.displayConfirmationDialog(
					"Well done! You have meditated for roughly " + totalMeditationHours + 
						" hours using the free version of Meditation Helper. " + 
					"Would you like to buy Meditation Helper Pro?", 
					context, new StaticUtils.ConfirmationCallback() {
	
						@Override
						public void onConfirm() {
	
							Intent marketIntent = new Intent(Intent.ACTION_VIEW);
							marketIntent.setData(Uri.parse("market://details?id=com.multiordinal.meditation"));
							context.startActivity(marketIntent);
						}
					}, 
					"Yes please",
					NAG_NO_MESSAGE[nagCount]
				);
			}
		}
	}
	
}
