package com.quadelio.meditation.db.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Interface to ensure each table specifies how it should be created and
 * upgraded
 */
public interface DatabaseTable {

    /**
     * Create a table by issuing a CREATE TABLE SQL statement
     * 
     * @param db
     *            The existing SQLiteDatabase object
     */
    void create(SQLiteDatabase db);

    /**
     * Specify upgrade logic needed in case of different upgrade scenarios.
     * It is up to the implementation to check if the upgrade should be applied
     * or not, according to the old and new version numbers.
     * 
     * @param c
     *            The Context used by the Activity
     * @param db
     *            The SQLiteDatabase to interact with
     * @param oldVersion
     *            The old version of the data set
     * @param newVersion
     *            The new version of the data set
     */
    void upgrade(Context c, SQLiteDatabase db, int oldVersion, int newVersion);
}
