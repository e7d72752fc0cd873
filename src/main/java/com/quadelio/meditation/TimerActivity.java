/*
 * Runs the main meditation timer screen. It keeps the selected profile, shows the preparation and
 * sitting time left, and turns Start, Pause, Resume and Stop clicks into calls on the shared
 * meditation controller and the timer service. The controller holds the meditation state. This
 * activity polls its snapshots every 100 ms while a sitting runs, and resets its display when a
 * local "finished" broadcast arrives. The selected profile id is stored in a private preferences
 * file so it survives restarts. On resume the buttons and time views are rebuilt from the
 * controller's current state.
 */
package com.quadelio.meditation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quadelio.meditation.activity.NewEditProfileActivity;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;
import com.quadelio.meditation.releasenotes.ReleaseNoteController;
import com.quadelio.meditation.wizard.NewProfileWizardActivity;
import com.quadelio.meditation.wizard.SetupWizardActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The preference listener reacts to settings changes, and the profile-loaded callback lets the
 * action bar's profile list switch the current profile.
 */
public class TimerActivity extends SherlockActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, ProfileLoader.ProfileLoadedListener {

	private TextView countdownView;

	private TextView preparationTimeView;
	/**
	 * Holds only the most recently started ticker, so stopTimerActivityCountDown cancels that one.
	 */
	private TimerActivityCountDown timerActivityCountdown;
	private Button startButton;
	private Button stopButton;
	/**
	 * Set true both while running and while paused, and false only through setStarted(false).
	 */
	private AtomicBoolean running = new AtomicBoolean(false);

	private StartOnClickListener startOnClickListener;
	private RestartOnClickListener restartOnClickListener;
	private PauseOnClickListener pauseOnClickListener;
	private ReleaseNoteController releaseNoteController;
	private MeditationController meditationController;
	private MeditationHelperApp app;
	private PrefsUtils prefsUtils;

	/**
	 * Non-null once onCreate finishes; savePreferences, the stop handler and the display methods
	 * dereference it without a check.
	 */
	private Profile currentProfile;
	private ProfilesDao profilesDao;

	private ProfileLoader profileLoader;
	private SharedPreferences preferences;

	private Nagger nagger;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		nagger = new Nagger();

		setContentView(R.layout.main);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.app = (MeditationHelperApp) getApplication();

		this.prefsUtils = PrefsUtils.getInstance(this);

		this.releaseNoteController = new ReleaseNoteController();
		this.meditationController = MeditationController.getInstance(this);

		DatabaseAdapter dbAdapter = DatabaseAdapter.getInstance(this);
		this.profilesDao = dbAdapter.getProfilesDao();
		this.profileLoader = new ProfileLoader(profilesDao);

		this.startOnClickListener = new StartOnClickListener();
		this.pauseOnClickListener = new PauseOnClickListener();
		this.restartOnClickListener = new RestartOnClickListener();

		this.startButton = (Button) this.findViewById(R.id.startButton);
		this.startButton.setOnClickListener(startOnClickListener);

		this.stopButton = (Button) this.findViewById(R.id.stopButton);
		// After stopping the controller, rings one FINISHED bell now and schedules the rest as
		// alarms. With getNumTimes() = 3 and a gap of 5000, bells fall at end, end + 5000 and end
		// + 10000.
		this.stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				meditationController.stop();

