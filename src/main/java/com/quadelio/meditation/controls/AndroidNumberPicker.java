package com.quadelio.meditation.controls;

import android.content.Context;
import android.widget.NumberPicker;

/**
 * Number picker for daily targets in minutes and bell counts, ranging from 0 to a day's minutes.
 */
public final class AndroidNumberPicker extends NumberPicker {

  public AndroidNumberPicker(Context context) {
    super(context);
    setRange();
  }

  public final void setRange() {
    setMinValue(0);
    setMaxValue(24 * 60);
  }

  public final int getCurrent() {
    return getValue();
  }

  public final void setCurrent(int current) {
    setValue(current);
  }
}
