/*
 * Checks what a sitting does to the phone. The controller silences the ringer on start and
 * restores the earlier mode on finish, unless the mode was changed meanwhile. It holds a wake lock
 * only while running. With the stay-silent option, the restore waits until no app screen is
 * visible or the screen turns off. Audio and power state are read back from Robolectric's shadows.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.AudioManager;
import android.os.PowerManager;

import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

public class PhoneStateTest extends AppTestBase {

	/**
	 * Taken from this test's application; the base class clears the controller singletons after
	 * each test.
	 */
	private final MeditationController controller = MeditationController.getInstance(app);
	private final AudioManager audio = app.getSystemService(AudioManager.class);
	private final Profile profile = new Profile("Ten", new Interval(10, TimeUnit.MINUTES, R.raw.longer_bell_ogg));

	@Test
	public void silentWhileSittingThenTheRingerFromBefore() {
		setPreference(R.string.KEY_AUTO_SILENT_MODE, true);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		controller.start(profile);
		// Starting with auto-silent on switches a normal ringer to silent.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		controller.finished(System.currentTimeMillis());
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void aRingerChangedByHandIsLeftAlone() {
		setPreference(R.string.KEY_AUTO_SILENT_MODE, true);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

		controller.start(profile);
		// A mode set by hand during the sitting.
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		controller.finished(System.currentTimeMillis());
		// Finishing leaves the hand-set vibrate mode instead of restoring normal.
		assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
	}

	@Test
	public void theScreenIsKeptOnWhileRunningOnly() {
		setPreference(R.string.KEY_KEEP_SCREEN_ON, true);

		controller.start(profile);
		PowerManager.WakeLock running = ShadowPowerManager.getLatestWakeLock();
		assertTrue(running.isHeld());
		// Even after a second start with no stop between, pausing must not leave the first lock
		// held.
		controller.start(profile); // again, with no stop between
		controller.pause();
		// Pausing releases the lock held since the first start.
		assertFalse(running.isHeld());
		controller.resume(profile);
		// Resuming takes a fresh lock, so it is read again from the shadow.
		PowerManager.WakeLock resumed = ShadowPowerManager.getLatestWakeLock();
		assertTrue(resumed.isHeld());
		controller.finished(System.currentTimeMillis());
		assertFalse(resumed.isHeld());
	}

	@Test
	public void staySilentRestoresOnlyOnceNoScreenOfTheAppIsVisible() {
		setPreference(R.string.KEY_AUTO_SILENT_MODE, true);
		setPreference(R.string.KEY_KEEP_SILENT_UNTIL_EXITED, true);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// The timer screen is kept as a controller so that its lifecycle can be driven below.
		ActivityController<TimerActivity> timer = Robolectric.buildActivity(TimerActivity.class).setup();

		controller.start(profile);
		controller.finished(System.currentTimeMillis());
		// With stay-silent on, finishing alone keeps the ringer silent while the timer screen is
		// showing.
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		timer.pause().stop();
		// Pausing and stopping the only screen restores the normal ringer.
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}

	@Test
	public void staySilentRestoresOnceTheScreenTurnsOff() {
		setPreference(R.string.KEY_AUTO_SILENT_MODE, true);
		setPreference(R.string.KEY_KEEP_SILENT_UNTIL_EXITED, true);
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		Robolectric.buildActivity(TimerActivity.class).setup();

		controller.start(profile);
		controller.finished(System.currentTimeMillis());
		// The screen-off broadcast is delivered on the main looper, which idle then runs.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
	}
}
