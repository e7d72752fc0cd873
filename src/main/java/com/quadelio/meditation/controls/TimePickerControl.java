/*
 * Edits an interval's length and unit with a text field, up/down buttons and minute/second radio
 * buttons, and offers hooks that subclasses use for extra widgets. The constructor inflates
 * getLayout() and then calls finishInflating, so subclass overrides run before the subclass
 * constructor body. Callers load a value with setInterval and read it back with getInterval.
 * getInterval updates the loaded interval, or creates one if none was loaded.
 */
package com.quadelio.meditation.controls;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.R;
import com.quadelio.meditation.model.Interval;
import com.quadelio.meditation.model.TimeUnit;

/**
 * Control for editing the length and unit of an interval.
 */
public class TimePickerControl extends LinearLayout {
  private EditText timeField;
  private Button upButton;
  private Button downButton;
  private RadioButton minButton;
  private RadioButton secButton;
  /**
   * Kept from setInterval so getInterval can update it instead of building a new one.
   */
  private Interval intervalToEdit;
  /**
   * Decides whether getInterval reads the time widgets.
   */
  private boolean editTimeAllowed = true;

  public TimePickerControl(Context context) {
    super(context);
    inflate(context);
  }

  public TimePickerControl(Context context, AttributeSet attrs) {
    super(context, attrs);
    inflate(context);
  }

  private void inflate(final Context context) {
    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(getLayout(), this, true);

    timeField = (EditText) findViewById(R.id.timeInput);
    timeField.setSingleLine();
    timeField.setOnFocusChangeListener(new OnFocusChangeListener() {
      @Override
      public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
          // Moves the cursor to the end when the field gains focus, so typing adds to the current
          // number.
          timeField.setSelection(timeField.getText().length());
        }
      }
    });
    timeField.setOnKeyListener(new OnKeyListener() {
      @Override
      public final boolean onKey(View v, int keyCode, KeyEvent event) {
        // Consumes Enter on key down, so the single-line field gets no newline or editor action
        // from it.
        return event.getAction() == KeyEvent.ACTION_DOWN &&
               keyCode == KeyEvent.KEYCODE_ENTER;
      }
    });
    upButton = (Button) findViewById(R.id.upButton);
    upButton.setOnClickListener(new OnClickListener() {
      @Override
      public final void onClick(View view) {
        // Empty or non-numeric text counts as 0, and anything below zero is clamped to 0: ""
        // becomes 1, and "-5" becomes 0.
        long time = parseTime(timeField.getText()) + 1;
        if (time < 0) {
          time = 0;
        }
        timeField.setTextKeepState(Long.toString(time));
      }
    });
    downButton = (Button) findViewById(R.id.downButton);
    downButton.setOnClickListener(new OnClickListener() {
      @Override
      public final void onClick(View view) {
        // Example: "0" gives -1, which is clamped back to 0.
        long time = parseTime(timeField.getText()) - 1;
        if (time < 0) {
          time = 0;
        }
        timeField.setTextKeepState(Long.toString(time));
      }
    });
    minButton = (RadioButton) findViewById(R.id.minsRadio);
    secButton = (RadioButton) findViewById(R.id.secsRadio);

    // Runs after the base widgets are found, so subclass hooks can use them.
    finishInflating();
  }

  protected int getLayout() {
    return R.layout.time_picker;
  }

  protected void finishInflating() {}

  protected void setValuesFromInterval(Interval interval) {}

  protected void finishSettingInterval(Interval interval) {}

  /**
   * Only hides widgets; passing true does not bring back widgets that an earlier false call hid.
   */
  protected void setEditTimeAllowed(boolean editTimeAllowed) {
    this.editTimeAllowed = editTimeAllowed;
    if (!editTimeAllowed) {
      minButton.setVisibility(View.GONE);
      secButton.setVisibility(View.GONE);
      upButton.setVisibility(View.GONE);
      downButton.setVisibility(View.GONE);
      timeField.setVisibility(View.GONE);
    }
  }

  public final void setInterval(Interval interval) {
    this.intervalToEdit = interval;

    if (interval.getUnit() == TimeUnit.MINUTES) {
      minButton.setChecked(true);
    } else {
      secButton.setChecked(true);
    }

    timeField.setTextKeepState(Long.toString(interval.getLength()));
    // The subclass hook runs after the base fields are filled.
    setValuesFromInterval(interval);
  }

  public final boolean isEditTimeAllowed() {
    return editTimeAllowed;
  }

  public final Interval getInterval() {
    if (editTimeAllowed) {
      long time = parseTime(timeField.getText());
      // A typed negative such as "-3" leaves the length and unit unchanged. A checked minutes
      // button means MINUTES, and anything else means SECONDS.
      if (time > -1) {
        TimeUnit unit;
        if (minButton.isChecked()) {
          unit = TimeUnit.MINUTES;
        } else {
          unit = TimeUnit.SECONDS;
        }
        Log.v("Setting time to " + time + " " + unit);
        if (intervalToEdit == null) {
          intervalToEdit = new Interval(time, unit, R.raw.longer_bell_ogg);
        } else {
          intervalToEdit.updateInterval(time, unit);
        }
      }
    }
    // Runs even when time editing is off, so subclass settings such as the bell count are still
    // applied.
    finishSettingInterval(intervalToEdit);
    return intervalToEdit;
  }

  protected final void setSelectable(boolean selectable) {
    downButton.setEnabled(selectable);
    upButton.setEnabled(selectable);
    timeField.setEnabled(selectable);
    // Clearing focusability together with enabled keeps the disabled field from taking focus.
    timeField.setFocusable(selectable);
    timeField.setFocusableInTouchMode(selectable);
    minButton.setEnabled(selectable);
    secButton.setEnabled(selectable);
  }

  private static long parseTime(Editable editable) {
    // Returns 0 for empty text and for text that Long.parseLong rejects, and logs the rejected
    // text. The emptiness check uses the untrimmed text, and the text is trimmed only before
    // parsing.
    long time = 0;
    String timeText = editable.toString();
    if (timeText.length() > 0) {
      try {
        time = Long.parseLong(timeText.trim());
      } catch (NumberFormatException e) {
        Log.e("Number format exception for: " + timeText, e);
      }
    }
    return time;
  }
}
