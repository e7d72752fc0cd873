package com.quadelio.meditation;

import android.app.Application;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.Profile;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test is one run of the app's process: Robolectric makes a new Application for it, so the
 * process-wide singletons of the last test are dropped when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected final Application app = RuntimeEnvironment.getApplication();

	/**
	 * The device's codec plays the bell, a second long.
	 */
	@Before
	public final void playMedia() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/**
	 * Stores the profile as the selected one, then launches the timer screen.
	 */
	protected final TimerActivity launchTimer(Profile profile) {
		DatabaseAdapter.getInstance(app).getProfilesDao().saveProfile(profile);
		app.getSharedPreferences("profilePreferences", 0).edit()
				.putLong("com.quadelio.meditation.profile", profile.getId()).commit();
		return Robolectric.buildActivity(TimerActivity.class).setup().get();
	}

	/** Runs what the main looper has due now. */
	protected static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the clock on, running what falls due meanwhile. */
	protected static void advance(int seconds) {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * Taps an item of the contextual action bar that the activity shows.
	 */
	protected static void clickActionModeItem(Object activity, int itemId) {
		Object sherlock = ReflectionHelpers.callInstanceMethod(activity, "getSherlock");
		com.actionbarsherlock.view.ActionMode mode = ReflectionHelpers.getField(sherlock, "mActionMode");
		mode.getMenu().performIdentifierAction(itemId, 0);
	}

	@After
	public final void endProcess() {
		for (Class<?> owner : new Class<?>[] { PrefsUtils.class, MeditationController.class, AlarmController.class,
				BellRinger.class, PhoneStateController.class, SittingUpdater.class, ReminderController.class,
				DatabaseAdapter.class }) {
			ReflectionHelpers.setField(ReflectionHelpers.getStaticField(owner, "SINGLETON"), "instance", null);
		}
		ReflectionHelpers.setStaticField(LocalBroadcastUtils.class, "lbm", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}
}
