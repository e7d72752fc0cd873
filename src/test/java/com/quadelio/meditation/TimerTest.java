/*
 * Drives the timer screen through Robolectric with a three-part profile and checks its labels, its
 * foreground service and the bell alarms it schedules. Each test launches the timer and clicks its
 * buttons. It then checks the alarm manager's pending broadcasts through the bellAlarms and
 * scheduled helpers, which turn them into short sortable strings. Times are relative to the
 * controller's start time, so the expected lists don't depend on the clock.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.Button;

import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;

public class TimerTest extends AppTestBase {

	private TimerActivity activity;

	/**
	 * The first interval is the sitting (2 min) and the second is the preparation (1 min), as the
	 * idle screen shows "1:00" and "2:00". The one extra interval adds a bell 1 min into the
	 * sitting.
	 */
	private Profile profile() {
		return new Profile("Short", new Interval(2, TimeUnit.MINUTES, R.raw.longer_bell_ogg),
				new Interval(1, TimeUnit.MINUTES, R.raw.longer_bell_ogg),
				new Interval[] { new Interval(1, TimeUnit.MINUTES, R.raw.longer_bell_ogg) });
	}

	private String text(int id) {
		return text(activity, id);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
	}

	/** The bell alarms in time order, each as its time from t0 in seconds, type and flags. */
	private List<String> scheduled(long t0) {
		List<String> result = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : bellAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			result.add((alarm.triggerAtTime - t0) / 1000 + "s " + intent.getStringExtra(AlarmReceiver.ALARM_TYPE) + " "
					+ intent.getIntExtra(AlarmReceiver.FLAGS_EXTRA, -1));
		}
		return result;
	}

	/**
	 * Alarms without an ALARM_TYPE extra are left out. Sorting by time and then by flags gives
	 * equal-time alarms a fixed order, so index-based picks and list comparisons are stable.
	 */
	private List<ShadowAlarmManager.ScheduledAlarm> bellAlarms() {
		List<ShadowAlarmManager.ScheduledAlarm> result = new ArrayList<>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			if (shadowOf(alarm.operation).getSavedIntent().hasExtra(AlarmReceiver.ALARM_TYPE)) {
				result.add(alarm);
			}
		}
		Collections.sort(result, Comparator.comparingLong((ShadowAlarmManager.ScheduledAlarm alarm) -> alarm.triggerAtTime)
				.thenComparingInt(alarm -> shadowOf(alarm.operation).getSavedIntent().getIntExtra(AlarmReceiver.FLAGS_EXTRA, 0)));
		return result;
	}

	@Test
	public void startCountsDownSchedulesTheBellsAndTheEndAlarmFinishesTheSitting() {
		activity = launchTimer(profile());
		Button start = (Button) activity.findViewById(R.id.startButton);
		start.performClick();
		long t0 = MeditationController.getInstance(app).currentState().getStartTime();

		assertEquals("Pause", start.getText().toString());
		assertTrue(activity.findViewById(R.id.stopButton).isEnabled());
		Intent serviceIntent = shadowOf(app).getNextStartedService();
		ServiceController<MeditationTimerService> service = Robolectric.buildService(MeditationTimerService.class, serviceIntent)
				.create().startCommand(0, 1);
		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals("Meditation in Progress", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The bells fall at 60 s (preparation ends), 60 + 60 = 120 s (the interval) and 60 + 120 =
		// 180 s (the sitting ends). Two FINISHED alarms share 180 s and differ only in flags.
		assertEquals(List.of("60s START 1", "120s INTERVAL 1", "180s FINISHED 1", "180s FINISHED 10"), scheduled(t0));

		advance(30);
		assertEquals("0:30", text(R.id.preparationTimeView));
		assertEquals("2:00", text(R.id.countdownView));
		advance(60);
		assertEquals("0:00", text(R.id.preparationTimeView));
		assertEquals("1:30", text(R.id.countdownView));

		// Index 3 is the FINISHED alarm with flags 10, the last one in the sorted order. It is
		// taken before the clock moves, while it is still pending.
		ShadowAlarmManager.ScheduledAlarm end = bellAlarms().get(3);
		advance(90);
		// Firing the alarm directly delivers its broadcast instead of waiting for the shadow to
		// trigger it.
		alarms().fireAlarm(end);
		idle();

		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals("Start", start.getText().toString());
		// After finishing, the labels are back at the profile's full preparation and sitting
		// times.
		assertEquals("1:00", text(R.id.preparationTimeView));
		assertEquals("2:00", text(R.id.countdownView));
	}

	@Test
	public void pauseCancelsTheAlarmsAndTheTickingAndResumeShiftsThemByThePausedTime() {
		activity = launchTimer(profile());
		Button start = (Button) activity.findViewById(R.id.startButton);
		start.performClick();
		long t0 = MeditationController.getInstance(app).currentState().getStartTime();
		advance(30);

		start.performClick();
		assertEquals("Resume", start.getText().toString());
		// While paused, no bell alarm remains pending.
		assertEquals(List.of(), scheduled(t0));
		advance(20);
		// The 20 paused seconds do not count down: 30 s were left, and 30 s are still shown.
		assertEquals("0:30", text(R.id.preparationTimeView));

		start.performClick();
		assertEquals("Pause", start.getText().toString());
		// Each time from the first test moves by the 20 s pause, for example 60 + 20 = 80 and 180
		// + 20 = 200.
		assertEquals(List.of("80s START 1", "140s INTERVAL 1", "200s FINISHED 1", "200s FINISHED 10"), scheduled(t0));
	}

	@Test
	public void stopEndsTheSittingAtOnceAndRingsTheFinishingBellsOneGapApart() {
		List<MediaPlayer> bells = new ArrayList<>();
		// Every MediaPlayer created is recorded, so the test can count how many bells play at
		// once.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> bells.add(player));
		Profile profile = profile();
		// With the finishing bell set to ring twice, a stop must play one now and leave the second
		// pending.
		profile.getSittingTime().setNumTimes(2);
		activity = launchTimer(profile);
		Button start = (Button) activity.findViewById(R.id.startButton);
		start.performClick();
		advance(100);

		activity.findViewById(R.id.stopButton).performClick();

		assertEquals("Start", start.getText().toString());
		assertEquals("1:00", text(R.id.preparationTimeView));
		assertTrue(MeditationController.getInstance(app).currentState().isFinished());
		assertEquals(1, bells.size());
		long now = MeditationController.getInstance(app).currentState().getNow();
		// One player was created at the stop, and the only alarm left is the second finishing bell
		// 3 s later.
		assertEquals(List.of("3s FINISHED 1"), scheduled(now));
	}

	@Test
	public void anOpenEndedSittingCountsUpAfterThePreparation() {
		Profile profile = profile();
		profile.getSittingTime().setType(Interval.Type.OPEN_ENDED);
		activity = launchTimer(profile);
		// An open-ended sitting shows no countdown, either before starting or during the
		// preparation.
		assertEquals("--:--", text(R.id.countdownView));
		activity.findViewById(R.id.startButton).performClick();

		advance(30);
		assertEquals("--:--", text(R.id.countdownView));
		advance(120);
		// At 150 s the sitting has run 150 − 60 = 90 s, shown counting up as 1:30.
		assertEquals("1:30", text(R.id.countdownView));
	}
}
