/*
 * Holds one sitting's id, start and end times and configured and actual lengths, and converts it
 * to and from a five-field comma-separated line. Dates travel as epoch milliseconds, with -1
 * standing for a missing date both ways, so a sitting with no end date survives a round trip.
 */
package com.quadelio.meditation.model;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.service.ImportExportable;

import java.util.StringTokenizer;

import org.joda.time.DateTime;

/**
 * The bean representing a sitting.
 */
@SuppressWarnings("javadoc")
public final class Sitting implements ImportExportable<Sitting> {
    private long id;
    private DateTime startDate;
    private DateTime endDate;
    private long actualLength;
    private long configuredLength;

    public Sitting() {

    }

    /**
     * Leading and trailing spaces are trimmed; -1 maps back to null as getTime writes it, and a
     * non-numeric value throws NumberFormatException for the caller to handle.
     */
    private static DateTime dateFromTime(final String time) {
        final long timeL = Long.parseLong(time.trim());
        return timeL == -1 ? null : new DateTime(timeL);
    }

    public final long getId() {
        return id;
    }

    public final void setId(final long id) {
        this.id = id;
    }

    public final DateTime getStartDate() {
        return startDate;
    }

    public final void setStartDate(final DateTime startDate) {
        this.startDate = startDate;
    }

    public final DateTime getEndDate() {
        return endDate;
    }

    public final void setEndDate(final DateTime endDate) {
        this.endDate = endDate;
    }

    public final long getConfiguredLength() {
        return configuredLength;
    }

    public final void setConfiguredLength(final long configuredLength) {
        this.configuredLength = configuredLength;
    }

    public final long getActualLength() {
        return actualLength;
    }

    public final void setActualLength(final long actualLength) {
        this.actualLength = actualLength;
    }

    /*
     * Utility to transform DateTime to long, -1 for a missing date.
     */
    private static long getTime(final DateTime dt) {
        return dt == null ? -1 : dt.getMillis();
    }

    /**
     * Returns the sitting as a comma-separated line that can be read back by
     * {@link #fromExportableString(String)}.
     */
    @Override
    public final String toExportableString() {
        // Field order must match the reading order in fromExportableString; for example id 3,
        // start 1000, no end, lengths 600 and 540 gives "3,1000,-1,600,540".
        return id + "," + getTime(startDate)
                + "," + getTime(endDate) + "," + configuredLength
                + "," + actualLength;
    }

    @Override
    public final Sitting fromExportableString(final String s) {
        // This returns a new Sitting and leaves this instance unchanged. Bad input returns null,
        // so the import skips the line.
        Sitting sitting = new Sitting();
        // StringTokenizer skips empty tokens, so an empty field such as in "3,,1000" shifts later
        // values into the wrong fields instead of failing there.
        StringTokenizer tok = new StringTokenizer(s, ",");
        try {
            sitting.id = Long.parseLong(tok.nextToken().trim());
            sitting.startDate = dateFromTime(tok.nextToken());
            sitting.endDate = dateFromTime(tok.nextToken());
            sitting.configuredLength = Long.parseLong(tok.nextToken().trim());
            // Any tokens after the fifth are ignored.
            sitting.actualLength = Long.parseLong(tok.nextToken().trim());
        } catch (RuntimeException e) {
            Log.error("Invalid sitting String: " + s);
            sitting = null;
        }
        return sitting;
    }
}
