/*
 * Adds an open-ended checkbox to the time picker; while it is checked, setSelectable disables the
 * time inputs. Loading an interval checks the box for the OPEN_ENDED type. Reading back sets the
 * type to OPEN_ENDED or AT, but only when time editing is allowed.
 */
package com.quadelio.meditation.controls;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.quadelio.meditation.R;
import com.quadelio.meditation.model.Interval;

/**
 * Time picker with a checkbox that marks the interval as open ended,
 * disabling the time inputs while checked.
 */
public final class OpenEndedIntervalPickerControl extends TimePickerControl {
  private CheckBox openEndedCheckbox;

  public OpenEndedIntervalPickerControl(Context context) {
    super(context);
  }

  @Override
  protected final int getLayout() {
    return R.layout.unlimited_picker;
  }

  @Override
  protected final void finishInflating() {
    openEndedCheckbox = (CheckBox) findViewById(R.id.openEnded);

    openEndedCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // setChecked in setValuesFromInterval also fires this listener when the state changes. So
        // loading an open-ended interval disables the inputs as well.
        setSelectable(!isChecked);
      }
    });
  }

  @Override
  protected final void setValuesFromInterval(Interval interval) {
    openEndedCheckbox.setChecked(interval.getType() == Interval.Type.OPEN_ENDED);
  }

  @Override
  protected final void finishSettingInterval(Interval interval) {
    if (isEditTimeAllowed()) {
      interval.setType(openEndedCheckbox.isChecked() ? Interval.Type.OPEN_ENDED : Interval.Type.AT);
    }
  }
}
