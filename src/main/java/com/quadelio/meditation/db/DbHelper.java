/*
 * Creates and upgrades the schema through SQLiteOpenHelper. When the database file is new,
 * onCreate asks each table returned by Tables.getAll to create itself. When the stored version is
 * below DATABASE_VERSION, onUpgrade passes the old version, the new version and the context to
 * each table, so each table decides its own migration steps.
 */
package com.quadelio.meditation.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.db.tables.DatabaseTable;
import com.quadelio.meditation.db.tables.Tables;

public final class DbHelper extends SQLiteOpenHelper
{
   /**
    * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database the next
    * time a connection is opened.
    */
   private static final int DATABASE_VERSION = 8;

   private Context context;

   DbHelper(final Context context, final String databaseName)
   {
      super(context, databaseName, null, DATABASE_VERSION);
      this.context = context;
   }

   @Override
   public final void onCreate(final SQLiteDatabase db)
   {
      for (DatabaseTable databaseTable : Tables.getAll())
      {
         Log.v("Calling create for table: " + databaseTable.getClass());
         databaseTable.create(db);
      }
   }

   @Override
   public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
   {
      Log.v("Upgrading database from version " + oldVersion + " to " + newVersion);

      for (DatabaseTable databaseTable : Tables.getAll())
      {
         // for each of the tables call the relevant upgrade method
         databaseTable.upgrade(context, db, oldVersion, newVersion);
      }
   }
}
