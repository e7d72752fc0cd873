/*
 * Wraps one cached LocalBroadcastManager so callers can send in-process broadcasts synchronously
 * and register or unregister receivers, passing any Context. The first call creates the manager
 * from the application context and keeps it in a static field; later calls reuse it. Visibility
 * changes go out as one of two fixed intents.
 */
package com.quadelio.meditation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public final class LocalBroadcastUtils {

	private static final Intent visibleIntent = new Intent(
			"PhoneStateController.NOTIFY_VISIBLE");
	private static final Intent hiddenIntent = new Intent(
			"PhoneStateController.NOTIFY_HIDDEN");
	private static LocalBroadcastManager lbm;

	public static void sendLocalBroadcastSync(final Intent intent,
			final Context context) {
		final LocalBroadcastManager lbm = getLocalBroadcastManager(context);
		lbm.sendBroadcastSync(intent);
	}

	/**
	 * Uses the application context, so the cached manager does not hold on to an activity that a
	 * caller passed in.
	 */
	private static LocalBroadcastManager getLocalBroadcastManager(
			final Context context) {
		if (lbm == null)
			lbm = LocalBroadcastManager
					.getInstance(context.getApplicationContext());
		return lbm;
	}

	public static void sendVisibilityBroadcast(final boolean visible,
			final Context context) {
		// sendBroadcastSync delivers to every matching receiver before it returns.
		getLocalBroadcastManager(context).sendBroadcastSync(
				visible ? visibleIntent : hiddenIntent);
	}

	public static void registerLocalBroadcastReceiver(
			final BroadcastReceiver receiver, final IntentFilter intentFilter,
			final Context context) {
		Log.v("registered local BroadcastReceiver: " + receiver);
		getLocalBroadcastManager(context).registerReceiver(receiver,
				intentFilter);
	}

	public static void unregisterLocalBroadcastReceiver(
			final BroadcastReceiver receiver, final Context context) {
		Log.v("unregistered local BroadcastReceiver: " + receiver);
		getLocalBroadcastManager(context).unregisterReceiver(receiver);
	}

}
