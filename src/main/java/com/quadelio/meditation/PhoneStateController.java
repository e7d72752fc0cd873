package com.quadelio.meditation;

import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Controls changes to the phone (i.e. adjusting the ringer) and acquires 
 * the wake lock while meditating.
 * 
 */
public final class PhoneStateController {

	/**
	 * Built lazily; init() registers the local broadcast receivers once for the whole process.
	 */
	private static final Singleton<PhoneStateController> SINGLETON = 
		new Singleton<PhoneStateController>() {

		@Override
		protected PhoneStateController createInstance(Context applicationContext) {
			return new PhoneStateController(applicationContext).init();
		}
	};

	/**
	 * Registered only while a sitting is active, from the started broadcast until onStop resets
	 * the phone.
	 */
	private BroadcastReceiver visibilityReceiver;

	/**
	 * Tracks how many activities are visible, so we know when to 
	 * clear the phone state.
	 */
	private AtomicInteger visibleCount = new AtomicInteger(0); 

	/**
	 * Holds whether the phone state should be reset once no activities 
	 * are visible.
	 */
	private AtomicBoolean requiresResetWhenNoneVisible = new AtomicBoolean(false);

	private AtomicBoolean activated = new AtomicBoolean(false);

	private Context applicationContext;
	private PrefsUtils prefsUtils;
	private AudioManager audioManager;

	/**
	 * Before starting meditation we record the state of the wifi, airplane mode and
	 * ringer mode.  This allows us to revert to the state once the meditation
	 * has finished.  We use this to check if the user has manually changed things 
	 * (since we can't be sure that we haven't).
	 */
	private State stateBeforeMeditation;

	/**
	 * The state after our changes were applied at the start of meditation.  Compared
	 * with the current state when stopping, to detect changes made manually by the user.
	 */
	private State stateDuringMeditation;

	/**
	 * For keeping the screen on / dimming it.
	 */
	private android.os.PowerManager.WakeLock wakeLock; 

	/**
	 * For keeping the keyguard off.
	 */
	private KeyguardManager.KeyguardLock keyGuardLock;

	public static PhoneStateController getInstance(Context context) {
		return SINGLETON.getInstance(context);
	}

