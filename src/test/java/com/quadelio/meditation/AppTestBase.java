package com.quadelio.meditation;

import android.support.v4.content.LocalBroadcastManager;

import com.quadelio.meditation.db.DatabaseAdapter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test is one run of the app's process: Robolectric makes a new Application for it, so the
 * process-wide singletons of the last test are dropped when it ends.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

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
