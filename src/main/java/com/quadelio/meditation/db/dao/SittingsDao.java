/*
 * Records meditation sittings in the sittings table and derives statistics from them, running each
 * operation as a DaoSupport task. Rows are never physically removed: deleting sets the deleted
 * flag to 1, and every read and sum filters on deleted = 0. Dates are written as text with
 * StaticUtils.TIME_FORMAT and parsed back with the same formatter. The per-day statistics let
 * SQLite group start times by day after shifting them by an offset derived from the configured day
 * start time.
 */
package com.quadelio.meditation.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.StaticUtils;
import com.quadelio.meditation.db.DbHelper;
import com.quadelio.meditation.model.SequenceData;
import com.quadelio.meditation.model.Sitting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;

public final class SittingsDao
{
   private final DaoSupport daoSupport;

   public SittingsDao(final DbHelper dbHelper)
   {
      daoSupport = new DaoSupport(dbHelper);
   }

   /**
    * Returns the row id from insert, which is -1 if the row could not be written.
    */
   public final long insertEntry(final Sitting sitting)
   {
      return daoSupport.withWriteAccess(new DaoSupport.DbWriteTask<Long>()
      {
         public Long doWrite(final SQLiteDatabase writableDatabase)
         {
            // Create a new map of values, where column names are the keys
            ContentValues values = createValuesForSitting(sitting);

            // Insert the new row, returning the primary key value of the new row
            long newRowId = writableDatabase.insert("sittings", null, values);

            return newRowId;
         }
      });
   }

   public final void insertEntries(final Collection<Sitting> sittings)
   {
      daoSupport.withWriteAccess(new DaoSupport.DbWriteTask<Void>()
      {
         public Void doWrite(final SQLiteDatabase writableDatabase)
         {
            // One transaction covers the whole batch: if anything throws mid-loop,
            // setTransactionSuccessful is skipped and endTransaction rolls back every row inserted
            // so far.
            writableDatabase.beginTransaction();

            try
            {
               for (Sitting sitting : sittings)
               {
                  // Create a new map of values, where column names are the keys
                  ContentValues values = createValuesForSitting(sitting);

                  // Insert the new row
                  writableDatabase.insert("sittings", null,
                     values);
               }

               writableDatabase.setTransactionSuccessful();
            }
            finally
            {
               writableDatabase.endTransaction();
            }
            return null;
         }
      });
   }

   /**
    * Always writes deleted = 0, so updateEntry, which uses these values, also brings back a
    * soft-deleted row. Null dates become null columns.
    */
   public static ContentValues createValuesForSitting(Sitting sitting)
   {
      ContentValues values = new ContentValues();
      values.put("start_time", convertDateToString(sitting.getStartDate()));
      values.put("end_time", convertDateToString(sitting.getEndDate()));
      values.put("configured_length", sitting.getConfiguredLength());
      values.put("actual_length", sitting.getActualLength());
      values.put("deleted", 0);
      return values;
   }

   public final boolean removeEntry(final long rowIndex)
   {
      Log.verbose("Doing soft delete of row: " + rowIndex);

      return daoSupport.withWriteAccess(new DaoSupport.DbWriteTask<Boolean>()
      {
         public Boolean doWrite(final SQLiteDatabase writableDatabase)
         {
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            // True only when exactly one row was flagged; an unknown id updates 0 rows and gives
            // false. The flag is set even if the row was already deleted.
            return writableDatabase.update("sittings", values,
                  "_id=" + rowIndex, null) == 1;
         }
      });
   }

   public final boolean removeAllEntries()
   {
      Log.verbose("Doing soft delete of all rows");

      return daoSupport.withWriteAccess(new DaoSupport.DbWriteTask<Boolean>()
      {
         public Boolean doWrite(final SQLiteDatabase writableDatabase)
         {
            ContentValues values = new ContentValues();
            values.put("deleted", 1);
            // Touches only rows that are still active, so it returns false when the table is empty
            // or every row was already deleted.
            return writableDatabase.update("sittings", values,
                  "deleted" + "=0", null) > 0;
         }
      });
   }

   public final Sitting[] getAllEntriesAsSittings()
   {
      return daoSupport.withReadAccess(new DaoSupport.DbReadTask<Sitting[]>()
      {
         public Sitting[] doRead(final SQLiteDatabase readableDatabase)
         {
            Cursor cursor = readableDatabase.query("sittings", // The table to query
                  new String[]{"_id",
                        "start_time", "end_time",
                        "configured_length",
                        "actual_length"},
                  // The array of columns to return (pass null to get all)
                  "deleted" + " = 0", // The columns for the WHERE clause
                  null, // The values for the WHERE clause
                  null, // don't group the rows
                  null, // don't filter by row groups
                  "start_time" + " desc" // The sort order
            );

            List<Sitting> sittingsList = new ArrayList<Sitting>(cursor.getCount());

            while (cursor.moveToNext())
            {
               // Columns are read by position in the projection order: _id, start_time, end_time,
               // configured_length, actual_length. A start or end time that fails to parse becomes
               // null instead of failing the whole load.
               Sitting sitting = new Sitting();
               sitting.setId(cursor.getLong(0));
               sitting.setStartDate(convertStringToDate(cursor.getString(1), StaticUtils.TIME_FORMAT));
               sitting.setEndDate(convertStringToDate(cursor.getString(2), StaticUtils.TIME_FORMAT));
               sitting.setConfiguredLength(cursor.getLong(3));
               sitting.setActualLength(cursor.getLong(4));
               sittingsList.add(sitting);
            }
            cursor.close();

            return sittingsList.toArray(new Sitting[0]);
         }
      });
   }

