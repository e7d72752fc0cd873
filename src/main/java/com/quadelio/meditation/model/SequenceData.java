/*
 * Immutable pair of a day and the actual sitting time recorded for it, set once in the constructor
 * and only read afterwards.
 */
package com.quadelio.meditation.model;

import org.joda.time.DateTime;

/**
 * Holds the actual sitting time for a given day
 */
public final class SequenceData {
    private final int actualTime;
    private final DateTime day;

    public SequenceData(final int sittingTime, final DateTime day) {
        // The constructor argument named sittingTime is stored as actualTime.
        this.actualTime = sittingTime;
        this.day = day;
    }

    public final int getActualTime() {
        return actualTime;
    }

    public final DateTime getDay() {
        return day;
    }

    @Override
    public final String toString() {
        return "SequenceData [actualTime=" + actualTime + ", day=" + day + "]";
    }
}
