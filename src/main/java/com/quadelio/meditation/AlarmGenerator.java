/*
 * Computes one session's alarms as absolute epoch-millisecond times from a profile and a
 * start/pause snapshot. generateAlarms builds start bells from the start, end bells plus one
 * silent session-finished alarm after preparation and sitting time, and interval bells after
 * preparation. addAlarms spaces repeated bells by the gap preference and drops times already past.
 * Each Alarm carries flag bits that AlarmReceiver reads; per toString, 0x1 rings, 0x2 finishes the
 * session, 0x4 repeats, 0x8 mutes.
 */
package com.quadelio.meditation;

import android.content.Context;

import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalTime;

final class AlarmGenerator {

    private AtomicInteger counter = new AtomicInteger();
    private final PrefsUtils prefsUtils;

    private AlarmGenerator(final PrefsUtils prefsUtils) {
        this.prefsUtils = prefsUtils;
    }

    static final String REPEATING_INTERVAL = "com.quadelio.meditation.AlarmGeneration.REPEATING_INTERVAL";

    AlarmGenerator(final Context applicationContext) {
        this(PrefsUtils.getInstance(applicationContext));
    }

    final List<Alarm> generateAlarms(final Profile profile, final MeditationState.Snapshot startTimes) {
        final List<Alarm> alarms = new ArrayList<Alarm>();
        final Interval startingInterval = profile.getPreparationTime();
        final Interval[] intervalBells = profile.getIntervalBellTimes();
        final Interval finishingInterval = profile.getSittingTime();
        // Spacing in milliseconds between the repeats of one interval, added as i * gaps.
        final long gaps = prefsUtils.getGapBetweenBells();

        addAlarms(startingInterval, gaps, alarms, startTimes, 0, 1, AlarmType.START);
        // An open-ended sitting has no end, so neither end bells nor the finish alarm are
        // generated.
        if (finishingInterval.getType() !=  Interval.Type.OPEN_ENDED) {
            //// Add finishing alarms
            addAlarms(finishingInterval, gaps, alarms, startTimes, startingInterval.getLengthInSeconds() * 1000L, 1, AlarmType.FINISHED);


            // Flags 0x2 alone: it does not ring but tells AlarmReceiver to end the session, e.g.
            // start 0, no pause, 300,000 ms preparation and 1,200,000 ms sitting gives 1,500,000.
            alarms.add(new Alarm(startTimes.getStartTime() + startTimes.getPausedTime(TimeUnit.MILLISECONDS) + startingInterval.getLengthInMilliseconds() + finishingInterval.getLengthInMilliseconds(), newKey(), 0x2, finishingInterval.getLengthInMilliseconds(), AlarmType.FINISHED));
        }

        for (final Interval interval: intervalBells) {
            addAlarms(interval, gaps, alarms, startTimes, startingInterval.getLengthInSeconds() * 1000L, 1, AlarmType.INTERVAL);
        }

        return alarms;
    }

    private void addAlarms(final Interval interval, final long gaps, final List<Alarm> alarms, final MeditationState.Snapshot startTimes, final long offset, int flags, final AlarmType alarmType) {
        // One alarm per repetition i, shifted by i * gaps, e.g. length 60,000, gap 2,000, three
        // times, no offset or pause: 60,000, 62,000 and 64,000 after start.
        for (int i = 0; i < interval.getNumTimes(); i++) {
            final long intervalLengthMs = interval.getLengthInMilliseconds();
            long timeToAlarm;
            if (interval.getType() == Interval.Type.EVERY) {
                // The repeating bit stays set for later repetitions too; AlarmReceiver reschedules
                // such alarms one interval later each time they fire.
                flags = flags | 0x4;
                int j = 0;
                // Finds the first multiple j >= 1 not in the past, so resuming skips missed
                // repeats: length 60,000, now 130,000 after start, i = 0 gives j = 3 and 180,000.
                do {
                    ++j;
                    timeToAlarm = startTimes.getStartTime() + offset + startTimes.getPausedTime(TimeUnit.MILLISECONDS) + j * intervalLengthMs + i * gaps;
                } while (timeToAlarm < startTimes.getNow());
            } else {
                timeToAlarm = startTimes.getStartTime() + offset + startTimes.getPausedTime(TimeUnit.MILLISECONDS) + intervalLengthMs + i * gaps;
            }
            // Past one-shot bells are skipped; for EVERY the loop above already guarantees this
            // holds.
            if (timeToAlarm >= startTimes.getNow()) {
                final Alarm intervalAlarm = new Alarm(timeToAlarm, newKey(), flags, interval.getLengthInMilliseconds(), alarmType);
                alarms.add(intervalAlarm);
            }
        }
    }

    public static final class Alarm {

        private final long time;
        private final LocalTime localTime;
        private final String key;
        private int flags;
        private final long intervalLengthInMilliseconds;


        /**
         * Stored as the enum name so it travels as a String extra and is turned back with
         * AlarmType.valueOf.
         */
        private final String type;

        public Alarm(final long time, final String key, final int flags, final long intervalLengthInMilliseconds, final AlarmType type) {
            this.time = time;
            this.localTime = new LocalTime(time);
            this.key = key;
            this.flags = flags;
            this.intervalLengthInMilliseconds = intervalLengthInMilliseconds;
            this.type = type.name();
        }

        public final long getIntervalLengthInMilliseconds() {
            return intervalLengthInMilliseconds;
        }
        
        public final long getTime() {
            return time;
        }

        public final void mute() {
            flags = flags | 0x8;
        }

        public final void unmute() {
            flags = flags & ~0x8;
        }

        public final boolean isMuted() {
            return (flags & 0x8) == 0x8;
        }

        public final int getFlags() {
            return flags;
        }

        public final String getType() {
            return type;
        }

        @Override
        public final String toString() {
            return "Alarm [time=" + localTime.toString() + ", key=" + key + ", type=" + type + ", flags=" + flags + ", " + flagToString("ringBell", 0x1) + ", "
                            + flagToString("bellMuted", 0x8) + ", " + flagToString("sessionFinished", 0x2) + ", " + flagToString("repeating", 0x4) + "]";
        }

        private String flagToString(final String name, final int flag) {
            return name + "=" + (0 != (flags & flag));
        }
    }

    private String newKey() {
        return AlarmReceiver.BASE_KEY + ".ALARM" + counter.getAndIncrement();
    }

}