   public final boolean updateEntry(final long rowIndex, final Sitting sitting)
   {
      return daoSupport.withWriteAccess(new DaoSupport.DbWriteTask<Boolean>()
      {
         public Boolean doWrite(final SQLiteDatabase writableDatabase)
         {
            ContentValues values = createValuesForSitting(sitting);
            Log.verbose("Updating row " + rowIndex + " to new values: " + values);
            // True if at least one row matched the id; every column from createValuesForSitting is
            // rewritten, including deleted.
            return writableDatabase.update("sittings", values,
                  "_id=" + rowIndex, null) > 0;
         }
      });
   }

   public final SequenceData[] getSequenceData(final String dayStartTime)
   {
      Log.verbose("Day start time = " + dayStartTime);
      // The offset is computed from dayStartTime before the query runs and is written directly
      // into the SQL text.
      final int offsetInMinutes = StaticUtils.calculateStatsOffsetInMinutes(dayStartTime);
      Log.verbose("Offset in minutes = " + offsetInMinutes);

      return daoSupport.withReadAccess(new DaoSupport.DbReadTask<SequenceData[]>()
      {
         public SequenceData[] doRead(final SQLiteDatabase readableDatabase)
         {
            // Sum the actual sitting lengths per day, where each day is shifted
            // by the configured day start offset

            String dayExpression = "date(start_time, \"" + offsetInMinutes + " minutes\")";
            Log.verbose(dayExpression);

            // SQLite's date() applies the minutes modifier to start_time and keeps only the day
            // part. Example: with an offset of -240, a sitting started at 02:00 falls into the
            // previous day's group. Only active rows with actual_length above 0 are summed, and
            // the latest day comes first.
            StringBuilder sb = new StringBuilder();
            sb.append("select ").append(dayExpression);
            sb.append(", sum(").append("actual_length").append(") ");
            sb.append("from ").append("sittings")
                  .append(" ");
            sb.append("where ").append("deleted")
                  .append(" = 0 and ");
            sb.append("actual_length").append(" > 0 ");
            sb.append("group by ").append(dayExpression);
            sb.append(" order by ").append(dayExpression).append(" desc");

            Cursor cursor = readableDatabase.rawQuery(sb.toString(), null);

            // The array is sized from the row count and each slot advances the cursor once, so the
            // slots follow the query's day order.
            SequenceData[] sequenceDataArray = new SequenceData[cursor.getCount()];

            for (int i = 0; i < sequenceDataArray.length; i++)
            {
               cursor.moveToNext();
               // The daily sum is read as an int, and the day text is parsed with DAY_FORMAT; a
               // day that fails to parse leaves a null date in that entry.
               int meditationLength = cursor.getInt(1);
               DateTime dateTime = convertStringToDate(cursor.getString(0), StaticUtils.DAY_FORMAT);
               sequenceDataArray[i] = new SequenceData(meditationLength, dateTime);
            }

            cursor.close();
            return sequenceDataArray;
         }
      });
   }

   public final long getTotalMeditationTime()
   {
      return daoSupport.withReadAccess(new DaoSupport.DbReadTask<Long>()
      {
         public Long doRead(final SQLiteDatabase readableDatabase)
         {
            StringBuilder sb = new StringBuilder();
            // Uses the same filter as getSequenceData without the grouping, adding all active
            // sittings with actual_length above 0 into one value.
            sb.append("select sum(").append("actual_length").append(") ");
            sb.append("from ").append("sittings")
                  .append(" ");
            sb.append("where ").append("deleted")
                  .append(" = 0 and ");
            sb.append("actual_length").append(" > 0 ");

            Cursor cursor = readableDatabase.rawQuery(sb.toString(), null);
            long total = 0;

            if (cursor.moveToFirst()) // should always be true, but put the check in anyway
            {
               total = cursor.getLong(0);
            }

            cursor.close();
            return total;
         }
      });
   }

   private static String convertDateToString(final DateTime date)
   {
      // A null date is stored as a null column instead of being formatted.
      return date == null ? null : StaticUtils.TIME_FORMAT.print(date);
   }

   /**
    * Returns null both for a null column and for text the formatter rejects; a parse failure is
    * logged rather than thrown, so one bad row does not abort a whole read.
    */
   private static DateTime convertStringToDate(final String strDate, DateTimeFormatter formatter)
   {
      DateTime date = null;

      if (strDate != null)
      {
         try
         {
            date = formatter.parseDateTime(strDate);
         }
         catch (IllegalArgumentException e)
         {
            Log.e("Failed to parse date: " + strDate, e);
         }
      }

      return date;
   }
}
