package com.quadelio.meditation.model;

/**
 * Enum to represent the unit of a time. Currently there are only two units
 * available: minutes and second.
 */
public enum TimeUnit {
    MINUTES, SECONDS;

    /**
     * Use this method to convert the value <code>time</code> to seconds taking
     * into consideration its current unit.
     * 
     * @param time
     *            The time to convert to seconds
     * @return The value of the time expressed in seconds
     */
    public final long convertToSeconds(final long time) {
        // Any unit other than MINUTES is treated as seconds.
        return name().equals("MINUTES") ? time * 60 : time;
    }

    @Override
    public final String toString() {
        return name().equals("MINUTES") ? "minutes" : "seconds";
    }

    public final String toString(final long length) {
        final String str = name().equals("MINUTES") ? "minutes" : "seconds";
        // A length of 1 drops the trailing "s", giving "1 minute" but "0 minutes" and "2 minutes".
        return length == 1 ? str.substring(0, str.length() - 1) : str;
    }

    public final String toShortString() {
        return name().equals("MINUTES") ? "m" : "s";
    }
}
