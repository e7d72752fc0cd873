/*
 * Creates the profiles table and, on upgrade, rewrites every stored sitting interval so its repeat
 * count follows the user's finishing-bell preference. Intervals live in text columns in the
 * colon-separated form of Interval.prepare, so the migration parses each row with Interval, sets
 * numTimes and writes the re-prepared text back by _id.
 */
package com.quadelio.meditation.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.R;
import com.quadelio.meditation.model.Interval;

/**
 * The table where the all the data about profiles is persisted
 */
public final class ProfilesTable implements DatabaseTable {

    @Override
    public final void create(SQLiteDatabase db) {
        Log.v("Creating profiles table");

        db.execSQL("create table profiles ("
                + "_id integer primary key autoincrement, "
                + "name text not null, "
                + "preparationTime text not null, "
                + "sittingTime text not null, "
                + "intervalBells text not null"
                + ");");

    }

    @Override
    public final void upgrade(final Context c, final SQLiteDatabase db,
            final int oldVersion, final int newVersion) {

        // Branches are chosen by version alone: newVersion 5 creates the table; otherwise the
        // migration runs when newVersion is 8 or oldVersion is below 8, so old 6 to new 9 migrates
        // while old 8 to new 9 only logs.
        if (newVersion == 5) {
            create(db);
        } else if (newVersion == 8 || oldVersion < 8) {
            Log.verbose("Updating the end interval according to previously set user preference...");
            Cursor cr = db.query("profiles", new String[] {
                    "_id", "sittingTime" }, null, null,
                    null, null, "_id asc");

            // The preference is stored as a string, defaulting to "1" when unset; a non-numeric
            // value makes parseInt throw.
            int times = Integer.parseInt(PreferenceManager
                    .getDefaultSharedPreferences(c).getString(
                            c.getResources().getString(
                                    R.string.KEY_NUMBER_OF_FINISHING_BELLS),
                            "1"));
            // Caps the count at 3, so 5 becomes 3; values below 1 pass unchanged.
            if (times > 3) {
                times = 3;
            }
            while (cr.moveToNext()) {
                String id = cr.getString(0);
                String sittingTime = cr.getString(1);
                Log.verbose("Ready to check id " + id + " [" + sittingTime
                        + "]");
                // A three-field value such as "20:MINUTES:7" parses with type AT and numTimes 1;
                // with times 2 it is saved as "20:MINUTES:7:AT:2".
                Interval i = new Interval(sittingTime);
                i.setNumTimes(times);
                String prepared = i.prepare();
                Log.verbose("Ready to persist new Interval: " + prepared);
                ContentValues cv = new ContentValues();
                cv.put("sittingTime", prepared);

                // The where clause matches the single row carrying this cursor row's _id.
                int rows = db.update("profiles", cv, "_id"
                        + "=" + id, null);
                Log.verbose("Updated " + rows + " rows");
            }
            cr.close();
        } else {
            Log.v("No upgrade required for version: " + newVersion);
        }
    }

}
