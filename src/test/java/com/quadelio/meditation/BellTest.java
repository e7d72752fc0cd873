/*
 * Rings a bell straight through the controller under different bell preferences. It then reads
 * back what Robolectric's shadows recorded: each created media player, the vibrator's last pattern
 * and the posted notifications.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Vibrator;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class BellTest extends AppTestBase {

	private final List<ShadowMediaPlayer> bells = new ArrayList<>();

	@Before
	public void collectTheBells() {
		// The create listener records every player the code makes, so the count shows whether any
		// sound was played.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> bells.add(shadow));
	}

	@Test
	public void ringingPlaysTheBellVibratesItsPatternAndPostsANotification() {
		setPreference(R.string.KEY_ENABLE_BELL_NOTIFICATION_VIBRATE, true);
		setPreference(R.string.KEY_ENABLE_BELL_NOTIFICATIONS, true);

		MeditationController.getInstance(app).ringBell(System.currentTimeMillis(), AlarmType.INTERVAL);

		assertEquals(1, bells.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, bells.get(0).getState());
		// Android vibration patterns alternate off and on times: no delay, then three 250 ms
		// pulses with 50 ms pauses between them.
		assertArrayEquals(new long[] { 0, 250, 50, 250, 50, 250 }, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getPattern());
		Notification notification = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
		assertEquals("Meditation Helper: Interval Bell", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void vibrateOnlyVibratesWithoutPlaying() {
		setPreference(R.string.KEY_ENABLE_BELL_NOTIFICATION_VIBRATE, true);
		setPreference(R.string.KEY_ENABLE_BELL_VIBRATE_ONLY, true);

		MeditationController.getInstance(app).ringBell(System.currentTimeMillis(), AlarmType.START);

		assertEquals(0, bells.size());
		// With vibrate-only set there is one one-second buzz and no player. Bell notifications
		// were not enabled here, so none is posted.
		assertArrayEquals(new long[] { 0, 1000 }, shadowOf((Vibrator) app.getSystemService(Vibrator.class)).getPattern());
		assertFalse(shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications().size() > 0);
	}
}
