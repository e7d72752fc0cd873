/*
 * Lets the user compose a manual sitting entry from a date, a start time and a length, shown as
 * three list rows. Tapping a row opens a date picker, a time picker or an interval picker. Each
 * picker callback updates sittingDate or sittingLength and calls createDataModel to redraw the
 * rows. Accept returns the start as epoch milliseconds under "date" and the Interval under
 * "length" with RESULT_OK; cancel and up return RESULT_CANCELED with no data.
 */
package com.quadelio.meditation.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TimePicker;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.quadelio.meditation.Log;
import com.quadelio.meditation.R;
import com.quadelio.meditation.StaticUtils;
import com.quadelio.meditation.controls.IntervalPickerDialog;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class AddEntryActivity extends SherlockListActivity {
    /**
     * Request code that callers pass to startActivityForResult to recognise this screen's reply.
     */
    public static final int ADD_MANUAL_ENTRY = 0;
    
    private DateTime sittingDate;
    
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    Interval sittingLength;
    
    private IntervalPickerDialog sittingIntervalPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        setContentView(R.layout.add_entry);
        
        // A new entry defaults to a 30-minute length starting now.
        sittingLength = new Interval(30, TimeUnit.MINUTES, 0);
        
        sittingIntervalPicker = new IntervalPickerDialog("Sitting Length");
        
        sittingDate = StaticUtils.getDateTimeNowForCurrentTimezone();
        
        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Android pickers count months from 0 and Joda-Time counts them from 1, so the
                // picked month is shifted up by one; picking March gives monthOfYear 2, which is
                // stored as 3.
                sittingDate = sittingDate.withYear(year)
                        .withMonthOfYear(monthOfYear+1)
                        .withDayOfMonth(dayOfMonth);
                
                createDataModel();
            }
        };
        
        Log.verbose("Month of year: "+sittingDate.getMonthOfYear());
        
        // The date picker is seeded once, from the start date at creation, with the month shifted
        // back down by one for the same reason.
        datePickerDialog = new DatePickerDialog(this, 
                dateSetListener,
                sittingDate.getYear(),
                sittingDate.getMonthOfYear()-1,
                sittingDate.getDayOfMonth());
        
        TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Choosing a time zeroes the seconds but leaves the milliseconds as they were;
                // until a time is chosen, sittingDate keeps the seconds of the moment the screen
                // opened.
                sittingDate = sittingDate.withHourOfDay(hourOfDay)
                        .withMinuteOfHour(minute)
                        .withSecondOfMinute(0);
                
                createDataModel();
            }
        };
        
        // The final true shows the time picker in 24-hour mode.
        timePickerDialog = new TimePickerDialog(this, 
                timeSetListener, 
                sittingDate.getHourOfDay(),
                sittingDate.getMinuteOfHour(),
                true);
        
        createDataModel();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.add_entry_menu, menu);
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        
        switch(item.getItemId()) {
            case R.id.cancelMenuItem: 
            case android.R.id.home: {
                // Cancel and up share this path and send no result intent.
                setResult(Activity.RESULT_CANCELED);
                
                finish();
            
                break;
            }
            
            case R.id.acceptMenuItem: {
                Intent resultIntent = new Intent();
                
                // The start is sent as a long so the receiver can rebuild the DateTime; the
                // Interval goes as a Serializable extra.
                resultIntent.putExtra("date", sittingDate.getMillis());
                resultIntent.putExtra("length", sittingLength);
                
                setResult(Activity.RESULT_OK, resultIntent);
                
                finish();
            
                break;
            }
            
            default: {
                isHandled = super.onOptionsItemSelected(item);
            }
        }
        
        return isHandled;
    }
    
    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        // SimpleAdapter reports each row's position as its id, so ids 0, 1 and 2 match the Date,
        // Time and Sitting Length rows in the order createDataModel adds them.
        if(id == DatePickerTag) {
            datePickerDialog.show();
        } else if(id == TimePickerTag) {
            timePickerDialog.show();
        } else if(id == SittingLengthPickerTag) {
            // The interval picker is seeded with the current length; its listener replaces the
            // length and redraws the rows.
            sittingIntervalPicker.pickTime(this, sittingLength, new IntervalPickerDialog.Listener() {
                
                @Override
                public void onTimeChosen(Interval time) {
                    sittingLength = time;
                    
                    createDataModel();
                }
            });
        }
    }

    /**
     * Builds a fresh adapter on each call. Rows are added after the adapter is created, which
     * still works because the adapter keeps the list it was given.
     */
    final void createDataModel() {
        String[] from = { "key", "value" };
        
        List<Map<String, String>> profileData = new ArrayList<Map<String, String>>();
        
        SimpleAdapter adapter = new SimpleAdapter(this, profileData, R.layout.profile_list_item, from, new int[] { R.id.profileItemKey, R.id.profileItemValue });
        
        profileData.add(createData("Date", StaticUtils.formatReadableDate(sittingDate)));
        profileData.add(createData("Time", StaticUtils.formatReadableTime(sittingDate)));
        profileData.add(createData("Sitting Length", sittingLength.toString()));
        
        setListAdapter(adapter);
    }
    
    private Map<String, String> createData(String name, String value) {
        // An anonymous HashMap subclass fills the key and value entries in its initializer, with a
        // capacity hint of 2.
        return new HashMap<String, String>(2) {{
            put("key", name);
            put("value", value);
        }};
    }
    
    /**
     * Row ids used by onListItemClick; they must follow the order in which createDataModel adds
     * the rows.
     */
    static final int DatePickerTag = 0;
    static final int TimePickerTag = 1;
    static final int SittingLengthPickerTag = 2;
    
}
