/*
 * Handles the broadcasts that drive the daily meditation reminder. A REMINDER alarm posts a
 * notification only when reminders are on, no meditation is in progress, and today's target has
 * not been hit. Boot, clock or timezone changes, REMINDER_REFRESH and package replacement re-arm
 * the one-shot reminder alarm and the overnight refresh alarms. Each broadcast builds a fresh
 * ReminderState snapshot of the preferences. The static enable and disable methods use the same
 * request code and action, so they address the same PendingIntent.
 */
package com.quadelio.meditation;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.model.SequenceData;

import org.joda.time.DateTime;

/**
 * This class is used to schedule and disable the reminder.
 * 
 */
public class ReminderReceiver extends BroadcastReceiver {

    /**
     * Shared by enableReminder and disableReminder, so the cancel matches the PendingIntent that
     * was scheduled.
     */
    private static int REQUEST_CODE = 0;

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Log.verbose("ReminderReceiver.onReceive()");

        // Preferences are read once for each broadcast, so every branch below sees the same
        // values.
        ReminderState reminderState = new ReminderState(context);

        if ("com.quadelio.meditation.REMINDER".equals(intent.getAction())) {

            Log.verbose("Received REMINDER intent");

            if (reminderState.isReminderEnabled() && !reminderState.isMeditationInProgress()) {

                Context appContext = reminderState.getContext();

                DatabaseAdapter adapter = DatabaseAdapter.getInstance(reminderState.getContext());
                // The day-start time from preferences fixes which sittings count toward today's
                // total.
                SequenceData[] data = adapter.getSittingsDao().getSequenceData(
                        StaticUtils.getDayStartTimeFromPreferences(context));

                Statistics statistics = new Statistics(data, reminderState.getDailyTargetInSeconds(), StaticUtils
                        .getDayStartTimeFromPreferences(context));

                if (!statistics.isTargetHitToday()) {

                    NotificationManager notificationManager = (NotificationManager) appContext
                            .getSystemService(Context.NOTIFICATION_SERVICE);

                    // The id is fixed, so a later reminder replaces the earlier notification
                    // instead of adding a second one.
                    notificationManager.notify(853229, StaticUtils.createNotification("Meditation Reminder",
                            reminderState.getReminderMessage(), appContext, Notification.DEFAULT_ALL));
                } else {
                    Log.verbose("Target time has been hit today - no need for reminder");
                }

            } else {
                Log.verbose("Skipping notification for: " + reminderState);
            }

            // Runs whether or not a notification was posted. The REMINDER_REFRESH alarm comes back
            // through the branch below and re-arms the reminder, which is set only once per
            // scheduling.
            enableMidnightRefresh(reminderState);

        } else if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            Log.verbose("Received BOOT_COMPLETED intent");

