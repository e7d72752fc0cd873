/*
 * Records each meditation as a sitting row in the database. A single instance listens for local
 * meditation-started and meditation-finished broadcasts. On start it inserts a sitting with the
 * configured length and an actual length of zero, and keeps that sitting and its profile. On
 * finish it fills in the end date and actual length, updates the row, broadcasts SITTINGS_CHANGED
 * and clears both fields. A finish with no preceding start is only logged.
 */
package com.quadelio.meditation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.Sitting;

import java.util.concurrent.TimeUnit;

/**
 * Records a sitting in the database when a meditation starts and updates it
 * when the meditation finishes.
 * 
 */
public final class SittingUpdater {

    private static final Singleton<SittingUpdater> SINGLETON = new Singleton<SittingUpdater>() {

        @Override
        protected SittingUpdater createInstance(final Context context) {

            SittingUpdater creator = new SittingUpdater(context);
            // Calling init here registers the two receivers once, when the singleton is first
            // built.
            creator.init();

            return creator;
        }

    };

    public static SittingUpdater getInstance(final Context context) {
        return SINGLETON.getInstance(context);
    }

    private volatile Sitting currentSitting;
    private volatile Profile currentProfile;

    private Context applicationContext;

    private MeditationController meditationController;
    private SittingsDao sittingsDao;

    private SittingUpdater(Context context) {

        this.applicationContext = context;

        sittingsDao = DatabaseAdapter.getInstance(applicationContext).getSittingsDao();
        meditationController = MeditationController.getInstance(this.applicationContext);

    }

    public SittingUpdater init() {

        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {

                Log.v("SITTING: meditation started - creating sitting");

                // The profile travels as a Serializable extra of the started intent.
                createSitting((Profile) intent.getExtras().getSerializable(
                        MeditationController.PROFILE_EXTRA), intent);

            }

        }, MeditationController.MEDITATION_STARTED_FILTER, applicationContext);

        LocalBroadcastUtils.registerLocalBroadcastReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {

                Log.v("SITTING: meditation finished - updating sitting");

                updateSitting(intent);

            }

        }, MeditationController.MEDITATION_FINISHED_FILTER, applicationContext);

        return this;

    }

    /**
     * Synchronized with updateSitting so that a start and a finish cannot interleave on the shared
     * fields.
     */
    private synchronized void createSitting(Profile profile, Intent stateHolder) {

        this.currentProfile = profile;

        long configuredLengthInSeconds = profile.getSittingTimeInSeconds();

        MeditationState.Snapshot currentState = meditationController.stateFromIntent(stateHolder);

        currentSitting = new Sitting();
        // The start time comes from the controller's state snapshot, not from the time the
        // broadcast arrives.
        currentSitting.setStartDate(StaticUtils.getDateTimeForCurrentTimezone(currentState.getStartTime()));
        currentSitting.setConfiguredLength(configuredLengthInSeconds);
        currentSitting.setActualLength(0L);
        // Keeps the id returned by the insert so that updateSitting can update the same row.
        currentSitting.setId(sittingsDao.insertEntry(currentSitting));

        Log.verbose("Sitting created with id = " + currentSitting.getId());

    }

    private synchronized void updateSitting(Intent stateHolder) {

        MeditationState.Snapshot currentState = meditationController.stateFromIntent(stateHolder);

        Log.v("SITTING: stateFromIntent: " + currentState);

        if (currentSitting != null) {

            currentSitting.setEndDate(StaticUtils.getDateTimeForCurrentTimezone(currentState.getStoppedTime()));

            // Preparation time is not counted. For example, 1260 s elapsed with 60 s of
            // preparation stores 1200 s.
            currentSitting.setActualLength(currentState.getElapsedTime(TimeUnit.SECONDS)
                    - this.currentProfile.getPreparationTimeInSeconds());

            if (!sittingsDao.updateEntry(currentSitting.getId(), currentSitting)) {
                Log.error("Failed to update end point for Sitting: " + currentSitting.getId());
            } else {
                Log.v("SITTING: successfully updated the sitting");
                // SittingsWidget redraws when it receives this action. It is sent only after a
                // successful update.
                applicationContext.sendBroadcast(new Intent("com.quadelio.meditation.SITTINGS_CHANGED"));
            }

            // Cleared so that a repeated finish logs an error instead of overwriting the finished
            // row.
            currentSitting = null;
            currentProfile = null;

        } else {
            Log.error("SITTING: current sitting is null - cannot update");
        }

    }

}
