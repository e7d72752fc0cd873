/*
 * Stores and loads meditation profiles in the profiles table, and each call runs as one DaoSupport
 * read or write task. A profile's interval bells live in one text column as their prepare()
 * strings joined by spaces. createProfile splits that column back into Interval objects, so the
 * write side and the read side must use the same separator. An id of -1 marks a profile not yet
 * stored: saveProfile inserts it and writes the new row id back into the same object; otherwise it
 * updates the row with that id.
 */
package com.quadelio.meditation.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.db.DbHelper;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class ProfilesDao
{
   private DaoSupport daoSupport;

   public ProfilesDao(final DbHelper dbHelper)
   {
      daoSupport = new DaoSupport(dbHelper);
   }

   public final Profile saveProfile(final Profile profile)
   {
      // Any id other than -1 is treated as an existing row; if no such row exists, the update
      // changes nothing.
      if (profile.getId() == -1)
      {
         Log.v("Saving new profile: " + profile);
         daoSupport.withWriteAccess(new DaoSupport.DbWriteTask<Void>()
         {
            public Void doWrite(SQLiteDatabase writableDatabase)
            {
               ContentValues values = new ContentValues();
               values.put("name", profile.getName());
               values.put("preparationTime", profile.getPreparationTime()
                     .prepare());
               StringBuilder builder = new StringBuilder();

               for (Interval intervalBell : profile.getIntervalBellTimes())
               {
                  // Each bell is followed by a space, so bells A and B give "A B " with a trailing
                  // space, and no bells give an empty string; the tokenizer ignores the extra
                  // space when loading.
                  builder.append(intervalBell.prepare()).append(" ");
               }

               values.put("intervalBells", builder.toString());
               values.put("sittingTime", profile.getSittingTime().prepare());

               long id = writableDatabase.insert("profiles", null, values);
               // insert returns the new row id, or -1 on failure, in which case the profile still
               // carries the unsaved marker.
               profile.setId(id);
               return null;
            }
         });
      }
      else
      {
         Log.v("Updating profile: " + profile);
         daoSupport.withWriteAccess(new DaoSupport.DbWriteTask<Void>()
         {
            public Void doWrite(SQLiteDatabase writableDatabase)
            {
               ContentValues values = new ContentValues();
               values.put("name", profile.getName());
               values.put("preparationTime", profile.getPreparationTime()
                     .prepare());
               StringBuilder builder = new StringBuilder();

               for (Interval intervalBell : profile.getIntervalBellTimes())
               {
                  builder.append(intervalBell.prepare()).append(" ");
               }

               values.put("intervalBells", builder.toString());
               values.put("sittingTime", profile.getSittingTime().prepare());

               // Matches on the numeric id written into the clause; the number of updated rows is
               // not checked.
               writableDatabase.update("profiles", values,
                     "_id=" + profile.getId(), null);
               return null;
            }
         });
      }

      return profile;
   }

   public final Profile loadProfile(final long id)
   {
      return daoSupport.withReadAccess(new DaoSupport.DbReadTask<Profile>()
      {
         public Profile doRead(SQLiteDatabase readableDatabase)
         {
            Cursor cursor = readableDatabase.query("profiles", new String[]{
                        "_id", "name",
                        "preparationTime",
                        "sittingTime",
                        "intervalBells"}, "_id= ?",
                  new String[]{Long.toString(id)}, null, null, null);

            Profile profile = null;

            // moveToFirst is false when no row has this id, and the method then returns null, so
            // callers must handle a missing profile.
            if (cursor.moveToFirst())
            {
               profile = createProfile(cursor);
            }
            else
            {
               Log.v("No profile found for id: " + id);
            }

            cursor.close();
            return profile;
         }
      });
   }

   public final void delete(final Profile profile)
   {
      daoSupport.withWriteAccess(new DaoSupport.DbWriteTask<Void>()
      {
         public Void doWrite(SQLiteDatabase writableDatabase)
         {
            // An id with no matching row deletes 0 rows, and nothing beyond the log reports it.
            int rowsDeleted = writableDatabase.delete("profiles",
                  "_id= ?", new String[]{Long.toString(profile.getId())});

            Log.v("Deleted " + rowsDeleted + " from profiles where id = " + profile.getId());
            return null;
         }
      });
   }

   public final List<Profile> getAllProfiles()
   {
      return daoSupport.withReadAccess(new DaoSupport.DbReadTask<List<Profile>>()
      {
         public List<Profile> doRead(SQLiteDatabase readableDatabase)
         {
            Cursor cursor = readableDatabase.query("profiles", new String[]{
                        "_id", "name",
                        "preparationTime",
                        "sittingTime",
                        "intervalBells"}, null, null, null, null, "name"
                  + " asc");

            // The list is sized from the row count, and profiles come out sorted by name
            // ascending, as the query orders them.
            List<Profile> profiles = new ArrayList<Profile>(cursor.getCount());

            while (cursor.moveToNext())
            {
               profiles.add(createProfile(cursor));
            }

            cursor.close();
            return profiles;
         }
      });
   }

   /**
    * Reads columns by position, so it relies on both queries listing _id, name, preparationTime,
    * sittingTime and intervalBells in exactly that order; reordering a projection would mix up the
    * fields.
    */
   private Profile createProfile(final Cursor cursor)
   {
      Profile profile = new Profile();
      profile.setId(cursor.getLong(0));
      profile.setName(cursor.getString(1));
      profile.setPreparationTime(new Interval(cursor.getString(2)));
      profile.setSittingTime(new Interval(cursor.getString(3)));
      String intervalBellsString = cursor.getString(4);

      // Splits on spaces and skips empty pieces, so an Interval string that contained a space
      // would be cut into several bells.
      StringTokenizer tokenizer = new StringTokenizer(intervalBellsString, " ");

      while (tokenizer.hasMoreTokens())
      {
         Interval intervalBell = new Interval(tokenizer.nextToken());
         profile.addIntervalBell(intervalBell);
      }

      return profile;
   }
}
