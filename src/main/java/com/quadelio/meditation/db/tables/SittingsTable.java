/*
 * Defines the sittings table: one row per sitting with start and end text, configured and actual
 * lengths, and a deleted flag.
 */
package com.quadelio.meditation.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.quadelio.meditation.Log;

/**
 * Table for storing details of every sitting that is run.
 */
public final class SittingsTable implements DatabaseTable {

    /**
     * Logs for every version pair and never alters the schema.
     */
    @Override
    public final void upgrade(final Context c, final SQLiteDatabase db,
            final int oldVersion, final int newVersion) {
        Log.v("No upgrade required for version: " + newVersion);
    }

    @Override
    public final void create(final SQLiteDatabase db) {
        // Only end_time may be null; every other column needs a value on insert.
        db.execSQL("create table sittings ("
                + "_id integer primary key autoincrement, "
                + "start_time text not null, "
                + "end_time text null, "
                + "configured_length"
                + " integer not null, " + "actual_length"
                + " integer not null, " + "deleted"
                + " integer not null" + ");");
    }

}
