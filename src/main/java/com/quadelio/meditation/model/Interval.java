package com.quadelio.meditation.model;

import java.io.Serializable;

/**
 * The class representing a time interval in a meditation profile.
 */
public final class Interval implements Serializable, Comparable {

    /**
     * The enum representing the types of bells a user may use: a bell sounded
     * once after a given time, a bell repeated every interval, or an
     * open-ended sitting.
     */
    public static enum Type {
        /**
         * OPEN_ENDED uses the same text for both forms, and the display methods print it without a
         * length.
         */
        AT("@ ", "after "), EVERY("* ", "every "), OPEN_ENDED("unlimited",
                "unlimited");

        private String shortStr, longStr;

        private Type(final String shortStr, final String longStr) {
            this.shortStr = shortStr;
            this.longStr = longStr;
        }

        public final String toShortString() {
            return shortStr;
        }

        public final String toLongString() {
            return longStr;
        }

    }

    private long length;
    private TimeUnit unit;
    private int bellId;
    private Type type;
    private int numTimes;

    /**
     * Construct an Interval object based on the string that should have been
     * returned by the {@link #prepare()} method.
     * 
     * @param s
     *            The {@link String} to decode
     */
    public Interval(final String s) {
        // The expected format is length:UNIT:bellId[:TYPE[:numTimes]]. Fewer than three fields
        // throw an index exception, and an unknown unit or type name throws from valueOf.
        final String[] params = s.split(":");

        final long length = Long.parseLong(params[0].trim());
        final TimeUnit unit = TimeUnit.valueOf(params[1]);
        final int bellId = Integer.parseInt(params[2]);

        updateInterval(length, unit);
        this.bellId = bellId;
        // Older four-field and three-field strings still parse, with the type defaulting to AT and
        // numTimes to 1.
        if (params.length > 3) {
            this.type = Type.valueOf(params[3]);
        } else {
            this.type = Type.AT;
        }
        if (params.length > 4) {
            this.numTimes = Integer.parseInt(params[4]);
        } else {
            this.numTimes = 1;
        }
    }

    public Interval(final long length, final TimeUnit unit, final int bellId) {
        this(length, unit, bellId, Type.AT);
    }

    private Interval(final long length, final TimeUnit unit, final int bellId,
            final Type type) {
        // The byte argument only gives this overload a different signature from the four-argument
        // constructor, and its value is ignored.
        this(length, unit, bellId, type, (byte) 0);
    }

    /**
     * Does not check if the length and unit are valid.
     * 
     * @param length
     *            The length of the interval in <code>unit</code>
     * @param unit
     *            The unit of time of the interval
     * @param bellId
     *            The bell to use
     * @param type
     *            How this bell occurs
     * @param dummy
     *            Unused
     */
    private Interval(final long length, final TimeUnit unit, final int bellId,
            final Type type, final byte dummy) {
        this.length = length;
        this.unit = unit;
        this.bellId = bellId;
        this.type = type;
        this.numTimes = 1;
    }

    public final void updateInterval(final long length, final TimeUnit unit) {
        this.length = length;
        this.unit = unit;
    }

    @Override
    public final int compareTo(final Object another) {
        final Interval a = (Interval) another;
        // Comparison is by length in seconds only, so intervals with different bells or types can
        // compare as equal.
        final long res = this.getLengthInSeconds()
                - a.getLengthInSeconds();
        // Narrowing the difference to int keeps the correct sign for any realistic interval
        // length.
        return (int) res;
    }

    public final long getLengthInSeconds() {
        return unit.convertToSeconds(length);
    }

    public final long getLengthInMilliseconds() {
        return getLengthInSeconds() * 1000;
    }

    public final long getLength() {
        return length;
    }

    public final TimeUnit getUnit() {
        return unit;
    }

    public final int getNumTimes() {
        return numTimes;
    }

    public final void setNumTimes(final int numTimes) {
        this.numTimes = numTimes;
    }

    public final Type getType() {
        return type;
    }

    public final void setType(final Type type) {
        this.type = type;
    }

    @Override
    public final String toString() {
        return toPlainString();
    }

    public final String toPlainString() {
        // This omits the type prefix, so "5 minutes" and "every 5 minutes" both print as "5
        // minutes".
        return type != Type.OPEN_ENDED ? length + " " + unit.toString(length)
                : type.toLongString();
    }

    public final String toLongString() {
        return type != Type.OPEN_ENDED ? type.toLongString() + length + " " + unit.toString(length)
                : type.toLongString();
    }

    public final String toShortString() {
        return type != Type.OPEN_ENDED ? type.toShortString() + length + unit.toShortString()
                : type.toShortString();
    }

    /**
     * Prepare a {@link String} representation of this Interval object that can
     * be saved to a SQLite3 database. Construct an Interval object with this
     * {@link String}
     * 
     * @return The {@link String} representation of this profile.
     */
    public final String prepare() {
        // Every field is written, so the string-parsing constructor reads it back with nothing
        // defaulted. For example, 5:MINUTES:7:EVERY:1.
        return length + ":" + unit.name() + ":" + bellId + ":" + type.name()
                + ":" + numTimes;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + bellId;
        result = prime * result
                + (int) (length ^ (length >>> 32));
        result = prime * result + numTimes;
        result = prime * result
                + ((type == null) ? 0 : type.hashCode());
        result = prime * result
                + ((unit == null) ? 0 : unit.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Interval other = (Interval) obj;
        if (bellId != other.bellId) {
            return false;
        }
        if (length != other.length) {
            return false;
        }
        if (numTimes != other.numTimes) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        if (unit == null) {
            if (other.unit != null) {
                return false;
            }
        } else if (!unit.equals(other.unit)) {
            return false;
        }
        return true;
    }
}
