/*
 * Gives the app one shared entry point to its SQLite database. The instance comes from a Singleton
 * holder that is given createInstance as its factory. The constructor creates a helper for the
 * meditationHelper.db file, and the DAOs handed out are built on that helper.
 */
package com.quadelio.meditation.db;

import android.content.Context;

import com.quadelio.meditation.Singleton;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.db.dao.SittingsDao;

public final class DatabaseAdapter
{
   private static final Singleton<DatabaseAdapter> SINGLETON = new Singleton<DatabaseAdapter>()
   {
      @Override
      protected DatabaseAdapter createInstance(final Context context)
      {
         return new DatabaseAdapter(context);
      }
   };

   /**
    * Both DAOs receive this same helper, so their DaoSupport objects get connections from one
    * source.
    */
   private DbHelper dbHelper;
   private SittingsDao sittingsDao;
   private ProfilesDao profilesDao;

   public static DatabaseAdapter getInstance(final Context context)
   {
      return SINGLETON.getInstance(context);
   }

   private DatabaseAdapter(final Context context)
   {
      dbHelper = new DbHelper(context, "meditationHelper.db");
   }

   public final SittingsDao getSittingsDao()
   {
      // The DAO is built on the first request and the same object is returned after that.
      if (sittingsDao == null)
      {
         sittingsDao = new SittingsDao(dbHelper);
      }

      return sittingsDao;
   }

   public final ProfilesDao getProfilesDao()
   {
      if (profilesDao == null)
      {
         profilesDao = new ProfilesDao(dbHelper);
      }

      return profilesDao;
   }
}
