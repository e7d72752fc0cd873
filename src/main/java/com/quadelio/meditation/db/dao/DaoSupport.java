/*
 * Runs database tasks between an open and a close. It keeps a count of users for each connection,
 * so one task's close does not shut a connection that another task is still using. The count map
 * is static, so every DaoSupport, including those owned by different DAOs, shares it, and all
 * counting happens while holding the map's lock. A task must finish with the connection before it
 * returns, because the connection may be closed right after.
 */
package com.quadelio.meditation.db.dao;

import android.database.sqlite.SQLiteDatabase;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.db.DbHelper;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class DaoSupport
{
   /**
    * Identity keys match by object reference, not equals, so each connection object gets its own
    * counter.
    */
   private static Map<SQLiteDatabase, AtomicInteger> connectionReferences = Collections
         .synchronizedMap(new IdentityHashMap<SQLiteDatabase, AtomicInteger>());

   private DbHelper dbHelper;

   public DaoSupport(final DbHelper dbHelper)
   {
      this.dbHelper = dbHelper;
   }

   interface DbWriteTask<T>
   {
      T doWrite(SQLiteDatabase writableDatabase);
   }

   interface DbReadTask<T>
   {
      T doRead(SQLiteDatabase readableDatabase);
   }

   public final <T> T withWriteAccess(final DbWriteTask<T> writeTask)
   {
      SQLiteDatabase db = open(true);
      try
      {
         return writeTask.doWrite(db);
      }
      finally
      {
         // Runs even when the task throws, so a failing task still gives back its handle.
         close(db);
      }
   }

   public final <T> T withReadAccess(final DbReadTask<T> readTask)
   {
      SQLiteDatabase db = open(false);
      try
      {
         return readTask.doRead(db);
      }
      finally
      {
         close(db);
      }
   }

   private SQLiteDatabase open(final boolean writable)
   {
      SQLiteDatabase db;
      synchronized (connectionReferences)
      {
         // The connection is fetched inside the lock, so a close on another thread cannot shut it
         // between fetching and counting.
         db = writable ? dbHelper.getWritableDatabase() : dbHelper.getReadableDatabase();

         if (!connectionReferences.containsKey(db))
         {
            connectionReferences.put(db, new AtomicInteger(0));
         }

         int numHandles = connectionReferences.get(db).incrementAndGet();
         Log.v("DaoSupport - open: number of handles using db connection = " + numHandles);
      }
      return db;
   }

   private static void close(SQLiteDatabase db)
   {
      synchronized (connectionReferences)
      {
         int numHandles = connectionReferences.get(db).decrementAndGet();

         Log.v("DaoSupport - close: number of handles using db connection = " + numHandles);

         // Example: when two tasks overlap, the count goes 1, then 2, then 1 on the first close.
         // Only the second close reaches 0, which closes the connection and drops the entry, so a
         // later open starts again from 0.
         if (numHandles == 0)
         {
            Log.v("DaoSupport: Closing db connection");
            db.close();
            connectionReferences.remove(db);
         }
      }
   }
}
