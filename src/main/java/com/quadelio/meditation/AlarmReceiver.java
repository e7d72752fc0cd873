/*
 * Handles each system alarm when it fires, using the extras AlarmController put on the intent. It
 * ends the session if the finished bit is set, then asks MeditationController to ring if the bell
 * bit is set and the mute bit is not. Repeating alarms are rescheduled one interval later while
 * the session runs. Last it broadcasts ALARM_FINISHED so AlarmController drops the alarm from its
 * active set.
 */
package com.quadelio.meditation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

public class AlarmReceiver extends BroadcastReceiver {

    static final String FLAGS_EXTRA      = "com.quadelio.meditation.AlarmGenerator" + ".FLAGS";
    static final String TIME_EXTRA       = "com.quadelio.meditation.AlarmGenerator" + ".TIME";
    static final String ALARM_ID         = "com.quadelio.meditation.AlarmController" + ".ALARM_ID";
    static final String ALARM_TYPE       = "com.quadelio.meditation.AlarmGenerator" + ".ALARM_TYPE";
    public static final String BASE_KEY         = "com.quadelio.meditation.AlarmGenerator";
    static final String ALARM_FINISHED = "com.quadelio.meditation.AlarmController" + ".ALARM_FINISHED";

    @Override
    public synchronized void onReceive(Context context, Intent intent) {
        final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        final Bundle bundle = intent.getExtras();
        final int flags = bundle.getInt(FLAGS_EXTRA);
        final AlarmType type = AlarmType.valueOf((String) bundle.getSerializable(ALARM_TYPE));
        final MeditationController meditationController = MeditationController.getInstance(context);
        final long scheduledAlarmTime = bundle.getLong(TIME_EXTRA);
        // Done before reading the state so the snapshot below already reflects the finish.
        if ((flags & 0x2) == 0x2) {
            //// Reached end, shouldn't receive any more alarms after this one
            meditationController.finished(scheduledAlarmTime);
        }

        final MeditationState.Snapshot currentState = meditationController.currentState();
        Log.v("onReceive called, currentState: " + currentState);

        boolean shouldRing = (flags & 0x1) == 0x1;
        boolean bellUnmuted = (flags & 0x8) != 0x8;
        // FINISHED bells ring even when the session is no longer running, as it may be once
        // finished() has been called.
        if (shouldRing && bellUnmuted && (currentState.isRunning() || type == AlarmType.FINISHED)) {
            meditationController.ringBell(scheduledAlarmTime, type);
        }

        boolean repeatingAlarm = ((flags & 0x4) == 0x4);

        Log.v("currentState: " + currentState + ", repeating: " + repeatingAlarm);
        if (currentState.isRunning() && repeatingAlarm) {
            // The next time builds on the scheduled time, not the delivery time, so delivery
            // delays do not accumulate across repeats.
            final long repeatingAlarmTime = scheduledAlarmTime + bundle.getLong(AlarmGenerator.REPEATING_INTERVAL);

            final String alarmId = bundle.getString(ALARM_ID) + "+";
            // Flags pass on unchanged, keeping the repeating bit; scheduleAlarm recomputes the
            // mute bit.
            final AlarmGenerator.Alarm nextAlarm = new AlarmGenerator.Alarm(repeatingAlarmTime, alarmId, flags, bundle.getLong(AlarmGenerator.REPEATING_INTERVAL), type);
            final AlarmController controller = AlarmController.getInstance(context);
            controller.scheduleAlarm(nextAlarm);
        } else if (repeatingAlarm) {
            Log.v("Ignoring repeating alarm as current state is: " + currentState);
        }
        final Intent alarmFinishedIntent = new Intent(ALARM_FINISHED);
        alarmFinishedIntent.putExtra(ALARM_ID, intent.getExtras().getSerializable(ALARM_ID));
        alarmFinishedIntent.putExtra(FLAGS_EXTRA, flags);
        alarmFinishedIntent.putExtra(ALARM_TYPE, type);
        // Synchronous, so AlarmController has removed this alarm id before onReceive returns.
        localBroadcastManager.sendBroadcastSync(alarmFinishedIntent);

    }
}