	/**
	 * Use getInstance(Context) instead to get the singleton.
	 */
	private PhoneStateController(Context context) {
		this.applicationContext = context.getApplicationContext();
		this.prefsUtils = PrefsUtils.getInstance(context);
		this.audioManager = (AudioManager) applicationContext.getSystemService(
				Context.AUDIO_SERVICE);

		KeyguardManager keyguardManager = (KeyguardManager) applicationContext.getSystemService(
				Context.KEYGUARD_SERVICE);
		this.keyGuardLock = keyguardManager.newKeyguardLock("keyguard");

		visibilityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					int result = visibleCount.decrementAndGet();
					Log.v("visible count = " + result);
					// compareAndSet ensures only one of the concurrent zero crossings runs the
					// deferred onStop.
					if (result == 0 && requiresResetWhenNoneVisible.compareAndSet(true, false)) {
						Log.v("Resetting phone state now that count is 0");
						PhoneStateController.this.onStop();
					}
					
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					int result = visibleCount.incrementAndGet();
					Log.v("visible count = " + result);
					if (result == 0 && requiresResetWhenNoneVisible.compareAndSet(true, false)) {
						Log.v("Resetting phone state now that count is 0");
						PhoneStateController.this.onStop();
					}
				}
			}
		};
	}


	/**
	 *  Initialise the reactor.  Returns this to allow method chaining
	 *  in the singleton creation.
	 */
	public PhoneStateController init() {

		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Set that phone state is active
				if (activated.compareAndSet(false, true)) {
					Log.v("activated PhoneStateController");
				} else {
					Log.v("activate() called but PhoneStateController already active");
				}
				Log.v("visible - registering screen of receiver");

				IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				// Screen broadcasts need a receiver registered at runtime on the application
				// context, which lives longer than any activity.
				applicationContext.registerReceiver(visibilityReceiver, filter);

				requiresResetWhenNoneVisible.set(false);

				// A null value means no earlier sitting is awaiting a reset, so a restart without
				// onStop keeps the original pre-meditation state.
				if (stateBeforeMeditation == null) {
					// Record the state of the phone.
					stateBeforeMeditation = getCurrentState();
				}

				Log.verbose("State before meditaiton: " + stateBeforeMeditation);

				// Restore the previous volume if bell volume memory is enabled.
				AudioManager audioManager = (AudioManager) applicationContext.getSystemService(
						Context.AUDIO_SERVICE);

				int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

				// -100 is the marker for "no volume saved yet", and a saved volume is never
				// restored when it equals it.
				int savedVolume = prefsUtils.getSharedPreferences().getInt(
						"com.quadelio.meditationhelper.bellVolume", -100);

				if (savedVolume != currentVolume && savedVolume != -100 && prefsUtils.isBellVolumeMemoryEnabled()) {

					Log.verbose("Restoring previously used volume " + savedVolume + " for " + "com.quadelio.meditationhelper.bellVolume");
					audioManager.setStreamVolume(
							AudioManager.STREAM_MUSIC, savedVolume, AudioManager.FLAG_SHOW_UI); 
				}

				// Change the airplane and silence mode as needed

				if (prefsUtils.isAutoAirplaneModeEnabled()) {
					setAirplaneMode(true);
				}

				if (prefsUtils.isAutoSilenceModeEnabled()) {
					setSilenceMode(AudioManager.RINGER_MODE_SILENT);
				}

				// Acquire the wake lock.
				acquireWakeLock();

				// The volume is saved after any restore, so the value carried into the next
				// sitting is what the stream holds now.
				saveLastVolume("com.quadelio.meditationhelper.bellVolume");

				setMeditationInProgress(true);

				// This snapshot is taken after our own changes; onStop compares against it to tell
				// user changes apart from ours.
				stateDuringMeditation = getCurrentState();
				Log.verbose("State during meditation: " + stateDuringMeditation);

				// Cancel notifications in any case - since meditation has started
				NotificationManager nm = (NotificationManager) applicationContext.getSystemService(
						Context.NOTIFICATION_SERVICE);
				// Dismisses an existing notification with this id whenever a sitting starts.
				nm.cancel(853229);
			}
		}, MeditationController.MEDITATION_STARTED_FILTER, 
		applicationContext);

		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onPause();
			}
		}, MeditationController.MEDITATION_PAUSED_FILTER, 
		applicationContext);

		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onResume();
			}
		}, MeditationController.MEDITATION_RESUMED_FILTER, 
		applicationContext);

		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				onStop();
			}
		}, MeditationController.MEDITATION_FINISHED_FILTER, 
		applicationContext);

		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {	
			@Override
			public void onReceive(Context context, Intent intent) {
				int result = visibleCount.incrementAndGet();
				Log.v("visible count = " + result);
				if (result == 0 && requiresResetWhenNoneVisible.compareAndSet(true, false)) {
					Log.v("Resetting phone state now that count is 0");
					PhoneStateController.this.onStop();
				}
			}
		}, new IntentFilter("PhoneStateController.NOTIFY_VISIBLE"), 
		applicationContext);
		

		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {	
			@Override
			public void onReceive(Context context, Intent intent) {
				int result = visibleCount.decrementAndGet();
				Log.v("visible count = " + result);
				if (result == 0 && requiresResetWhenNoneVisible.compareAndSet(true, false)) {
					Log.v("Resetting phone state now that count is 0");
					PhoneStateController.this.onStop();
				}
			}
		}, new IntentFilter("PhoneStateController.NOTIFY_HIDDEN"), 
		applicationContext);

		return this;
	}

	/**
	 * Also called on resume. A lock that is still held is kept, so a start or resume without a
	 * stop or pause between them doesn't leave an earlier lock held and unreleased.
	 */
	private void acquireWakeLock() {

		if (prefsUtils.isDisableKeyGuardOn()) {
			Log.verbose("Disabling keyguard lock...");

			keyGuardLock.disableKeyguard();
		}

		if (prefsUtils.isKeepScreenOnEnabled() && wakeLock == null) {

			PowerManager pm = (PowerManager)applicationContext.getSystemService(
					Context.POWER_SERVICE);

			Log.verbose("Acquiring screen dim wake lock" +
			" while timer running...");

			// Wake lock where the screen remains on but dimmed
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Meditation Timer");
			wakeLock.acquire();

		}
	}

	private void releaseWakeLock() {
		// The keyguard is re-enabled whenever the preference is on, even if it was never disabled.
		if (prefsUtils.isDisableKeyGuardOn()) {
			Log.verbose("Re-enabling key guard");

			keyGuardLock.reenableKeyguard();
		}

		if (wakeLock != null) {

			Log.verbose("Releasing screen lock");

			wakeLock.release();
			// Nulling the field stops a second pause or stop from releasing the same lock twice.
			wakeLock = null;

			// Can't release it twice from what I can tell...
		}
	}

	private void setAirplaneMode(boolean isAirplaneSwitchOn) {

		// Check if the SDK version supports us changing this, since 4.2 on 
		// changing airplane mode has been disabled 
		if (PrefsUtils.isToggleAirplaneModeAllowed()) {

			try {
				State state = getCurrentState();

				// This only logs; the setting is still written and broadcast even when it already
				// matches.
				if (state.isInAirplaneMode() == isAirplaneSwitchOn) {
					Log.verbose("Current state matches requested state for " +
					"airplane mode: " + state);
				}

				// toggle airplane mode
				int setting = isAirplaneSwitchOn ? 1 : 0;

				Log.verbose(
						"Setting airplane mode to: " + (isAirplaneSwitchOn ? "On" : "Off"));

				Settings.System.putInt(applicationContext.getContentResolver(),
						Settings.System.AIRPLANE_MODE_ON, setting);

				// Post an intent to reload
				Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);    
				intent.putExtra("state", isAirplaneSwitchOn);
				// Writing the setting alone does not switch the radios; this broadcast tells the
				// system to apply it.
				applicationContext.sendBroadcast(intent);
				
			} catch (SecurityException e) {
				// Catch the security exception that may be thrown when we toggle the 
				// Airplane mode
				Log.verbose("Toggle airplane mode failed: " + e);
			}
		}
	}

	/**
	 * Saves the last volume that was used.
	 */
	private void saveLastVolume(String key) {

		// Try to store the last volume used.

		AudioManager audioManager = (AudioManager) applicationContext.getSystemService(
				Context.AUDIO_SERVICE);

		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		Log.verbose(
				"Saving volume " + currentVolume + " for key " + key);

		SharedPreferences.Editor prefsEditor = 
			PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();

		prefsEditor.putInt(key, currentVolume);

		prefsEditor.commit();
	}
	
	private void setSilenceMode(int newMode) {

		StringBuilder modes = new StringBuilder();

		// RINGER_MODE_SILENT is 0 and cannot be found with a bit test, so it is checked by
		// equality first.
		if (newMode == AudioManager.RINGER_MODE_SILENT) {
			modes.append("Silent ");
		} 

		if ((newMode & AudioManager.RINGER_MODE_NORMAL) == AudioManager.RINGER_MODE_NORMAL) {
			modes.append("Ring ");
		} 

		if ((newMode & AudioManager.RINGER_MODE_VIBRATE) == AudioManager.RINGER_MODE_VIBRATE) {
			modes.append("Vibrate");
		}

		Log.verbose("Setting ringer mode to: " + modes.toString());

		audioManager.setRingerMode(newMode);
	}

	/**
	 * Restores each setting from before the sitting only if it still matches the during-meditation
	 * snapshot; a setting the user changed meanwhile is left alone.
	 */
	private void onStop() {

		if (!activated.get()) {
			Log.v("PhoneStateController is not active - not running onStop()...");
			return;
		}

		Log.verbose("PhoneStateController.onStop() called");

		// With "stay silent" on and an activity still visible, the reset is postponed until the
		// visibility count falls to 0.
		if (prefsUtils.isStaySilentEnabled() && visibleCount.get() > 0) {
			Log.v("Setting reset marker as still visible activities");
			requiresResetWhenNoneVisible.set(true);
		} else {
			Log.v("Resetting phone state...");
			State currentState = getCurrentState();

			// TODO Reduce duplication between airplane mode and wifi

			// Don't toggle the wifi if it's been changed
			WifiManager wifiManager = 
				(WifiManager)applicationContext.getSystemService(
						Context.WIFI_SERVICE);

			// Wifi is always restored when unchanged, whatever the preferences, because this class
			// never changes wifi itself.
			if (currentState.isWifiEnabled() == stateDuringMeditation.isWifiEnabled()) {   
				Log.v("Setting wifi enabled to: " + 
						stateBeforeMeditation.isWifiEnabled());

				wifiManager.setWifiEnabled(stateBeforeMeditation.isWifiEnabled());

			} else {
				Log.verbose("Wifi state seems to have been " + 
				"changed manually - not switching back");
			}

			// If the airplane mode has changed, do nothing. 
			if (prefsUtils.isAutoAirplaneModeEnabled()) {

				if (currentState.isInAirplaneMode() == stateDuringMeditation.isInAirplaneMode()) {
					setAirplaneMode(stateBeforeMeditation.isInAirplaneMode());
				} else {
					Log.verbose(
					"The airplane mode state appears to have been changed manually - not switching back");
				}
			} else {
				Log.verbose(
				"Auto airplane mode not enabled - nothing to do...");
			}

			if (prefsUtils.isAutoSilenceModeEnabled()) {

				// If the ringer mode has changed, do nothing.

				if (currentState.getRingerMode() == stateDuringMeditation.getRingerMode()) {
					setSilenceMode(stateBeforeMeditation.getRingerMode());
				} else {
					Log.verbose(
					"The ringer state appears to have been changed manually - not switching back");			
				}
			} else {
				Log.verbose(
				"Auto silence mode not enabled - nothing to do");
			}

			saveLastVolume("com.quadelio.meditationhelper.bellVolume");

			// Mark that meditation not in progress
			setMeditationInProgress(false);

			releaseWakeLock();

			if (activated.compareAndSet(true, false)) {
				Log.v("Deactivated PhoneStateController");
			} else {
				Log.v("deactivate() called but PhoneStateController not active");
			}

			// Unregister the receiver that listens for screen events
			Log.v("visible - unregistering screen off receiver");
			// Throws if the receiver is not registered, so this must run only once per started
			// sitting; the activated flag above protects against a second call.
			applicationContext.unregisterReceiver(visibilityReceiver);
			
			// Clearing this lets the next started broadcast record a fresh state.
			stateBeforeMeditation = null;

			Log.v("State after PhoneStateController.onStop(): " + getCurrentState());
		}
	}

	private State getCurrentState() {
		int ringerMode = audioManager.getRingerMode();

		// Get the airplane mode settings
		boolean airplaneModeOn = Settings.System.getInt(applicationContext.getContentResolver(), 
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;

		// Get if wifi is enabled
		WifiManager wifiManager = 
			(WifiManager)applicationContext.getSystemService(Context.WIFI_SERVICE);

		boolean wifiEnabled = wifiManager.isWifiEnabled();

		return new State(ringerMode, airplaneModeOn, wifiEnabled);
	}

	private void setMeditationInProgress(boolean meditationInProgress) {

		SharedPreferences.Editor prefsEditor = prefsUtils.getSharedPreferences().edit();
		prefsEditor.putBoolean("com.quadelio.meditationhelper.IN_PROGRESS", meditationInProgress);
		prefsEditor.commit();

		Log.verbose("Set meditationInProgress to " + meditationInProgress);		
	}

	/**
	 * Called in response to the activity being paused.  Releases the wakelock
	 * if necessary to avoid battery drain.
	 */
	public void onPause() {
		releaseWakeLock();
	}
	
	public void onResume() {
	    acquireWakeLock();
	}

	/**
	 * Represents the state of the phone.
	 */
	static final class State {

		private final int ringerMode;
		private final boolean inAirplaneMode;
		private final boolean wifiEnabled;

		public State(int ringerMode, boolean inAirplaneMode, boolean wifiEnabled) {
			super();
			this.ringerMode = ringerMode;
			this.inAirplaneMode = inAirplaneMode;
			this.wifiEnabled = wifiEnabled;
		}

		public int getRingerMode() {
			return ringerMode;
		}

		public boolean isInAirplaneMode() {
			return inAirplaneMode;
		}

		public boolean isWifiEnabled() {
			return wifiEnabled;
		}
		
		@Override
		public String toString() {
			return "State [ringerMode=" + ringerMode + ", inAirplaneMode="
					+ inAirplaneMode + ", wifiEnabled=" + wifiEnabled + "]";
		}

	}
}
