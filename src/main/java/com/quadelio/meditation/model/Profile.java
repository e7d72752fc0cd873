package com.quadelio.meditation.model;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.R;
import com.quadelio.meditation.service.ImportExportable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * The class representing a meditation profile.
 */
public final class Profile implements ImportExportable<Profile>, Serializable {
    private long id;
    private List<Interval> intervalBellList;
    private String name;
    private Interval preparationTime;
    private Interval sittingTime;

    /**
     * Create a profile without an id and with no interval bells.
     */
    public Profile() {
        // An id of -1 marks a profile that has not been persisted yet.
        this.id = -1;
        this.intervalBellList = new ArrayList<Interval>();
    }

    public Profile(final String name, final Interval sittingTime,
            final Interval preparationTime,
            final Interval[] intervalBellTimes) {
        this();
        this.name = name;
        this.sittingTime = sittingTime;
        this.preparationTime = preparationTime;
        // The bells are kept in the given order and are not sorted here; only addIntervalBell
        // sorts.
        intervalBellList = new ArrayList<Interval>(intervalBellTimes.length);
        intervalBellList.addAll(Arrays.asList(intervalBellTimes));
    }

    /**
     * Create a profile with the given name and no preparation time, using the
     * longer bell type.
     * 
     * @param name
     *            The name of the profile
     * @param sittingTime
     *            The sitting time
     */
    public Profile(final String name, final Interval sittingTime) {
        // The default preparation time is zero seconds with the longer bell.
        this(name, sittingTime, new Interval(0, TimeUnit.SECONDS,
                R.raw.longer_bell_ogg));
    }

    private Profile(final String name, final Interval sittingTime,
            final Interval preparationTime) {
        this(name, sittingTime, preparationTime, new Interval[0]);
    }

    public final long getId() {
        return id;
    }

    public final void setId(final long id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * Return the preparation time of this profile
     */
    public final Interval getPreparationTime() {
        return preparationTime;
    }

    public final Interval getSittingTime() {
        return sittingTime;
    }

    public final long getPreparationTimeInSeconds() {
        return preparationTime.getLengthInSeconds();
    }

    public final void setPreparationTime(final Interval preparationTime) {
        this.preparationTime = preparationTime;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime
                * result
                + ((intervalBellList == null) ? 0
                        : intervalBellList.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result
                + ((preparationTime == null) ? 0 : preparationTime.hashCode());
        result = prime * result
                + ((sittingTime == null) ? 0 : sittingTime.hashCode());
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
        final Profile other = (Profile) obj;
        if (intervalBellList == null) {
            if (other.intervalBellList != null) {
                return false;
            }
        } else if (!intervalBellList.equals(other.intervalBellList)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        if (preparationTime == null) {
            if (other.preparationTime != null) {
                return false;
            }
        } else if (!preparationTime.equals(other.preparationTime)) {
            return false;
        }
        if (sittingTime == null) {
            if (other.sittingTime != null) {
                return false;
            }
        } else if (!sittingTime.equals(other.sittingTime)) {
            return false;
        }
        return true;
    }

    public final long getSittingTimeInSeconds() {
        return sittingTime.getLengthInSeconds();
    }

    public final void setSittingTime(final Interval sittingTime) {
        this.sittingTime = sittingTime;
    }

    /**
     * Adds the specified interval bell to the list of bells of this profile.
     * Also sorts the list of bells using {@link Collections#sort}
     * 
     * @param interval
     *            The interval to add to this profile.
     */
    public final void addIntervalBell(final Interval interval) {
        intervalBellList.add(interval);
        // The list stays sorted by length in seconds after each add, so the index of a bell can
        // change on insert.
        Collections.sort(intervalBellList);
    }

    /**
     * Delete the interval bell at the specified index. The index should be a
     * valid position between the minimum of 0 and the number of bells in total
     * 
     * @param position
     *            The position of the bell to delete
     */
    public final void deleteIntervalAt(final int position) {
        intervalBellList.remove(position);
    }

    /**
     * Get the interval at the specified position. No valid check is made, so it
     * is up to the user to ensure index is valid.
     * 
     * @param index
     *            The index of the bell to fetch
     * @return The Interval saved at the position <code>index</code> in the list
     */
    public final Interval getIntervalAt(final int index) {
        return intervalBellList.get(index);
    }

    /**
     * Replace the Interval at a certain position with another Interval.
     * 
     * @param index
     *            The position of the item to replace
     * @param interval
     *            The Interval to use in its place
     */
    public final void updateIntervalAt(final int index, final Interval interval) {
        // Replacing removes and then re-adds with sorting, so the new interval may end up at a
        // different index than the one given.
        deleteIntervalAt(index);
        addIntervalBell(interval);
    }

    /**
     * Return the interval bells of this profile as an array
     */
    public final Interval[] getIntervalBellTimes() {
        // The returned array is a copy, so changes to it do not affect the profile.
        return intervalBellList.toArray(new Interval[0]);
    }

    @Override
    public final String toString() {
        return "Profile [id=" + id + ", intervalBellList=" + intervalBellList
                + ", name=" + name + ", preparationTime=" + preparationTime
                + ", sittingTime=" + sittingTime + "]";
    }

    @Override
    public final Profile fromExportableString(final String s) {
        return parseExportable(s);
    }

    /**
     * Convert the String representation of a Profile, as returned by method
     * {@link #toExportableString()} to a Profile object
     * 
     * @param profile
     *            The {@link String} representation of the profile
     * @return A valid Profile object if the conversion is successful, null
     *         otherwise
     */
    private static Profile parseExportable(final String profile) {
        Profile res = new Profile();
        StringTokenizer tok = new StringTokenizer(profile, ",");
        try {
            res.id = Long.parseLong(tok.nextToken());
            // Commas in names are escaped as _COMMA_ on export and restored here. A name that
            // already contains the literal text _COMMA_ comes back as a comma.
            res.name = tok.nextToken().replaceAll("_COMMA_", ",");
            res.preparationTime = new Interval(tok.nextToken());
            res.sittingTime = new Interval(tok.nextToken());
            // This count says how many bell tokens follow. Missing tokens make nextToken throw,
            // and the whole parse then returns null.
            int num = Integer.parseInt(tok.nextToken());
            for (int i = 0; i < num; i++) {
                res.addIntervalBell(new Interval(tok.nextToken()));
            }
        } catch (NoSuchElementException nsee) {
            Log.error("Invalid profile String: " + profile);
            res = null;
        } catch (NumberFormatException nfe) {
            Log.error("Invalid profile String: " + profile);
            res = null;
        } catch (Exception e) {
            Log.error("Invalid profile String: " + profile);
            res = null;
        }
        return res;
    }

    @Override
    public final String toExportableString() {
        final StringBuilder sb = new StringBuilder();
        // Field order is id, name, preparation, sitting, bell count, then the bells, which is the
        // order parseExportable reads them back in.
        sb.append(id).append(",")
                .append(name.replaceAll(",", "_COMMA_")).append(",")
                .append(preparationTime.prepare()).append(",")
                .append(sittingTime.prepare()).append(",")
                .append(intervalBellList.size()).append(",");
        for (final Interval i : intervalBellList) {
            sb.append(i.prepare()).append(",");
        }
        // This removes the trailing comma; a profile with no bells still ends in the count field,
        // as in "3,Morning,...,0".
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