				Interval sittingTime = currentProfile.getSittingTime();
				// A count of zero or less rings nothing at all.
				if (sittingTime.getNumTimes() > 0) {
					long endTime = System.currentTimeMillis();
					meditationController.ringBell(endTime, AlarmType.FINISHED);
					// Starts at 1 because the first bell, at offset zero, is rung directly above.
					for (int i = 1; i < sittingTime.getNumTimes(); i++) {
						long alarmTime = endTime + i * prefsUtils.getGapBetweenBells();
						// The key embeds the alarm time, so each scheduled bell gets a distinct
						// key.
						AlarmController.getInstance(getApplicationContext()).scheduleAlarm(new AlarmGenerator.Alarm(alarmTime, AlarmReceiver.BASE_KEY + ".ALARM" + alarmTime, 1, 0, AlarmType.FINISHED));
					}
				}
			}
		});

		this.preparationTimeView = (TextView) this
				.findViewById(R.id.preparationTimeView);
		this.countdownView = (TextView) this.findViewById(R.id.countdownView);

		View.OnClickListener editProfileListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				editProfile();
			}
		};
		// Tapping either time opens the profile editor; setStarted makes both views unclickable
		// while a sitting is under way.
		this.preparationTimeView.setOnClickListener(editProfileListener);
		this.countdownView.setOnClickListener(editProfileListener);

		Log.v("Loading preferences...");
		SharedPreferences preferences = getApplicationContext()
				.getSharedPreferences(
						"profilePreferences", Context.MODE_PRIVATE);
		// -1 is returned when no id has been saved; if no profile comes back for the id, a default
		// profile is created and saved instead.
		long profileIdFromPreferences = preferences.getLong(
				"com.quadelio.meditation.profile", -1);
		Profile profile = profilesDao.loadProfile(profileIdFromPreferences);

		if(profile == null) {
			Log.v("Creating default profile...");
			// The default has a 30-minute, a 1-minute and a single 15-minute interval, all using
			// the same bell sound.
			Profile defaultProfile = new Profile("30 Minutes", new Interval(30,
					TimeUnit.MINUTES, R.raw.longer_bell_ogg), new Interval(1,
					TimeUnit.MINUTES, R.raw.longer_bell_ogg),
					new Interval[] { new Interval(15, TimeUnit.MINUTES,
							R.raw.longer_bell_ogg), });

			// The profile returned by saveProfile is the one kept, and its id is what
			// savePreferences writes next.
			profile = profilesDao.saveProfile(defaultProfile);
		}

		// Must run before savePreferences and initProfileLoader, because both read currentProfile.
		setCurrentProfile(profile);
		savePreferences();
		initProfileLoader();
				
		// These are the app's default preferences, separate from the profilePreferences file that
		// holds the profile id; the listener is unregistered in onDestroy.
		this.preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		this.preferences.registerOnSharedPreferenceChangeListener(this);		
	}

	private void initProfileLoader() {
		ActionBar actionBar = getSupportActionBar();
		// Rebuilds the action bar profile list around the current profile, with this activity
		// serving as both the context and the loaded-profile listener.
		profileLoader.initActionBar(this, this, actionBar, currentProfile);
	}

	private void editProfile() {
		Intent intent = new Intent(this, NewEditProfileActivity.class);
		// The edited profile returns as the serializable "profile" extra, which onActivityResult
		// reads under request code 0.
		intent.putExtra("profile", currentProfile);
		this.startActivityForResult(intent, 0);
	}

	private void setCurrentProfile(Profile currentProfile) {
		this.currentProfile = currentProfile;
		// resetCountdownDisplay only redraws when the controller reports finished, so switching
		// profiles mid-sitting leaves the live countdown untouched.
		resetCountdownDisplay();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 0 and 1 come from profile editing and the new-profile wizard, and 2 from
		// settings. An OK result replaces the profile and falls through to refresh the list, any
		// other result stops there, and code 2 always refreshes.
		switch (requestCode) {
		case 1:
		case 0:
			Log.v("The edit profile activity has returned: ");
			if (resultCode == Activity.RESULT_OK) {
				Log.v("Profile was edited");
				setCurrentProfile((Profile) data.getExtras().getSerializable(
						"profile"));
			} else {
				Log.v("No changes to profile");
				break;
			}
		//Fall through intentional - an edited profile also refreshes the action bar
		case 2:
			//Refresh the profile list in the action bar
			initProfileLoader();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.timer_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		// The home button shows an about dialog with the app name and installed version name; if
		// the package lookup fails, the trace is printed and no dialog appears.
		case android.R.id.home: {
			PackageManager pm = getPackageManager();
			try {
				PackageInfo packageInfo = pm.getPackageInfo("com.quadelio.meditation", 0);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				builder.setTitle(getResources()
						.getString(R.string.app_name));
				StringBuilder sb = new StringBuilder();
				sb.append("Version ")
						.append(packageInfo.versionName)
						.append("\n").append("(c) Jordan Pike");
				builder.setMessage(sb.toString());
				builder.setPositiveButton("Ok", null);

				AlertDialog dialog = builder.create();
				dialog.show();
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			result = true;
			break;
		}

		case (R.id.editProfileMenuItem):
			editProfile();
			result = true;
			break;
		case (R.id.viewSittingLogMenuItem):
			Log.v("Displaying sitting logs");
			startActivity(new Intent(this, ViewLogsActivity.class));
			result = true;
			break;
		case (R.id.viewSettingsMenuItem):
			Log.v("Opening preferences...");
			// Uses request code 2 so that returning from settings refreshes the profile list.
			startActivityForResult(new Intent(this,
					MeditationHelperPreferenceActivity.class), 2);
			result = true;
			break;
		case (R.id.setupWizardMenuItem):
			runSetupWizard();
			result = true;
			break;
		case (R.id.newProfileWizardMenuItem):
			// Uses request code 0 so that a profile created by the wizard is handled like an
			// edited one.
			startActivityForResult(new Intent(this, NewProfileWizardActivity.class), 0);
			result = true;
			break;
		case (R.id.upgradeToPro):
			final String url = "market://details?id=com.multiordinal.meditation";

			Intent goToMarket = new Intent(Intent.ACTION_VIEW).setData(Uri
					.parse(url));
			startActivity(goToMarket);

			result = true;
			break;
		}
		// Stays false for items not listed, which tells the framework this activity did not handle
		// them.
		return result;
	}
	
	private void runSetupWizard() {
		startActivity(new Intent(this, SetupWizardActivity.class));
	}
	
	/**
	 * Shows the paused state: Start becomes Resume wired to the restart listener, and Stop stays
	 * enabled so a paused sitting can be ended. runOnUiThread runs the block at once on the UI
	 * thread, or posts it from any other thread.
	 */
	private void setPausedState() {
		running.set(true);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startButton.setText("Resume");
				startButton.setOnClickListener(restartOnClickListener);
				stopButton.setEnabled(true);
			}
		});
	}
	
	private void startTimerActivityCountDown() {
		// A duration of Long.MAX_VALUE with a 100 ms interval makes the ticker poll effectively
		// until it is cancelled.
		timerActivityCountdown = new TimerActivityCountDown();
		timerActivityCountdown.start();
	}
	
	private void stopTimerActivityCountDown() {
		if (timerActivityCountdown != null) {
			timerActivityCountdown.cancel();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.v("onPause() called");
		// While hidden, the screen saves the profile id, stops polling and drops the finished
		// receiver; onResume reverses the last two steps.
		savePreferences();
		stopTimerActivityCountDown();
		LocalBroadcastUtils.unregisterLocalBroadcastReceiver(finishedListener, this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		//When the meditation is finished, the activity should reset it's display.
		LocalBroadcastUtils.registerLocalBroadcastReceiver(finishedListener, MeditationController.MEDITATION_FINISHED_FILTER, this);
		
		// The sitting may have progressed, paused or finished while the screen was away, so
		// buttons and times are rebuilt from a fresh snapshot. A running sitting restarts polling,
		// a paused one is drawn once with Resume shown, and anything else gets the full profile
		// lengths.
		MeditationState.Snapshot currentState = meditationController.currentState();
		Log.v("onResume called, currentState: " + currentState);
		setStarted(currentState.isRunning() || currentState.isPaused());
		if (currentState.isRunning()) {
			startTimerActivityCountDown();
		} else if (currentState.isPaused()) {
			Log.v("Meditation is finished - not starting TimerActivityCountDown");
			updateDisplayedTime(currentState);
			setPausedState();
		} else {
			resetCountdownDisplay();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.v("onRestart() callled");
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v("onStart() callled");
		// Tells listeners the screen is visible; onStop sends the matching false.
		LocalBroadcastUtils.sendVisibilityBroadcast(true, this);
		doOnStart();
	}
	
	/**
	 * Start-up logic. The first time this version runs, the release notes are shown and the
	 * method is called again once they are dismissed. Otherwise the setup wizard is run on the
	 * very first run of the app, and the nagger is shown on later runs.
	 */
	final void doOnStart() {
		// When the release notes are dismissed, doOnStart runs again. The second call reaches the
		// wizard-or-nag branch only if this check then reports false.
		boolean isFirstTimeRunningThisVersion = prefsUtils.isFirstTimeRunningThisVersion();
		if(isFirstTimeRunningThisVersion) {
			releaseNoteController.viewReleaseNotes(getApplicationContext(), this, new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					doOnStart();
				}
			});
		}
		
		// Tests the saved local value, so the call that shows release notes never also runs the
		// wizard or the nagger.
		if(!isFirstTimeRunningThisVersion) {
			if(prefsUtils.isFirstTimeRunningApp()) {
				runSetupWizard();
				// Marks the first run as done right after launching the wizard, so later starts go
				// to the nagger instead.
				prefsUtils.setFirstTimeRunning(this);
			} else {
				nagger.nag(this);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Log.verbose("onStop() called");
		LocalBroadcastUtils.sendVisibilityBroadcast(false, this);
	}

	@Override
	protected void onDestroy() {
		Log.v("onDestroy called");
		super.onDestroy();
		// Pairs with the registration at the end of onCreate.
		this.preferences.unregisterOnSharedPreferenceChangeListener(this);
		this.app = null;
		this.profilesDao = null;
	}

	private void savePreferences() {
		Log.v("Saving preferences, active profile id = "
				+ currentProfile.getId());

		// Uses the same file and key that onCreate reads; commit writes synchronously before
		// returning.
		SharedPreferences preferences = getApplicationContext()
				.getSharedPreferences(
						"profilePreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("com.quadelio.meditation.profile",
				currentProfile.getId());
		editor.commit();
	}

	/**
	 * Worked example with 60 s of preparation, 90 s elapsed and a fixed 1800 s sitting:
	 * preparation left is max(-30, 0) = 0, the overlap is 30, and the sitting shows 1770 as
	 * "29:30". At 20 s elapsed, 40 s of preparation show and the full "30:00" remains.
	 */
	private void updateDisplayedTime(MeditationState.Snapshot currentState) {

		if (!currentState.isFinished()) {
			long totalPreparationTime = currentProfile.getPreparationTimeInSeconds();
			long elapsedTime = currentState
					.getElapsedTime(java.util.concurrent.TimeUnit.SECONDS);
			
			//Offset the preparation time remaining by any overlap in the elapsed time.
			long preparationTimeLeft = 
					Math.max(totalPreparationTime - elapsedTime, 0);
			setPreparationTime(preparationTimeLeft);
			
			long sittingTimeLeftInSeconds = -1;
			Interval sittingTime = currentProfile.getSittingTime();
			// An open-ended sitting shows dashes during preparation, then counts up the seconds
			// since preparation ended.
			if(sittingTime.getType() == Interval.Type.OPEN_ENDED) {
				if(preparationTimeLeft > 0) {
					sittingTimeLeftInSeconds = -1;
				} else {
					long overlayInPreparationTime = elapsedTime - totalPreparationTime;
					sittingTimeLeftInSeconds = overlayInPreparationTime;
				}
			} else {
				long sittingLength = sittingTime.getLengthInSeconds();
				if(preparationTimeLeft > 0) {
					sittingTimeLeftInSeconds = sittingLength;
				} else {
					long overlayInPreparationTime = elapsedTime - totalPreparationTime;
					sittingTimeLeftInSeconds = sittingLength - overlayInPreparationTime;
				}
			}
			
			//Update sitting time
			if (sittingTimeLeftInSeconds > -1) {
				setCountdownTime(sittingTimeLeftInSeconds);
			} else {
				setCountdownViewText("--:--");
			}
		} else {
			resetCountdownDisplay();
		}

	}

	/**
	 * Minutes are not wrapped into hours and seconds are zero-padded, so 3725 becomes "62:05" and
	 * 65 becomes "1:05".
	 */
	private static String formatTime(long remainingSittingTime) {
		long timeMins = remainingSittingTime / 60;
		long timeSecs = remainingSittingTime % 60;

		StringBuilder sb = new StringBuilder();
		sb.append(timeMins).append(":");
		if (timeSecs < 10) {
			sb.append("0").append(timeSecs);
		} else {
			sb.append(timeSecs);
		}
		return sb.toString();
	}

	/**
	 * Changes the views only when the controller reports finished, showing the profile's full
	 * preparation time and its full sitting time, or dashes if the sitting is open-ended.
	 */
	private void resetCountdownDisplay() {
		MeditationState.Snapshot currentState = meditationController.currentState();
		if (currentState.isFinished()) {
			long preparationTimeInSeconds = currentProfile
					.getPreparationTimeInSeconds();
			setPreparationTime(preparationTimeInSeconds);

			Interval sittingTime = currentProfile.getSittingTime();
			if (sittingTime.getType() == Interval.Type.OPEN_ENDED) {
				setCountdownViewText("--:--");
			} else {
				long sittingTimeInSeconds = currentProfile
						.getSittingTimeInSeconds();
				setCountdownTime(sittingTimeInSeconds);
			}
		}
	}

	private void setCountdownTime(final long sittingTime) {
		setCountdownViewText(formatTime(sittingTime));
	}

	private void setCountdownViewText(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				countdownView.setText(text);
			}
		});
	}

	private void setPreparationTime(final long timeInSeconds) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				preparationTimeView.setText(formatTime(timeInSeconds));
			}
		});
	}

	/**
	 * started = true shows Pause wired to the pause listener, enables Stop and makes the times
	 * unclickable so the profile cannot be edited mid-sitting; false reverses each of these.
	 */
	private void setStarted(final boolean started) {
		running.set(started);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				startButton.setText(started ? "Pause" : "Start");
				startButton
						.setOnClickListener(started ? pauseOnClickListener
								: startOnClickListener);
				stopButton.setEnabled(started);

				countdownView.setClickable(!started);
				preparationTimeView.setClickable(!started);
			}
		});
	}
	
    private final class TimerActivityCountDown extends CountDownTimer {

		public TimerActivityCountDown() {
			super(Long.MAX_VALUE, 100);
		}

		@Override
		public void onFinish() {
			//CountDownTimer will overflow before it has finished - 292 million years.
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick re-reads the controller's snapshot, so the display follows the
			// controller's elapsed time instead of keeping its own count.
			MeditationState.Snapshot currentState = meditationController.currentState();
			updateDisplayedTime(currentState);
		}
	}
	
	/**
	 * Registered in onResume for the controller's finished filter. It stops polling, returns the
	 * buttons to Start and redraws the full profile lengths.
	 */
	private BroadcastReceiver finishedListener = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, android.content.Intent intent) {
			Log.v("onFinished - stopping the countdown and resetting display");
			stopTimerActivityCountDown();
			setStarted(false);
			resetCountdownDisplay();
		}
	};
    
	/**
	 * Sends the current profile both to the timer service as an extra and to the controller, then
	 * starts polling for display updates.
	 */
	private final class StartOnClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			try {
				// The UI is switched to started before the service and controller start. If an
				// IllegalStateException is thrown, the error is only logged and the buttons stay in
				// the started state.
				setStarted(true);

				Intent intent = new Intent(
						app, MeditationTimerService.class);
				intent.putExtra(
						MeditationController.PROFILE_EXTRA,
						currentProfile);

				startService(intent);

				meditationController.start(currentProfile);

				startTimerActivityCountDown();
			} catch (IllegalStateException e) {
				Log.e("Failed to start timer", e);
			}
		}
	}

	/**
	 * Resumes the controller with the current profile and restarts polling; the buttons switch
	 * back to Pause first.
	 */
	private final class RestartOnClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			setStarted(true);
			meditationController.resume(currentProfile);
			startTimerActivityCountDown();
		}
	}

	/**
	 * The ticker is cancelled after the controller pauses, so the view stays frozen at the last
	 * drawn tick.
	 */
	private final class PauseOnClickListener implements View.OnClickListener {
		public final void onClick(View v) {
			setPausedState();
			meditationController.pause();
			stopTimerActivityCountDown();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Either key sends an app-wide SITTINGS_CHANGED broadcast; a change to the day start time
		// also re-creates the overnight refresh alarm.
		if (key.equals("targetDailyTimeKey") || key.equals("dayStartTimeKey")) {
			Log.v("Target daily time has changed - fire update");
			sendBroadcast(new Intent("com.quadelio.meditation.SITTINGS_CHANGED"));
		}
		
		if(key.equals("dayStartTimeKey")) {
			StaticUtils.createOvernightRefreshAlarm(this, "com.quadelio.meditation.MIDNIGHT_REFRESH");
		}
	}

	@Override
	public final void onProfileLoaded(Profile profile) {
		// A profile picked in the action bar becomes current here; its id is written to
		// preferences only on the next onPause.
		setCurrentProfile(profile);
	}

}
