/*
 * Checks the daily reminder end to end: the enable, time and text preferences are written, then
 * the test reads which alarms are scheduled, fires them through the shadow alarm manager and
 * inspects the notifications that result. The helper methods share one ShadowAlarmManager and
 * match alarms by the action of their saved intent. A reminder that fires is expected to notify
 * only when the day's target is unmet and no sitting is running. It must also leave a
 * REMINDER_REFRESH alarm behind. Boot, clock and package events must each put the cancelled
 * reminder back.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.quadelio.meditation.db.DatabaseAdapter;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ReminderTest extends AppTestBase {

	/**
	 * Shadow of the app's AlarmManager, used to read and fire pending alarms without real time
	 * passing.
	 */
	private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
	private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

	/** The scheduled alarms of the given action, as local times. */
	private List<String> scheduled(String action) {
		List<String> result = new ArrayList<>();
		// Each scheduled alarm's PendingIntent is resolved to the intent it was built from, so
		// alarms can be told apart by action.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				// Trigger times are converted to the current timezone and printed, so expectations
				// read as local wall-clock strings such as "1970-01-01 20:00:00".
				result.add(StaticUtils.TIME_FORMAT.print(StaticUtils.getDateTimeForCurrentTimezone(alarm.triggerAtTime)));
			}
		}
		return result;
	}

	private void setReminders(boolean on, String time) {
		// Time and text are committed first, so both are already stored when the enable key
		// changes in the second commit.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.KEY_REMINDER_TIME), time)
				.putString(app.getString(R.string.KEY_REMINDER_TEXT), "Sit now").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KEY_ENABLE_REMINDERS), on).commit();
	}

	private void fire(String action) {
		// Optional.get throws NoSuchElementException when no alarm with the action is pending, so
		// this helper fails loudly rather than doing nothing.
		ShadowAlarmManager.ScheduledAlarm reminder = alarms.getScheduledAlarms().stream()
				.filter(alarm -> action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())).findFirst().get();
		alarms.fireAlarm(reminder);
		// Runs queued main-looper work so the receiver's effects are visible to the assertions.
		idle();
	}

	@Test
	public void theReminderAlarmNotifiesWhenTodaysTargetIsNotMetAndSetsTheNextDaysRefresh() {
		setReminders(true, "20:00");
		// The expected date implies the test clock sits before 20:00 on 1970-01-01, so the
		// reminder is set for that same day.
		assertEquals(List.of("1970-01-01 20:00:00"), scheduled("com.quadelio.meditation.REMINDER"));

		fire("com.quadelio.meditation.REMINDER");

		Notification reminder = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Meditation Reminder", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Sit now", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// After notifying, a refresh alarm is expected at 04:00:01, one second past four.
		assertEquals(List.of("1970-01-01 04:00:01"), scheduled("com.quadelio.meditation.REMINDER_REFRESH"));
	}

	@Test
	public void noReminderWhenTheTargetIsMetOrASittingRuns() {
		setReminders(true, "20:00");
		// A 1800-second sitting, which is 30 minutes, that started an hour ago; the reminder is
		// expected to stay quiet once the day holds it.
		DatabaseAdapter.getInstance(app).getSittingsDao().insertEntry(SittingLogTest.sitting(new DateTime().minusHours(1), 1800));
		fire("com.quadelio.meditation.REMINDER");
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());

		DatabaseAdapter.getInstance(app).getSittingsDao().removeAllEntries();
		// Marks a sitting as running through this raw preference key, with the log cleared so that
		// only the running sitting can suppress the reminder.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("com.quadelio.meditationhelper.IN_PROGRESS", true).commit();
		// Sent as a plain broadcast, so the check does not depend on a REMINDER alarm still being
		// pending after the first fire.
		app.sendBroadcast(new Intent("com.quadelio.meditation.REMINDER"));
		idle();
		assertEquals(0, shadowOf(notifications).getAllNotifications().size());
	}

	@Test
	public void aPassedTimeGoesToTomorrowSystemEventsRescheduleAndTurningOffCancels() {
		// Sixty seconds past the start, so 00:00 today has already passed and the reminder must
		// roll over to 00:00 on the next day.
		advance(60);
		setReminders(true, "00:00");
		assertEquals(List.of("1970-01-02 00:00:00"), scheduled("com.quadelio.meditation.REMINDER"));

		for (Intent event : new Intent[] { new Intent(Intent.ACTION_BOOT_COMPLETED), new Intent(Intent.ACTION_TIME_CHANGED),
				new Intent(Intent.ACTION_TIMEZONE_CHANGED), new Intent("com.quadelio.meditation.REMINDER_REFRESH"),
				new Intent(Intent.ACTION_PACKAGE_REPLACED) }) {
			// Cancels the reminder before each event, so the assertion after the broadcast proves
			// that this event alone scheduled it again.
			ReminderReceiver.disableReminder(app);
			assertEquals(List.of(), scheduled("com.quadelio.meditation.REMINDER"));
			app.sendBroadcast(event);
			idle();
			// The event's action is the assertion message, which names the event whose
			// rescheduling failed.
			assertEquals(event.getAction(), List.of("1970-01-02 00:00:00"), scheduled("com.quadelio.meditation.REMINDER"));
		}

		// Turning the enable flag off must remove the pending reminder alarm.
		setReminders(false, "00:00");
		assertEquals(List.of(), scheduled("com.quadelio.meditation.REMINDER"));
	}
}
