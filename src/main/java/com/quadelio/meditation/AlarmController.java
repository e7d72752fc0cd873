/*
 * Turns meditation lifecycle broadcasts into system alarms and tracks them so they can be
 * cancelled. The single instance is built and wired by init() through the singleton factory. It
 * generates and schedules alarms on start and resume, cancels all of them on pause and stop, and
 * cancels all but end-of-session ones on finish. Each scheduled alarm is kept by id in
 * activeIntents, with FINISHED ones also in finishingIntents. AlarmReceiver's ALARM_FINISHED
 * broadcast removes an id once its alarm has fired, and ringingTimes, shared by every scheduled
 * alarm, mutes all but the first alarm at a given millisecond.
 */
package com.quadelio.meditation;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.quadelio.meditation.model.Profile;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class AlarmController {

    /**
     * init() runs before the instance is handed out, because the receivers it registers are what
     * drive all scheduling and cancelling.
     */
    private static final Singleton<AlarmController> SINGLETON = new Singleton<AlarmController>() {
        @Override
        protected final AlarmController createInstance(final Context applicationContext) {
            final AlarmController result = new AlarmController(applicationContext);
            result.init();
            return result;
        }
    };

    public static final AlarmController getInstance(final Context applicationContext) {
        return SINGLETON.getInstance(applicationContext);
    }

    /**
     * Incremented twice per scheduled alarm: once for the alarm id and once for the PendingIntent
     * request code.
     */
    private AtomicInteger requestCodeCounter = new AtomicInteger();

    private AlarmGenerator alarmGenerator;
    /**
     * Alarm id to the PendingIntent registered with AlarmManager, which cancel() needs back to
     * remove the alarm.
     */
    private Map<String, PendingIntent> activeIntents;
    /**
     * Epoch-millisecond times that already have a ringing alarm; a time is added by its first
     * scheduled alarm so later alarms at that time get muted.
     */
    private Set<Long> ringingTimes;

    private Context applicationContext;
    private Map<String, PendingIntent> finishingIntents;

    private AlarmController(Context applicationContext) {
        this.applicationContext = applicationContext;
        activeIntents = new HashMap<String, PendingIntent>();
        finishingIntents = new HashMap<String, PendingIntent>();
        alarmGenerator = new AlarmGenerator(applicationContext);
        ringingTimes = Collections.synchronizedSet(new HashSet<Long>());
    }

    public AlarmController init() {
        final IntentFilter createAlarmsFilter = new IntentFilter(MeditationController.MEDITATION_STARTED);
        createAlarmsFilter.addAction(MeditationController.MEDITATION_RESUMED);
        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                // Profile and start/pause snapshot come from the same broadcast, so alarms are
                // computed against the state at the moment of starting or resuming.
                final Profile profile = (Profile) intent.getExtras().getSerializable(MeditationController.PROFILE_EXTRA);
                final MeditationState.Snapshot state = MeditationController.getInstance(applicationContext).stateFromIntent(intent);
                final List<AlarmGenerator.Alarm> alarms = alarmGenerator.generateAlarms(profile, state);
                for (final AlarmGenerator.Alarm alarm: alarms) {
                    scheduleAlarm(alarm);
                }
            }
        }, createAlarmsFilter, applicationContext);

        final IntentFilter removeAlarmsFilter = new IntentFilter(MeditationController.MEDITATION_PAUSED);
        removeAlarmsFilter.addAction(MeditationController.MEDITATION_STOPPED);
        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Pause and stop cancel every alarm, including end-of-session ones; resuming
                // regenerates them all from the new state.
                removeAlarms(false);
            }
        }, removeAlarmsFilter, applicationContext);

        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On finish only non-FINISHED alarms are cancelled, so end bells still pending
                // keep ringing.
                removeAlarms(true);
            }
        }, MeditationController.MEDITATION_FINISHED_FILTER, applicationContext);

        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String alarmId = intent.getExtras().getString(AlarmReceiver.ALARM_ID);
                Log.v("alarm with id " + alarmId + " has finished");
                // Keeps the active maps limited to alarms that have not fired yet.
                removeActiveAlarm(alarmId);
            }
        }, new IntentFilter(AlarmReceiver.ALARM_FINISHED), applicationContext);
        return this;
    }

    private void removeAlarms(final boolean keepFinishingAlarms) {
        Log.v("removeAlarms numActive = " + activeIntents.size());
        final AlarmManager alarmManager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);

        // Iterates a copy because removeActiveAlarm removes from activeIntents inside the loop;
        // iterating the live map would throw ConcurrentModificationException.
        for (final Map.Entry<String, PendingIntent> pendingIntentEntry : new HashMap<String, PendingIntent>(activeIntents).entrySet()) {
            final String alarmId = pendingIntentEntry.getKey();
            final PendingIntent pendingIntent = pendingIntentEntry.getValue();
            // Finishing alarms are left in place when only the other alarms should go
            if (keepFinishingAlarms && finishingIntents.containsKey(alarmId)) {
                continue;
            }
            Log.v("Cancelled alarm: " + pendingIntent);
            alarmManager.cancel(pendingIntent);
            removeActiveAlarm(alarmId);
        }
    }

    private void removeActiveAlarm(final String alarmId) {
        if (activeIntents.remove(alarmId) != null) {
            Log.v("Removed alarm: " + alarmId);
        } else {
            Log.v("Tried to remove alarm " + alarmId + " but couldn't find it");
        }
        finishingIntents.remove(alarmId);
    }


    @TargetApi(Build.VERSION_CODES.KITKAT)
    final void scheduleAlarm(final AlarmGenerator.Alarm alarm) {
        final AlarmManager am = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        // Ids look like alarm:<now>:4; the counter part keeps ids distinct within one millisecond.
        final String alarmId = "alarm:" + System.currentTimeMillis() + ":" + requestCodeCounter.getAndIncrement();
        final Intent intent = new Intent(applicationContext, AlarmReceiver.class);
        // Mute state is recomputed from scratch, since a rescheduled repeating alarm arrives with
        // the flags it fired with, possibly including the mute bit.
        if (alarm.isMuted()) {
            alarm.unmute();
        }
        // Only the first alarm at a given millisecond rings: a start bell and an interval bell
        // both at T leave the second one scheduled muted, so the bell is not played twice.
        if (ringingTimes.contains(alarm.getTime())) {
            Log.v("Flags before: " + alarm.getFlags());
            alarm.mute();
            Log.v("Flags after: " + alarm.getFlags());
        } else {
            ringingTimes.add(alarm.getTime());
        }
        intent.putExtra(AlarmReceiver.FLAGS_EXTRA, alarm.getFlags());
        intent.putExtra(AlarmReceiver.TIME_EXTRA, alarm.getTime());
        intent.putExtra(AlarmReceiver.ALARM_TYPE, alarm.getType());
        intent.putExtra(AlarmReceiver.ALARM_ID, alarmId);
        intent.putExtra(AlarmGenerator.REPEATING_INTERVAL, alarm.getIntervalLengthInMilliseconds());
        // A fresh request code keeps each PendingIntent distinct; these intents all target the
        // same receiver and differ only in extras, which PendingIntent matching ignores, so a
        // shared code would let FLAG_UPDATE_CURRENT overwrite an earlier alarm.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(applicationContext, requestCodeCounter.getAndIncrement(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // From KitKat on set() may be deferred and batched, so setExact() is used to ring on time;
        // RTC_WAKEUP wakes the device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
        	am.set(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingIntent);
        } else {
        	am.setExact(AlarmManager.RTC_WAKEUP, alarm.getTime(), pendingIntent);
        }
        activeIntents.put(alarmId, pendingIntent);
        if (AlarmType.FINISHED.name().equals(alarm.getType())) {
            finishingIntents.put(alarmId, pendingIntent);
        }
        Log.v("Created alarm: " + alarm);
    }

}
