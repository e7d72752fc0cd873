/*
 * Reads and writes the app's settings in the default shared preferences, with most keys looked up
 * from string resources on each call, so every getter reflects the latest stored value. One shared
 * instance is obtained through getInstance(), which defers creation to the Singleton helper.
 * Getters fall back to fixed defaults when a key is absent, and the few writers save through
 * commit(), so later reads in the same process see the new value. The nag baseline is written once
 * on its first read and then stays fixed.
 */
package com.quadelio.meditation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;

/**
 * Utilties related to the shared preferences.
 * 
 *
 */
public final class PrefsUtils {
	
	/**
	 * Built on demand by Singleton; createInstance only wraps the context it is handed.
	 */
	private static final Singleton<PrefsUtils> SINGLETON = 
		new Singleton<PrefsUtils>() {

		@Override
		protected PrefsUtils createInstance(Context applicationContext) {
			return new PrefsUtils(applicationContext);
		}
	};
	
	/**
	 * Source of both the preferences and the resource strings that serve as their keys.
	 */
	private Context context;
	
	public static PrefsUtils getInstance(Context context) {
		return SINGLETON.getInstance(context);
	}
	
	protected PrefsUtils(Context context) {
		this.context = context;
	}
	
	public boolean isAutoSilenceModeEnabled() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(
			context.getResources().getString(R.string.KEY_AUTO_SILENT_MODE), false);
	}
	
	public boolean isBellVolumeMemoryEnabled() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(
			context.getResources().getString(R.string.KEY_ENABLE_BELL_MEMORY), false);
	}
	
	public boolean isAutoAirplaneModeEnabled() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(
			context.getResources().getString(R.string.KEY_AUTO_AIRPLANE_MODE), false);
	}
	
	public boolean isKeepScreenOnEnabled() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(
			context.getResources().getString(R.string.KEY_KEEP_SCREEN_ON), false);
	}
	
	public boolean isFirstTimeRunningApp() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Defaults to true, so a fresh install counts as a first run until setFirstTimeRunning
		// stores false.
		return prefs.getBoolean(
			context.getResources().getString(R.string.KEY_FIRST_TIME_RUNNING), true);
	}
	
	public static boolean isToggleAirplaneModeAllowed() {
		
		// True only below API 17 (Jelly Bean MR1); callers skip airplane-mode changes otherwise.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1;	
	}
	
	public boolean isFirstTimeRunningThisVersion() {
		
		// The -1 default makes any versionCode of 0 or more count as new on the first run.
		int previousVersionRun = PreferenceManager.getDefaultSharedPreferences(context)
				.getInt(context.getResources().getString(R.string.KEY_LAST_VERSION_RUN), -1);
		
		int currentVersion = getCurrentVersion();
		boolean firstTimeRunningThisVersion = currentVersion > previousVersionRun;
		// When this returns true it also asks StaticUtils to record the current version, so the
		// check has a side effect.
		if (firstTimeRunningThisVersion) {
			StaticUtils.updateLastVersionRunPreference(
				context, Integer.toString(currentVersion), Integer.class);
		}
		
		return firstTimeRunningThisVersion;
	}
	
	public int getCurrentVersion() {
		
		PackageManager packageManager = context.getPackageManager();
		int currentVersion;
		try {
			// Looks up a fixed package name; a missing package is rethrown as an unchecked
			// RuntimeException.
			PackageInfo info = packageManager.getPackageInfo(
				"com.quadelio.meditation", 0);
			
			currentVersion = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("Programmer error! Failed to load " +
					"package information");
		}
		
		return currentVersion;
	}
	
	public void setFirstTimeRunning(Context context) {
		
		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(this.context).edit();
		// The key comes from the parameter's resources, while the editor comes from the stored
		// context.
		prefs.putBoolean(context.getResources().getString(R.string.KEY_FIRST_TIME_RUNNING), false);
		prefs.commit();
	}
	
	public boolean isDisableKeyGuardOn() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(
			context.getResources().getString(R.string.DISABLE_KEY_GUARD), false);
	}
	
	public boolean isStaySilentEnabled() {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getBoolean(
			context.getResources().getString(R.string.KEY_KEEP_SILENT_UNTIL_EXITED), 
			false);
	}
	
	public int getDailyTargetInSeconds() {
		
		SharedPreferences prefs = 
			PreferenceManager.getDefaultSharedPreferences(context);
		
		Resources resources = context.getResources();
		String targetDailyTimeInMinsStr =
			prefs.getString(
				resources.getString(R.string.KEY_TARGET_DAILY_TIME), 
				resources.getString(R.string.DEFAULT_TARGET_TIME_MINS));
		
		// Provide some leeway if the use has emptied the string, and just count it as no target
		// 0 seconds
		String dailyTargetString = targetDailyTimeInMinsStr.trim().length() == 0 
			? "0" : targetDailyTimeInMinsStr;
		
		// Minutes to seconds, e.g. "20" gives 1200; text that is not an integer throws
		// NumberFormatException to the caller.
		int targetDailyTimeInSeconds = Integer.parseInt(dailyTargetString) * 60;
		
		return targetDailyTimeInSeconds;
	}
	
	public SharedPreferences getSharedPreferences() {
		
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public long getGapBetweenBells() {
		
		final SharedPreferences prefs = 
				PreferenceManager.getDefaultSharedPreferences(context);
		
		Resources resources = context.getResources();
		
		boolean specifyBellDelay = prefs.getBoolean(
			resources.getString(R.string.KEY_SPECIFY_BELL_DELAY), 
			false);
		
		// The resource default applies whenever the user has not turned on a custom delay.
		float gapBetweenBellsInSeconds = 
			Float.valueOf(resources.getString(R.string.DEFAULT_BELL_DELAY_IN_SECONDS));
		
		if (specifyBellDelay) {
			try {
				gapBetweenBellsInSeconds = 
					Float.valueOf(
						prefs.getString(
							resources.getString(R.string.KEY_BELL_DELAY), 
							"3.0"));
			} catch (NumberFormatException e) {
				// Catch incorrect number formatting
				 Log.e("Error parsing float", e);
				// Unparseable custom input falls back to 3 seconds, matching the getString default
				// above.
				gapBetweenBellsInSeconds = 3.0f;
			}
		}
		
		// Seconds to milliseconds with truncation: 2.5 gives 2500 and 0.0015 gives 1.
		return (long)(gapBetweenBellsInSeconds * 1000);
	}
	
	public int getNagCount() {
	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getInt(context.getResources().getString(R.string.KEY_NAG_COUNT), 0);	
	}
	
	/**
	 * Starts from 0 when no count is stored yet, so the first call stores 1.
	 */
	public void incrementNagCount() {
		
		int existing = getNagCount();
		
		SharedPreferences.Editor prefs = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
		prefs.putInt(
				context.getResources().getString(R.string.KEY_NAG_COUNT), existing + 1);
		prefs.commit();
	}
	
	/**
	 * Keeps track of the number of hours that we've nagged the user from, so we know when
	 * to nag them again.
	 */
	public int getNagHoursBaseline(int currentNagValue, int firstNagValue) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Resources resources = context.getResources();
		int recordedValue = prefs.getInt(
				resources.getString(R.string.KEY_LAST_NAG_HOURS), 
				-1);
		
		// Only the first call computes a baseline; later calls return the stored value whatever
		// arguments are passed. With 60 hours logged and a first mark of 25, the baseline is 35,
		// so Nagger's next prompt needs 35 + 25 = 60 hours. With 10 hours logged, the baseline is
		// 0.
		if (recordedValue < 0) {
			
			int newValue = currentNagValue > firstNagValue 
				? currentNagValue - firstNagValue : 0;
				
			SharedPreferences.Editor sharedPrefsEditor = PreferenceManager
				.getDefaultSharedPreferences(context).edit();
			sharedPrefsEditor.putInt(
					context.getResources().getString(R.string.KEY_LAST_NAG_HOURS), newValue);
			sharedPrefsEditor.commit();
			
			recordedValue = newValue;
		}
		
		return recordedValue;
	}
	
}
