package com.quadelio.meditation.db.tables;

import java.util.ArrayList;
import java.util.List;

/**
 * A class that stores all the known tables of the database. This is used to
 * create and update the database as needed. New tables need a
 * {@link DatabaseTable} implementation added to this list.
 */
public final class Tables {

    /**
     * Tables are created and upgraded in list order, so sittings is always handled before
     * profiles.
     */
    private static final List<DatabaseTable> TABLES = new ArrayList<DatabaseTable>() {
        {
            add(new SittingsTable());
            add(new ProfilesTable());
        }
    };

    /**
     * Return all the tables known as a {@link List}. If changes are to be made,
     * it is assumed the returned object will be used as such.
     * 
     * @return The entire {@link List} of defined tables
     */
    public static List<DatabaseTable> getAll() {
        // This returns the shared mutable list itself, so changes made by a caller affect every
        // later caller.
        return TABLES;
    }
}
