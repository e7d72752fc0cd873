/*
 * Keeps the reminder alarm in step with the user's settings. A single instance is built through
 * Singleton with the application context, and its constructor registers it as a shared-preference
 * listener. When the enable-reminders key or the reminder-time key changes, it reads the enable
 * flag and then either schedules or cancels the alarm through ReminderReceiver.
 */
package com.quadelio.meditation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

/**
 * This class provides the functionality to schedule/unschedule notification
 * reminders depending on the application settings.
 * 
 */
public final class ReminderController implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Built lazily on the first getInstance call and reused after that.
     */
    private static final Singleton<ReminderController> SINGLETON = new Singleton<ReminderController>() {

        @Override
        protected ReminderController createInstance(Context context) {
            return new ReminderController(context);
        }

    };

    public static ReminderController getInstance(final Context context) {
        return SINGLETON.getInstance(context);
    }

    private Context context;

    private final String reminderKey;
    private final String reminderTimeKey;

    private ReminderReceiver receiver;

    private ReminderController(Context context) {

        this.context = context;

        receiver = new ReminderReceiver();

        Resources resources = context.getResources();
        this.reminderKey = resources.getString(R.string.KEY_ENABLE_REMINDERS);
        this.reminderTimeKey = resources.getString(R.string.KEY_REMINDER_TIME);

        SharedPreferences userPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        // set up the reminders now - note that the context is the application
        // context.

        userPrefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // A change of time alone also reschedules the alarm, because enableReminder reads the time
        // from preferences again. Other keys are ignored.
        if (key.equals(this.reminderKey) || key.equals(reminderTimeKey)) {

            // Read as false when the key is absent, which cancels the alarm.
            boolean enabled = sharedPreferences.getBoolean(this.reminderKey, false);

            Log.verbose("Setting reminder to: " + enabled);

            if (enabled) {
                receiver.enableReminder(this.context);
            } else {
                receiver.disableReminder(this.context);
            }

        }

    }

}
