/*
 * Shows every stored meditation sitting as a list row with its date, start time, end time and a
 * spelled-out length, and lets the user add, delete, export and import sittings.
 * populateSittingsList rebuilds the row data and the sittingsModel array together from the DAO, so
 * a list position indexes the matching Sitting. Each change made here goes through
 * updateCursorAndWidget, which broadcasts the change and then rebuilds the list: a manual add, a
 * single delete, delete all, and the exporter callback. New entries come from AddEntryActivity,
 * whose result extras "date" and "length" are turned into a Sitting here.
 */
package com.quadelio.meditation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quadelio.meditation.activity.AddEntryActivity;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Sitting;
import com.quadelio.meditation.service.SittingsExporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class ViewLogsActivity extends SherlockListActivity {
    
    /**
     * Holds the sittings in the order they were turned into list rows; the action mode uses a row
     * position as an index into this array, so it is replaced together with the adapter.
     */
    private Sitting[] sittingsModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Log.v("onCreate() called");
        
        // The DAO is fetched before populateSittingsList, which reads from it.
        sittingsDao = DatabaseAdapter.getInstance(this).getSittingsDao();
        
        setContentView(R.layout.sittings);
                
        populateSittingsList();
        
        // The Runnable given to the exporter refreshes the list and sends the change broadcast
        // whenever the exporter runs it.
        sittingsExporter = new SittingsExporter(this, new Runnable() {
            
            @Override
            public void run() {
                updateCursorAndWidget();
            }
        });
        
        // A long press captures the row position and opens an action mode for deleting that one
        // sitting; returning true consumes the press so no normal click follows.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startActionMode(new AnActionModeOfEpicProportions(position));
                return true;
            };
        });
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        
        // Announces through LocalBroadcastUtils that this screen is visible; onStop sends the
        // matching false.
        LocalBroadcastUtils.sendVisibilityBroadcast(true, getApplicationContext());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        LocalBroadcastUtils.sendVisibilityBroadcast(false, getApplicationContext());
    }

    private void populateSittingsList() {
        // Reloads all sittings, replacing the array the action mode indexes.
        sittingsModel = sittingsDao.getAllEntriesAsSittings();
        
        // These view ids pair by position with the four map keys passed to the SimpleAdapter
        // below.
        int[] to = { R.id.sittingDate, R.id.start_time_entry, R.id.end_time_entry, R.id.sittingCompleted };
        
        List<Map<String, String>> sittingData = new ArrayList<Map<String, String>>(sittingsModel.length);
        
        for(Sitting sittingEntry : sittingsModel) {
            Map<String, String> dataMap = new HashMap<String, String>();
            
            dataMap.put("sittingDate", StaticUtils.formatVerboseReadableDate(sittingEntry.getStartDate()));
            dataMap.put("startTime", StaticUtils.formatVerboseReadableTime(sittingEntry.getStartDate()));
            dataMap.put("endTime", StaticUtils.formatVerboseReadableTime(sittingEntry.getEndDate()));
            
            long actualLength = sittingEntry.getActualLength();
            
            // The actual length is in seconds and is split into whole minutes and a remainder. For
            // example, 125 gives 2 and 5, shown as "2 minutes 5 seconds"; 60 gives "1 minute"; and
            // 1 gives "1 second".
            long minutes = actualLength/60;
            long seconds = actualLength%60;
            
            StringBuilder builder = new StringBuilder();
            
            if(minutes > 0) {
                builder.append(minutes);
                
                if(minutes > 1) {
                    builder.append(" minutes");
                } else {
                    builder.append(" minute");
                }
            }
            
            if(seconds > 0) {
                // A space is inserted only when a minutes part comes before the seconds.
                if(minutes > 0) builder.append(" ");
                
                builder.append(seconds);
                
                if(seconds > 1) {
                    builder.append(" seconds");
                } else {
                    builder.append(" second");
                }
            }
            
            // A length of zero, or a negative one, leaves both parts empty and shows "n/a".
            if(builder.length() == 0) {
                builder.append("n/a");
            }
            
            dataMap.put("sittingCompleted", builder.toString());
            
            sittingData.add(dataMap);
        }
        
        // A new adapter is built on every call, so the list shows the data as just read from the
        // DAO.
        SimpleAdapter mAdapter = new SimpleAdapter(this, sittingData, R.layout.sittings_entries, 
                new String[] { "sittingDate", "startTime", "endTime", "sittingCompleted" }, to);
        
        setListAdapter(mAdapter);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.sittings_menu, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        
        switch(item.getItemId()) {
            case R.id.addSittingMenuItem: {
                Log.v("Ready to add an entry");
                
                Intent addEntryActivityIntent = new Intent(this, AddEntryActivity.class);
                
                // The request code lets onActivityResult recognise the reply from
                // AddEntryActivity.
                startActivityForResult(addEntryActivityIntent, AddEntryActivity.ADD_MANUAL_ENTRY);
                
                break;
            }
            
            case R.id.exportSittingsMenuItem: {
                sittingsExporter.doExport();
                
                break;
            }
            
            case R.id.importSittingsMenuItem:  {
                sittingsExporter.doImport();
                
                break;
            }
            
            case R.id.deleteAllEntriesMenuItem: {
                // Nothing is removed until the user taps Yes; No only dismisses the dialog.
                new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Confirm Delete")
                    .setMessage("Are you sure you want to delete all entries?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sittingsDao.removeAllEntries();
                            updateCursorAndWidget();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
                
                break;
            }
            
            case android.R.id.home: {
                finish();
                
                break;
            }
            
            default: {
                // Unhandled items are passed to the superclass, and its answer is returned.
                isHandled = super.onOptionsItemSelected(item);
            }
        }
        
        return isHandled;
    }

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Only replies to the add-entry request are handled. Extras are read only on RESULT_OK,
        // because the cancel path of AddEntryActivity sets no result intent.
        if(requestCode == AddEntryActivity.ADD_MANUAL_ENTRY) {
            Log.v("The add entry activity has returned: ");
            
            if(resultCode == Activity.RESULT_OK) {
                Bundle extras = data.getExtras();
                
                // The date arrives as epoch milliseconds boxed as a Long, and the length as a
                // serialized Interval.
                DateTime sittingDate = new DateTime((Long) extras.getSerializable("date"));
                
                Interval sittingInterval = (Interval) extras.getSerializable("length");
                
                Sitting sitting = new Sitting();
                
                // A manual entry counts as completed, so its actual and configured lengths are
                // both the chosen interval.
                sitting.setActualLength(sittingInterval.getLengthInSeconds());
                sitting.setConfiguredLength(sittingInterval.getLengthInSeconds());
                
                sitting.setStartDate(sittingDate);
                
                // The end time is the start plus the length, with the seconds cast to int; a
                // 30-minute sitting starting at 10:00 ends at 10:30.
                DateTime endDate = sittingDate.plusSeconds((int) sittingInterval.getLengthInSeconds());
                
                sitting.setEndDate(endDate);
                
                sittingsDao.insertEntry(sitting);
                
                updateCursorAndWidget();
            } else {
                Log.v("No entry added");
            }
        }
    }

    /**
     * One Intent instance is reused for every change broadcast.
     */
    private Intent sittingsChangedIntent = new Intent("com.quadelio.meditation.SITTINGS_CHANGED");
    
    /**
     * Broadcasts the SITTINGS_CHANGED action to other receivers, then rebuilds the list from the
     * DAO; it always returns true.
     */
    final boolean updateCursorAndWidget() {
        sendBroadcast(sittingsChangedIntent);
        
        populateSittingsList();
        
        return true;
    }
    
    SittingsDao sittingsDao;
    
    /**
     * Action mode callback bound to the row position captured when the row was long-pressed.
     */
    final class AnActionModeOfEpicProportions implements ActionMode.Callback {

        private int position;
        
        private AnActionModeOfEpicProportions(int position) {
            this.position = position;
        }
        
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {        
            // Item id 0 is the one onActionItemClicked treats as delete.
            menu.add(Menu.NONE, 0, Menu.NONE, R.string.deleteThisEntry);
            
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
           switch(item.getItemId()) {
                case 0: {
                    // The position maps to the Sitting that produced that row, because both come
                    // from the same populateSittingsList pass.
                    Sitting sitting = sittingsModel[position];
                    
                    sittingsDao.removeEntry(sitting.getId());
                    
                    updateCursorAndWidget();
                    
                    break;
                }
            }
            
            // The action mode is closed after any item, whether or not it was the delete item.
            mode.finish();
            
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    }
    
    private SittingsExporter sittingsExporter;
}