            // Re-arms the reminder without checking the enable flag. The REMINDER branch checks
            // that flag before notifying.
            enableReminder(reminderState);
            enableMidnightRefresh(reminderState);
            StaticUtils.createOvernightRefreshAlarm(context, "com.quadelio.meditation.MIDNIGHT_REFRESH");

        } else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())

                || Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {

            Log.verbose("The system time has changed - updating reminder...");

            enableReminder(reminderState);
            enableMidnightRefresh(reminderState);
            // SittingsWidget listens for this action, so the widget is redrawn under the new
            // clock.
            context.sendBroadcast(new Intent("com.quadelio.meditation.SITTINGS_CHANGED"));
            StaticUtils.createOvernightRefreshAlarm(context, "com.quadelio.meditation.MIDNIGHT_REFRESH");

        } else if ("com.quadelio.meditation.REMINDER_REFRESH".equals(intent.getAction())) {

            Log.verbose("Refreshing reminders...");

            enableReminder(reminderState);
            enableMidnightRefresh(reminderState);

        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {

            Log.verbose("Application has been upgraded - refreshing alarms...");

            enableReminder(reminderState);
            enableMidnightRefresh(reminderState);
            StaticUtils.createOvernightRefreshAlarm(context, "com.quadelio.meditation.MIDNIGHT_REFRESH");

        }

    }

    private final static void enableMidnightRefresh(ReminderState reminderState) {

        StaticUtils.createOvernightRefreshAlarm(reminderState.getContext(), "com.quadelio.meditation.REMINDER_REFRESH");

    }

    /**
     * Disables the reminder
     * 
     * @param app
     *            the context
     */
    public static final void disableReminder(final Context app) {
        Log.verbose("Removing reminder");
        // Builds a PendingIntent with the same request code and action as enableReminder, which is
        // what lets the alarm manager match it and cancel the scheduled alarm.
        getAlarmManager(app).cancel(
                PendingIntent.getBroadcast(app, REQUEST_CODE, new Intent("com.quadelio.meditation.REMINDER"),
                        PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * enable the alarm
     * 
     * @param context
     *            the context
     */
    public static void enableReminder(final Context context) {

        enableReminder(new ReminderState(context));

    }

    private static void enableReminder(ReminderState reminderState) {

        PendingIntent pendingIntent = PendingIntent.getBroadcast(reminderState.getContext(), REQUEST_CODE, new Intent(
                "com.quadelio.meditation.REMINDER"), PendingIntent.FLAG_CANCEL_CURRENT);

        // Expects "HH:mm", for example "20:00" gives hour 20 and minute 0. A value without a colon
        // or with non-digits throws before any alarm is set.
        String[] time = reminderState.getReminderTime().split(":");

        int hourOfDay = Integer.parseInt(time[0]);

        int minuteOfDay = Integer.parseInt(time[1]);

        // The seconds field is passed as 0, so the alarm fires at the start of the minute.
        DateTime eventTime = StaticUtils.createFutureAlarmTimeBasedOnCurrentDateTime(hourOfDay, minuteOfDay, 0);

        Log.verbose("Setting meditation reminder for: " + StaticUtils.formatReadableDateTime(eventTime));

        long timeInMilliseconds = eventTime.getMillis();

        // RTC_WAKEUP uses wall-clock time and wakes the device. FLAG_CANCEL_CURRENT above drops
        // any earlier PendingIntent for this reminder.
        getAlarmManager(reminderState.getContext()).set(AlarmManager.RTC_WAKEUP, timeInMilliseconds, pendingIntent);

    }

    private static AlarmManager getAlarmManager(final Context app) {
        // Asks the application context for the service, so the manager does not depend on the
        // caller's context.
        return (AlarmManager) app.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * An immutable snapshot of the reminder preferences and the daily target, taken when it is
     * constructed.
     */
    private final static class ReminderState {

        private final boolean reminderEnabled;
        private final boolean meditationInProgress;
        private final String reminderTime;
        private final int dailyTargetInSeconds;
        private final String reminderMessage;

        private final Context context;

        ReminderState(Context context) {

            Resources resources = context.getResources();

            final String reminderTimeKey = resources.getString(R.string.KEY_REMINDER_TIME);
            final String reminderMessageKey = resources.getString(R.string.KEY_REMINDER_TEXT);
            final String reminderOnKey = resources.getString(R.string.KEY_ENABLE_REMINDERS);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            this.reminderEnabled = prefs.getBoolean(reminderOnKey, false);
            // Read under a fixed literal key rather than a resource string, with false as the
            // default.
            this.meditationInProgress = prefs.getBoolean("com.quadelio.meditationhelper.IN_PROGRESS", false);
            // Defaults apply when the keys are unset: 20:00 for the time and "Meditate!!" for the
            // message.
            this.reminderTime = prefs.getString(reminderTimeKey, "20:00");
            this.dailyTargetInSeconds = PrefsUtils.getInstance(context).getDailyTargetInSeconds();
            this.reminderMessage = prefs.getString(reminderMessageKey, "Meditate!!");

            this.context = context;

            Log.verbose(this.toString());

        }

        public boolean isReminderEnabled() {
            return reminderEnabled;
        }

        public boolean isMeditationInProgress() {
            return meditationInProgress;
        }

        public String getReminderTime() {
            return reminderTime;
        }

        public int getDailyTargetInSeconds() {
            return dailyTargetInSeconds;
        }

        public String getReminderMessage() {
            return reminderMessage;
        }

        public Context getContext() {
            return context;
        }

        @Override
        public String toString() {
            // The reminder message is not part of this string.
            return "ReminderState [dailyTargetInSeconds=" + dailyTargetInSeconds + ", meditationInProgress="
                    + meditationInProgress + ", reminderEnabled=" + reminderEnabled + ", reminderTime=" + reminderTime
                    + "]";
        }

    }

}
