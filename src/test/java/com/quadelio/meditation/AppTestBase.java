package com.quadelio.meditation;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.Profile;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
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
		app.getSharedPreferences("profilePreferences", Context.MODE_PRIVATE).edit()
				.putLong("com.quadelio.meditation.profile", profile.getId()).commit();
		return Robolectric.buildActivity(TimerActivity.class).setup().get();
	}

	protected final void setPreference(int key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(key), value).commit();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The rows of a list screen: a sitting, a key and its value, or a bell. */
	@SuppressWarnings("unchecked")
	protected static List<String> rows(ListView list) {
		List<String> result = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
			result.add(row.containsKey("key") ? row.get("key") + ": " + row.get("value")
					: row.containsKey("time") ? row.get("time")
					: row.get("sittingDate") + ", " + row.get("startTime") + "-" + row.get("endTime") + ", " + row.get("sittingCompleted"));
		}
		return result;
	}

	/** Presses the positive button of the open dialog. */
	protected static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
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
