package com.quadelio.meditation.controls;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.quadelio.meditation.R;
import com.quadelio.meditation.model.Interval;

/**
 * Time picker that also lets the user choose the number of bells and
 * whether the bell rings after or every given time.
 */
public final class IntervalPickerControl extends TimePickerControl {
  private RadioButton everyButton;
  private RadioButton afterButton;
  private Spinner spinner;

  /**
   * When isMiddle is false, only the bell count can be edited: time, unit and the every/after choice
   * are hidden.
   */
  public IntervalPickerControl(Context context, boolean isMiddle) {
    super(context);
    setEditTimeAllowed(isMiddle);
  }

  @Override
  protected final int getLayout() {
    return R.layout.interval_picker;
  }

  @Override
  protected final void finishInflating() {
    everyButton = (RadioButton) findViewById(R.id.typeRadioEvery);
    afterButton = (RadioButton) findViewById(R.id.typeRadioAfter);

    spinner = (Spinner) findViewById(R.id.numBellPicker);
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
        getContext(), R.array.bell_num_array, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
  }

  @Override
  protected final void setEditTimeAllowed(boolean editTimeAllowed) {
    super.setEditTimeAllowed(editTimeAllowed);
    if (!editTimeAllowed) {
      everyButton.setVisibility(View.GONE);
      afterButton.setVisibility(View.GONE);
    }
  }

  @Override
  protected final void setValuesFromInterval(Interval interval) {
    if (interval.getType() == Interval.Type.AT) {
      afterButton.setChecked(true);
    } else {
      everyButton.setChecked(true);
    }
    // The spinner position is used directly as the bell count, so entry n of bell_num_array must
    // stand for n bells, with entry 0 for none.
    spinner.setSelection(interval.getNumTimes());
  }

  @Override
  protected final void finishSettingInterval(Interval interval) {
    // The type is kept when the time inputs are hidden, so first and last bells keep their own
    // type.
    if (isEditTimeAllowed()) {
      interval.setType(afterButton.isChecked() ? Interval.Type.AT : Interval.Type.EVERY);
    }
    interval.setNumTimes(spinner.getSelectedItemPosition());
  }
}
