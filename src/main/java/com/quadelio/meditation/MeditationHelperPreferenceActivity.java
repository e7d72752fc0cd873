/*
 * Shows the settings screen and, on first use, fills in default reminder and day-start times. It
 * disables the airplane-mode toggle when PrefsUtils does not allow it. While resumed, it listens
 * for preference changes: it applies the logging switch at once, replaces a blank daily target
 * with "0", and then rebuilds the screen. Clicks on backup, restore, bug-report and release-notes
 * entries are dispatched by key, and each backup or restore hands its work to a ConfirmableAction.
 * Starting and stopping the activity send visibility broadcasts through LocalBroadcastUtils.
 */
package com.quadelio.meditation;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.releasenotes.ReleaseNoteController;
import com.quadelio.meditation.service.ConfirmableAction;
import com.quadelio.meditation.service.SharedPreferenceExporter;
import com.quadelio.meditation.service.SittingsExporter;

public class MeditationHelperPreferenceActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

    private SittingsExporter sittingsExporter;
    private ProfileLoader profileLoader;
    private SharedPreferenceExporter preferencesExporter;
    private ReleaseNoteController releaseNoteController;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().hide();
        releaseNoteController = new ReleaseNoteController();
		final Resources r = getResources();

		// ensure default values set for relevant fields
		setDefaultPreferenceIfNotSet(
				r.getString(R.string.KEY_REMINDER_TIME),
				r.getString(R.string.DEFAULT_REMINDER_TIME));
		setDefaultPreferenceIfNotSet(
				r.getString(R.string.KEY_DAY_START_TIME),
				r.getString(R.string.DEFAULT_DAY_START_TIME));
		addPreferencesFromResource(R.xml.settings);

		final ProfilesDao dao = DatabaseAdapter.getInstance(this).getProfilesDao();
		profileLoader = new ProfileLoader(dao);
		sittingsExporter = new SittingsExporter(this);
        preferencesExporter = new SharedPreferenceExporter(this);
	}

	/**
	 * This runs on every inflation, including each reloadPreferences, so the airplane-mode entry
	 * is disabled again after every rebuild.
	 */
	@Override
	public void addPreferencesFromResource(final int preferencesResId) {
		super.addPreferencesFromResource(preferencesResId);
		final Resources r = getResources();
		final PreferenceScreen preferenceScreen = getPreferenceScreen();
        final PrefsUtils prefsUtils = PrefsUtils.getInstance(this);
		if (!prefsUtils.isToggleAirplaneModeAllowed()) {
            Preference toggleAirplaneMode = preferenceScreen.findPreference(r.getString(R.string.KEY_AUTO_AIRPLANE_MODE));
            toggleAirplaneMode.setEnabled(false);
            toggleAirplaneMode.setSelectable(false);
        }
	}

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen as visible between onStart and onStop.
        LocalBroadcastUtils.sendVisibilityBroadcast(true, this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastUtils.sendVisibilityBroadcast(false, this);
    }

    private void setDefaultPreferenceIfNotSet(final String preference,
			final String defaultValue) {
		// A null default separates a missing key from an empty string; only a missing key receives
		// the default, and an empty value is left as it is.
		final String currentValue = PreferenceManager
				.getDefaultSharedPreferences(this).getString(preference, null);
		if (currentValue == null) {
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
					.edit();
			editor.putString(preference, defaultValue);
			// commit writes synchronously, so the value is stored before
			// addPreferencesFromResource reads it.
			editor.commit();
		}
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
			final String key) {
		final Resources r = getResources();
		if (key.equals(r.getString(R.string.KEY_ENABLE_LOGGING))) {
			final boolean enableLogging = sharedPreferences.getBoolean(
					r.getString(R.string.KEY_ENABLE_LOGGING), false);
			Log.setLoggingEnabled(enableLogging);
		} else if (key.equals(r.getString(R.string.KEY_TARGET_DAILY_TIME))) {
			// A blank value such as "  " trims to length 0 and is replaced with "0". That commit
			// fires this listener again with the same key, but "0" is not blank, so the loop stops
			// there.
			if (sharedPreferences.getString(key, "0").trim().length() == 0) {
				Log.verbose("Invalid value for daily time - setting to zero");
				sharedPreferences.edit().putString(key, "0").commit();
			}
		}
		// Any change, whatever its key, rebuilds the whole screen so the displayed values match
		// the stored ones.
		reloadPreferences();
	}

	private void reloadPreferences() {
		// Clears the screen first, because adding the resource again appends its entries to those
		// already there.
		getPreferenceScreen().removeAll();
		addPreferencesFromResource(R.xml.settings);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The action-bar home button closes the settings screen.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
	public boolean onPreferenceTreeClick(final PreferenceScreen preferenceScreen,
			final Preference preference) {
		Resources resource = getResources();
        String backupProfilesKey = resource.getString(R.string.KEY_BACKUP_PROFILES);
        String restoreProfilesKey = resource.getString(R.string.KEY_RESTORE_PROFILES);
        String backupSittingsKey = resource.getString(R.string.KEY_BACKUP_SITTINGS);
        String restoreSittingsKey = resource.getString(R.string.KEY_RESTORE_SITTINGS);
        String backupPreferencesKey = resource.getString(R.string.KEY_BACKUP_PREFERENCES);
        String restorePreferencesKey = resource.getString(R.string.KEY_RESTORE_PREFERENCES);
        String reportBugKey = resource.getString(R.string.SEND_LOGS_KEY);
        String viewReleaseNotesKey = resource.getString(R.string.KEY_VIEW_RELEASE_NOTES);
        // Each backup or restore branch passes confirmAndRun a message, a title and a Runnable
        // that holds the actual work.
        final ConfirmableAction action = new ConfirmableAction(this);
		if (backupProfilesKey.equals(preference
				.getKey())) {
            action.confirmAndRun("Backup profiles? Any existing file will be overwritten.", "Backup Profiles", new Runnable() {
				@Override
				public final void run() {
                    profileLoader.backupProfiles(MeditationHelperPreferenceActivity.this);
				}
			});
		}
		else if (restoreProfilesKey.equals(preference
				.getKey())) {
            action.confirmAndRun("Restore profiles? Existing profiles will not be overwritten.", "Restore Profiles", new Runnable() {
				@Override
				public final void run() {
                    profileLoader.restoreProfiles(MeditationHelperPreferenceActivity.this);
				}
			});
		}
        else if (backupSittingsKey.equals(preference
                .getKey())) {
            action.confirmAndRun("Backup sittings? Any existing file will be overwritten.", "Backup Sittings", new Runnable() {
                @Override
                public final void run() {
                    sittingsExporter.doExport();
                }
            });
        }
        else if (restoreSittingsKey.equals(preference
                .getKey())) {
            action.confirmAndRun("Restore sittings? Existing sittings will not be touched.", "Restore Sittings", new Runnable() {
                @Override
                public final void run() {
                    sittingsExporter.doImport();
                }
            });
        }
        else if (backupPreferencesKey.equals(preference
                .getKey())) {
            action.confirmAndRun("Backup preferences? Any existing file will be overwritten.", "Backup Preferences", new Runnable() {
                @Override
                public final void run() {
                    preferencesExporter.doExport();
                }
            });
        }
        else if (restorePreferencesKey.equals(preference
                .getKey())) {
            action.confirmAndRun("Restore preferences? Existing preferences will be overwritten.", "Restore Preferences", new Runnable() {
                @Override
                public final void run() {
                    preferencesExporter.doImport();
                }
            });
        }
		else if (reportBugKey.equals(preference
				.getKey())) {
			Log.verbose("Launching intent to send logs...");
			// Builds a plain-text send intent addressed to the support address, with the app name
			// plus " Bug Report" as its subject.
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "support@meditation-helper.example" });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources()
					.getString(R.string.app_name) + " Bug Report");
			startActivity(intent);
		}
        else if (viewReleaseNotesKey.equals(preference.getKey())) {
            releaseNoteController.viewReleaseNotes(this, this, null);
        }
		// Reports every click as handled, including those on keys that none of the branches match.
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Whatever the request or result code, a returning activity triggers a rebuild of the
		// screen.
		super.onActivityResult(requestCode, resultCode, data);
		Log.v("onActivityResult");
		reloadPreferences();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The listener is registered only between onResume and onPause, so changes made while the
		// activity is paused are not handled here.
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

}
