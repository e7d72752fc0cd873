/*
 * Shows the stored profiles in an action bar drop-down list and backs them up or restores them
 * through an ImportExportService. initActionBar reads every profile from the DAO and finds the one
 * whose name matches the current profile. It then installs a DynamicAdapter whose navigation
 * listener passes each picked profile to the caller, and preselects the match. Backup exports all
 * profiles. Restore passes this object to the service as its processor, so processImported
 * receives the restored profiles and saves each non-null one after setting its id to -1.
 */
package com.quadelio.meditation;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.service.ImportExportService;

import java.util.Collection;
import java.util.List;

public final class ProfileLoader implements ImportExportService.ImportProcessor<Profile> {

    private ProfilesDao profilesDao;
    private ImportExportService<Profile> importExportService;

    public interface ProfileLoadedListener {

        void onProfileLoaded(Profile profile);

    }

    public ProfileLoader(final ProfilesDao profilesDao) {
        this.profilesDao = profilesDao;
        importExportService = new ImportExportService<Profile>("meditation-profiles.txt", "profiles",
                new Profile());
    }

    public final DynamicAdapter initActionBar(final ProfileLoadedListener callback, Context context,
            final ActionBar actionBar, Profile currentProfile) {

        List<Profile> profiles = profilesDao.getAllProfiles();

        // Stays -1 when no stored name matches the current profile, and is then passed to
        // setSelectedNavigationItem as it is.
        int selectedIndex = -1;

        String[] profileNames = new String[profiles.size()];

        for (int i = 0; i < profileNames.length; i++) {

            profileNames[i] = profiles.get(i).getName();

            // If several profiles share the name, the last matching index is the one kept.
            if (profileNames[i].equals(currentProfile.getName())) {
                selectedIndex = i;
            }
        }

        final DynamicAdapter dynamicAdapter = new DynamicAdapter(profiles, context);

        actionBar.setListNavigationCallbacks(dynamicAdapter, new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int itemPosition, long itemId) {
                // The adapter is built from the same list, so itemPosition indexes the same
                // profile order as the names above.
                callback.onProfileLoaded(dynamicAdapter.getProfile(itemPosition));
                return true;
            }
        });

        actionBar.setSelectedNavigationItem(selectedIndex);

        return dynamicAdapter;

    }

    public final void backupProfiles(final Activity parentActivity) {
        Log.verbose("Backing up profiles...");

        importExportService.doExport(parentActivity, this.profilesDao.getAllProfiles().toArray(new Profile[0]));
    }

    public final void restoreProfiles(final Activity parentActivity) {
        Log.verbose("Restoring profiles...");

        importExportService.doImport(parentActivity, this);
    }

    @Override
    public final void processImported(Collection<Profile> profiles) {

        for (Profile profile : profiles) {

            if (profile != null) {
                // The id is reset before every save, whatever id the imported profile carried.
                profile.setId(-1L);

                profilesDao.saveProfile(profile);
            }

        }

    }

}
