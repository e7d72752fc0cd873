/*
 * Covers the timer's rules in three parts. The state's elapsed time must leave paused time out and
 * stop counting once the sitting ends. The alarm generator must place "every" bells on the next
 * multiple after preparation, with no finish alarm when the sitting is open-ended. AlarmReceiver
 * broadcasts built here with given flags must ring, reschedule or finish the controller's sitting
 * as each case expects. The rung list is filled by a local receiver and shared with the fire
 * helper's effects.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TimerRulesTest extends AppTestBase {

	@Test
	public void pausedTimeIsLeftOutOfTheElapsedTimeWhichStaysFixedOnceFinished() {
		MeditationState state = MeditationState.startMeditation();
		advance(10);
		state.pause();
		advance(15);
		// 10 seconds running then 15 paused: paused time is 15 and elapsed stays 10.
		assertEquals(15, state.snapshot().getPausedTime(java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(10, state.snapshot().getElapsedTime(java.util.concurrent.TimeUnit.SECONDS));
		state.resume();
		advance(5);
		// After resuming for 5 seconds, elapsed is 10 + 5 = 15.
		assertEquals(15, state.snapshot().getElapsedTime(java.util.concurrent.TimeUnit.SECONDS));
		state.pause();
		advance(20);
		state.stop();
		advance(100);
		// A further 20 paused seconds give 15 + 20 = 35; the 100 seconds after stop count as
		// neither paused nor elapsed.
		assertEquals(35, state.snapshot().getPausedTime(java.util.concurrent.TimeUnit.SECONDS));
		assertEquals(15, state.snapshot().getElapsedTime(java.util.concurrent.TimeUnit.SECONDS));
	}

	private static String describe(List<AlarmGenerator.Alarm> alarms, long start) {
		StringBuilder result = new StringBuilder();
		for (AlarmGenerator.Alarm alarm : alarms) {
			// Each alarm is printed as its offset from the start in whole seconds, then its type
			// and flags.
			result.append((alarm.getTime() - start) / 1000).append("s ").append(alarm.getType()).append(" ")
					.append(alarm.getFlags()).append(", ");
		}
		return result.toString();
	}

	@Test
	public void everyBellsComeAtTheNextMultipleOneGapApartAndAnOpenEndedSittingHasNoFinish() {
		Interval every = new Interval(5, TimeUnit.MINUTES, 0);
		every.setType(Interval.Type.EVERY);
		every.setNumTimes(2);
		Interval sitting = new Interval(30, TimeUnit.MINUTES, 0);
		sitting.setType(Interval.Type.OPEN_ENDED);
		Profile profile = new Profile("Open", sitting, new Interval(1, TimeUnit.MINUTES, 0),
				new Interval[] { every });
		MeditationState state = MeditationState.startMeditation();
		long start = state.snapshot().getStartTime();
		// 13 minutes, or 780 seconds, after the start.
		advance(13 * 60);

		List<AlarmGenerator.Alarm> alarms = new AlarmGenerator(app).generateAlarms(profile, state.snapshot());

		// With the 1-minute preparation, 5-minute multiples fall at 360, 660 and 960 seconds, so
		// 960 comes next after 780; its second ring follows 3 seconds later, and no FINISHED alarm
		// appears.
		assertEquals("960s INTERVAL 5, 963s INTERVAL 5, ", describe(alarms, start));
	}

	/**
	 * Types of bells the controller asked to ring, in order.
	 */
	private final List<String> rung = new ArrayList<>();

	private void fire(int flags, AlarmType type, long time) {
		// Builds the intent an alarm would deliver; the ALARM_ID is unique per time, and the
		// repeat interval is 60 seconds.
		Intent alarm = new Intent(app, AlarmReceiver.class).putExtra(AlarmReceiver.FLAGS_EXTRA, flags)
				.putExtra(AlarmReceiver.TIME_EXTRA, time).putExtra(AlarmReceiver.ALARM_TYPE, type.name())
				.putExtra(AlarmReceiver.ALARM_ID, "alarm:" + time).putExtra(AlarmGenerator.REPEATING_INTERVAL, 60_000L);
		app.sendBroadcast(alarm);
		idle();
	}

	private long scheduledAt(long time) {
		// Counts pending alarms set for exactly this time.
		return shadowOf(app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms().stream()
				.filter(alarm -> alarm.triggerAtTime == time).count();
	}

	@Test
	public void mutedAlarmsStaySilentRepeatsFollowOnlyWhileRunningAndTheEndAlarmFinishesThenRings() {
		// Records the type carried by each ring-bell local broadcast, which is how the test sees a
		// bell ring.
		LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				rung.add(intent.getStringExtra(AlarmReceiver.ALARM_TYPE));
			}
		}, MeditationController.RING_BELL_FILTER, app);
		MeditationController controller = MeditationController.getInstance(app);
		controller.start(new Profile("Ten", new Interval(10, TimeUnit.MINUTES, 0)));
		long now = System.currentTimeMillis();

		// With 0x8 added, the alarm is expected to ring nothing.
		fire(0x1 | 0x8, AlarmType.INTERVAL, now);
		assertEquals(List.of(), rung);
		fire(0x1 | 0x4, AlarmType.INTERVAL, now);
		assertEquals(List.of("INTERVAL"), rung);
		// With 0x4, the alarm rings and a repeat is expected one 60-second interval later.
		assertEquals(1, scheduledAt(now + 60_000));

		controller.pause();
		fire(0x1 | 0x4, AlarmType.INTERVAL, now + 1000);
		assertEquals(List.of("INTERVAL"), rung);
		// While paused, the same alarm neither rings nor sets a repeat.
		assertEquals(0, scheduledAt(now + 61_000));

		controller.resume(new Profile("Ten", new Interval(10, TimeUnit.MINUTES, 0)));
		// The FINISHED alarm must end the sitting and also ring, after the one earlier INTERVAL.
		fire(0x1 | 0x2, AlarmType.FINISHED, now + 2000);
		assertTrue(controller.currentState().isFinished());
		assertEquals(List.of("INTERVAL", "FINISHED"), rung);
	}
}
