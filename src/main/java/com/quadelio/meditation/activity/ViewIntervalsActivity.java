/*
 * Lists a profile's bells as rows and lets the user add, edit and delete them, then hands the
 * edited profile back to the caller. The profile arrives as a serializable "profile" extra. Every
 * change is made to the shared profile field, and then createDataFromProfile rebuilds the whole
 * list from it. Row 0 is the preparation interval, the last row is the sitting interval, and each
 * row between maps to an interval bell at position minus one.
 */
package com.quadelio.meditation.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.quadelio.meditation.LocalBroadcastUtils;
import com.quadelio.meditation.R;
import com.quadelio.meditation.controls.IntervalPickerControl;
import com.quadelio.meditation.controls.TimePickerControl;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.Profile;
import com.quadelio.meditation.model.TimeUnit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewIntervalsActivity extends SherlockListActivity {
  /**
   * Working profile that every dialog and the action mode change; returnResult sends it back.
   */
  Profile profile;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.interval_list);

    Intent intent = getIntent();
    // Assumes the starting intent carries extras with a "profile" entry.
    profile = (Profile) intent.getExtras().getSerializable("profile");

    createDataFromProfile(profile);

    getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public final boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The action mode keeps the pressed row so its delete action knows which part of the
        // profile to change.
        startActionMode(new AnActionModeOfEpicProportions(position));
        return true; // return true to avoid running onItemClick afterwards
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Sends true on start and false on stop, so the two broadcasts stay paired across the
    // activity's visible lifetime.
    LocalBroadcastUtils.sendVisibilityBroadcast(true, this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    LocalBroadcastUtils.sendVisibilityBroadcast(false, this);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getSupportMenuInflater();
    inflater.inflate(R.menu.view_intervals_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.addIntervalItem:
        // A new bell starts at zero seconds with the longer bell sound. The dialog opens in middle
        // mode so its time, unit and type can be set, and the bell is appended to the profile only
        // after Ok.
        launchIntervalDialog(false, true, new Interval(0L, TimeUnit.SECONDS, R.raw.longer_bell_ogg),
            new IntervalCallback() {
              @Override
              public final void intervalUpdated(Interval interval) {
                profile.addIntervalBell(interval);
              }
            });
        return true;
      case android.R.id.home:
        // Up returns the edited profile the same way Back does.
        returnResult();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  private void launchIntervalDialog(final boolean edit, boolean isMiddle, final Interval interval,
                                    final IntervalCallback callback) {
    // When isMiddle is false the picker hides its time fields, so only the bell count can change.
    final TimePickerControl control = new IntervalPickerControl(this, isMiddle);
    control.setInterval(interval);

    AlertDialog.Builder ad = new AlertDialog.Builder(ViewIntervalsActivity.this);
    if (edit) {
      ad.setTitle("Edit Bell");
    } else {
      ad.setTitle("Add Bell");
    }
    ad.setView(control);
    ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        // The profile is changed first and the list is rebuilt afterwards, so the row text shows
        // the new value.
        callback.intervalUpdated(control.getInterval());
        createDataFromProfile(profile);
      }
    });
    ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
      }
    });

    ad.show();
  }

  /**
   * Builds a fresh adapter on every call. Rows are added before setListAdapter. With two interval
   * bells the list has four rows: begin, two bells, finish.
   */
  private void createDataFromProfile(Profile profile) {
    String[] from = new String[] { "time" };
    int[] to = new int[] { R.id.timeView };
    List<Map<String, String>> data = new ArrayList<Map<String, String>>();
    SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.interval_list_item, from, to);
    // Example: a preparation interval with one ring reads "Ring 1 bell to begin".
    data.add(buildDataMap(buildPrefix(profile.getPreparationTime()) + "to begin"));
    Interval[] intervals = profile.getIntervalBellTimes();
    for (int i = 0; i < intervals.length; i++) {
      Interval interval = intervals[i];
      data.add(buildDataMap(buildPrefix(interval) + interval.toLongString()));
    }
    data.add(buildDataMap(buildPrefix(profile.getSittingTime()) + "to finish"));
    setListAdapter(adapter);
  }

  private static Map<String, String> buildDataMap(String time) {
    Map<String, String> dataMap = new HashMap<>();
    dataMap.put("time", time);
    return dataMap;
  }

  /**
   * Only a count of exactly 1 takes the singular, so 0 and 3 both read "bells".
   */
  private static String buildPrefix(Interval interval) {
    StringBuilder builder = new StringBuilder("Ring ").append(interval.getNumTimes()).append(" ");
    builder.append(interval.getNumTimes() == 1 ? "bell" : "bells").append(" ");
    return builder.toString();
  }

  @Override
  public void onBackPressed() {
    super.onDestroy();
    returnResult();
  }

  private void returnResult() {
    Intent resultIntent = new Intent();
    resultIntent.putExtra("profile", profile);
    // Sets RESULT_OK whether or not anything changed.
    setResult(RESULT_OK, resultIntent);
    finish();
  }

  @Override
  protected void onListItemClick(ListView listView, View view, int position, long id) {
    Interval interval;
    final int index;
    boolean middleInterval = false;

    // Negative sentinels mark the end rows: -1 is preparation and -2 is sitting. Any other index
    // points into the interval bell array; with three bells, row 4 is last and row 2 maps to index
    // 1.
    if (position == 0) {
      index = -1;
      interval = profile.getPreparationTime();
    } else if (position == getListAdapter().getCount() - 1) {
      index = -2;
      interval = profile.getSittingTime();
    } else {
      index = position - 1;
      interval = profile.getIntervalAt(index);
      middleInterval = true;
    }

    launchIntervalDialog(true, middleInterval, interval, new IntervalCallback() {
      @Override
      public final void intervalUpdated(Interval interval) {
        // For the end rows only the bell count is copied back, since their picker hides time and
        // type. Middle bells are replaced through updateIntervalAt.
        if (index == -1) {
          profile.getPreparationTime().setNumTimes(interval.getNumTimes());
        } else if (index == -2) {
          profile.getSittingTime().setNumTimes(interval.getNumTimes());
        } else {
          profile.updateIntervalAt(index, interval);
        }
      }
    });
  }

  /**
   * Lets the add and edit paths share one dialog while each decides where the picked interval
   * goes.
   */
  interface IntervalCallback {
    void intervalUpdated(Interval interval);
  }

  final class AnActionModeOfEpicProportions implements ActionMode.Callback {
    private int position;

    private AnActionModeOfEpicProportions(int position) {
      this.position = position;
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
      menu.add(Menu.NONE, 1, Menu.NONE, R.string.deleteIntervalBell);
      return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
      return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
      switch (menuItem.getItemId()) {
        case 1:
          // End rows stay in the list: deleting one sets its ring count to zero, so it then reads
          // "Ring 0 bells". A middle row is removed from the bell array at position minus one.
          if (position == 0) {
            profile.getPreparationTime().setNumTimes(0);
          } else if (position == getListAdapter().getCount() - 1) {
            profile.getSittingTime().setNumTimes(0);
          } else {
            profile.deleteIntervalAt(position - 1);
          }
          // Rebuilding keeps row positions in step with the changed bell array.
          createDataFromProfile(profile);
          break;
      }
      mode.finish(); // Action picked, so close the CAB
      return true;
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {}
  }
}
