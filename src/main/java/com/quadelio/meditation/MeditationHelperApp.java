/*
 * When the process starts, reads the saved logging preference and applies it to Log, then creates
 * the app's controller and helper singletons from the application context and schedules an
 * overnight refresh alarm. Keeping the instances in fields holds a reference to each of them for
 * as long as the Application lives.
 */
package com.quadelio.meditation;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * Single point for one-time initialisation
 * 
 */
public class MeditationHelperApp extends Application {

	private ReminderController reminderController;
	private PhoneStateController phoneStateController;
	private SittingUpdater sittingUpdater;
	private AlarmController alarmController;
	private BellRinger bellRinger;

	@Override
	public void onCreate() {
		super.onCreate();

		final Resources r = getResources();
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Applying the logging setting before creating the singletons means any verbose messages
		// written during their creation follow the saved choice.
		final boolean enableLogging = prefs.getBoolean(
				r.getString(R.string.KEY_ENABLE_LOGGING), false);
		Log.setLoggingEnabled(enableLogging);

		// initialise various things by instantiating the relevant singletons
		reminderController = ReminderController
				.getInstance(getApplicationContext());

		sittingUpdater = SittingUpdater.getInstance(getApplicationContext());
		phoneStateController = PhoneStateController
				.getInstance(getApplicationContext());
		alarmController = AlarmController.getInstance(getApplicationContext());
		bellRinger = BellRinger.getInstance(getApplicationContext());

		StaticUtils.createOvernightRefreshAlarm(getApplicationContext(),
				"com.quadelio.meditation.MIDNIGHT_REFRESH");
	}

}
