/*
 * Edits a profile's name, preparation time, sitting time and interval bells, shown as four list
 * rows. It also lets the user switch, create or delete profiles through the action bar's list
 * navigation. The profile arrives under the "profile" extra, and every redraw in
 * createDataFromProfile writes profileToEdit to ProfilesDao, so edits are persisted as they
 * happen. Profiles delivered through ProfileLoader, which this activity listens to, arrive in
 * onProfileLoaded; that method saves the current profile before replacing it. On back or up, the
 * edited profile is returned to the caller under "profile" with RESULT_OK.
 */
package com.quadelio.meditation.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quadelio.meditation.DynamicAdapter;
import com.quadelio.meditation.LocalBroadcastUtils;
import com.quadelio.meditation.Log;
import com.quadelio.meditation.ProfileLoader;
import com.quadelio.meditation.R;
import com.quadelio.meditation.StaticUtils;
import com.quadelio.meditation.controls.IntervalPickerDialog;
import com.quadelio.meditation.controls.OpenEndedIntervalPickerControl;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.ProfilesDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewEditProfileActivity extends SherlockListActivity implements ProfileLoader.ProfileLoadedListener {
    
    DynamicAdapter actionBarAdapter;
    
    private IntervalPickerDialog preparationTimePicker;
    private IntervalPickerDialog sittingTimePicker;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // List navigation mode lets the action bar show the profile chooser that ProfileLoader
        // sets up below.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        
        preparationTimePicker = new IntervalPickerDialog("Preparation Time");
        // Only the sitting time picker uses the open-ended control.
        sittingTimePicker = new IntervalPickerDialog("Sitting Time", new OpenEndedIntervalPickerControl(this));
        
        profilesDao = DatabaseAdapter.getInstance(this).getProfilesDao();
        profileLoader = new ProfileLoader(profilesDao);
        
        // The caller must supply a Profile under the "profile" extra; the createDataFromProfile
        // call below reads it.
        profileToEdit = (Profile) getIntent().getExtras().getSerializable("profile"); 
        
        Log.v("onCreate() called in NewEditProfileActivity");
        
        setContentView(R.layout.newprofile);
        
        createDataFromProfile();

        ActionBar actionBar = getSupportActionBar();
        
        // This activity is passed as the listener, so a loaded profile reaches onProfileLoaded;
        // the returned adapter is kept for add, rename and delete.
        actionBarAdapter = profileLoader.initActionBar(this, this, actionBar, profileToEdit);
        
        registerForContextMenu(getListView());
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        LocalBroadcastUtils.sendVisibilityBroadcast(true, this);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        LocalBroadcastUtils.sendVisibilityBroadcast(false, this);
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // Rows are matched by position against the tags (0 name, 1 preparation, 2 sitting, 3
        // bells), which is the order createDataFromProfile adds them.
        if(position == NameTag) {
            renameProfile(false);
        } else if(position == PreparationTimeTag) {
            // Each picker is seeded with the current value; its listener stores the choice and
            // redraws, which also saves the profile.
            preparationTimePicker.pickTime(this, profileToEdit.getPreparationTime(), new IntervalPickerDialog.Listener() {
                
                @Override
                public void onTimeChosen(Interval time) {
                    profileToEdit.setPreparationTime(time);
                    
                    createDataFromProfile();
                }
            });
        } else if(position == SittingTimeTag) {
            sittingTimePicker.pickTime(this, profileToEdit.getSittingTime(), new IntervalPickerDialog.Listener() {
                
                @Override
                public void onTimeChosen(Interval time) {
                    profileToEdit.setSittingTime(time);
                    
                    createDataFromProfile();
                }
            });
        } else if(position == IntervalBellTag) {            
            // Bells are edited in ViewIntervalsActivity, which receives the profile and, on
            // RESULT_OK, sends back an updated copy that onActivityResult handles.
            Intent intervalsIntent = new Intent(this, ViewIntervalsActivity.class);
            
            intervalsIntent.putExtra("profile", profileToEdit);
            
            startActivityForResult(intervalsIntent, ADD_MANUAL_INTERVAL);
        }
    }
    
    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives the edited profile.
        saveChanges();
        
        super.onBackPressed();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if((requestCode == ADD_MANUAL_INTERVAL) && (resultCode == Activity.RESULT_OK)) {
            Log.v("Received updated profile for activity");
            
            // The returned profile replaces the one being edited and is then redrawn and saved.
            profileToEdit = (Profile) data.getExtras().get("profile");
            
            createDataFromProfile();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.edit_profile_menu, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        
        switch(item.getItemId()) {
            case android.R.id.home: {
                // Up sets the same result as back before closing.
                saveChanges();
                
                finish();
            
                break;
            }
            
            case R.id.createNewProfileMenuItem: {
                // The current profile is saved before the new one is named.
                saveCurrentProfile();
                
                renameProfile(true);
                
                break;
            }
            
            case R.id.deleteProfileMenuItem: {
                // A delete is offered only while more than one profile is stored.
                List<Profile> profiles = profilesDao.getAllProfiles();
                if(profiles.size() > 1) {
                    StaticUtils.displayConfirmationDialog("Are you sure you want to delete this profile?", this, new StaticUtils.ConfirmationCallback() {
                        
                        @Override
                        public void onConfirm() {
                            profilesDao.delete(profileToEdit);
                            
                            
                            // deleteProfile returns an int n, and adapter item n-1 is then loaded
                            // and selected. For example, n = 3 selects item 2, and n = 0 is raised
                            // to 1 so that item 0 is used rather than -1.
                            int deleted = actionBarAdapter.deleteProfile(profileToEdit);

                            if(deleted == 0) deleted++; // start from zero if deleted profile is the first one
                            
                            Profile profile = actionBarAdapter.getProfile(deleted-1);
                            
                            // onProfileLoaded switches the editor to the chosen profile, and the
                            // navigation selection is then moved to the same index.
                            onProfileLoaded(profile);
                            
                            getSupportActionBar().setSelectedNavigationItem(deleted-1);
                        }
                    });
                } else {
                    StaticUtils.displayWarningMessage(this, "Unable to delete - you must have at least one profile");
                }
                
                break;
            }
            
            default: {
                // Unknown items report unhandled without reaching the superclass.
                isHandled = false;
            }
        }
        
        return isHandled;
    }
    
    /**
     * isNew chooses between naming a new profile and renaming the current one; both share one
     * dialog whose EditText is preset to "New Profile" or to the current name.
     */
    private void renameProfile(final boolean isNew) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        
        final EditText input = new EditText(this);
        
        if(isNew) {
            ad.setTitle("Name of New Profile");
            input.setText("New Profile");
        } else {
            ad.setTitle("Rename Profile To");
            input.setText(profileToEdit.getName());
        }
        
        ad.setView(input);
        ad.setPositiveButton("Ok", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The text is taken as entered.
                String newName = input.getText().toString();
                
                if(isNew) {
                    // A new profile gets a 30-minute sitting time, is appended to the action bar
                    // list, and is selected as its last item.
                    profileToEdit = new Profile(newName, new Interval(30, TimeUnit.MINUTES, 0));
                    
                    actionBarAdapter.addProfile(profileToEdit);
                
                    getSupportActionBar().setSelectedNavigationItem(actionBarAdapter.getCount()-1);
                } else {
                    // Renaming goes through the action bar adapter with the current profile.
                    actionBarAdapter.renameProfile(profileToEdit, newName);
                }
                
                // Redrawing also saves the new or renamed profile.
                createDataFromProfile();
            }
        });
        
        ad.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        // Cancel closes the dialog with no change.
        ad.create().show();
    }
    
    final void createDataFromProfile() {
        String[] from = { "key", "value" };
        
        List<Map<String, String>> profileData = new ArrayList<Map<String, String>>();
        
        SimpleAdapter adapter = new SimpleAdapter(this, profileData, R.layout.profile_list_item, from, new int[] { R.id.profileItemKey, R.id.profileItemValue });
        
        profileData.add(createData("Name", profileToEdit.getName()));
        profileData.add(createData("Preparation Time", profileToEdit.getPreparationTime().toPlainString()));
        profileData.add(createData("Sitting Time", profileToEdit.getSittingTime().toPlainString()));
        
        StringBuilder intervalBellString = new StringBuilder();
        
        // Each bell's short form is followed by ", ", and the last two characters are cut off
        // afterwards; bells A and B give "A, B", and no bells give an empty string.
        for(Interval interval : profileToEdit.getIntervalBellTimes()) {
            intervalBellString.append(interval.toShortString()).append(", ");
        }
        
        if(intervalBellString.length() > 0) {
            intervalBellString.delete(intervalBellString.length()-2, intervalBellString.length());
        }
        
        profileData.add(createData("Bells", intervalBellString.toString()));
        
        setListAdapter(adapter);
        
        // Every redraw persists the profile, so each edit path that calls this method is saved
        // immediately.
        saveCurrentProfile();
    }
    
    /**
     * Request code for ViewIntervalsActivity.
     */
    static final int ADD_MANUAL_INTERVAL = 0;
    
    /**
     * Stores the current profile as the activity result but does not finish the activity.
     */
    private void saveChanges() {
        Intent resultIntent = new Intent();
        
        resultIntent.putExtra("profile", profileToEdit);
        
        setResult(Activity.RESULT_OK, resultIntent);
    }
    
    private Map<String, String> createData(String name, String value) {
        return new HashMap<String, String>(2) {{
            put("key", name);
            put("value", value);
        }};
    }
    
    private ProfileLoader profileLoader;
    ProfilesDao profilesDao;
    
    Profile profileToEdit;
    
    /**
     * Row positions for onListItemClick, matching the row order in createDataFromProfile.
     */
    private static int NameTag = 0;
    private static int PreparationTimeTag = 1;
    private static int SittingTimeTag = 2;
    private static int IntervalBellTag = 3;

    @Override
    public final void onProfileLoaded(Profile loadedProfile) {
        // The profile being left is saved before it is replaced.
        saveCurrentProfile();
        
        profileToEdit = loadedProfile;
        
        createDataFromProfile();
    }
    
    private void saveCurrentProfile() {
        profilesDao.saveProfile(profileToEdit);
    }
}
