/*
 * Shows a time picker in an alert dialog and reports the confirmed interval to a listener. The
 * dialog, its control and its Ok handler are created on the first pickTime call and then reused.
 * Later calls only reload the control with the new starting interval and show it again.
 */
package com.quadelio.meditation.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.quadelio.meditation.model.Interval;

public final class IntervalPickerDialog {
  private Dialog dialog;
  private String title;
  /**
   * When no control is given, a plain TimePickerControl is created on the first pickTime.
   */
  private TimePickerControl control;

  public IntervalPickerDialog(String title) {
    this(title, null);
  }

  public IntervalPickerDialog(String title, TimePickerControl control) {
    this.title = title;
    this.control = control;
  }

  public final void pickTime(Context context, Interval initialState, final Listener listener) {
    if (dialog == null) {
      if (control == null) {
        control = new TimePickerControl(context);
      }
      control.setInterval(initialState);
      AlertDialog.Builder ad = new AlertDialog.Builder(context);
      ad.setTitle(title);
      ad.setView(control);
      ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialoginterface, int i) {
          dialoginterface.cancel();
          // This handler captures the listener from the first call. That same listener gets the
          // result every time the dialog is shown again.
          listener.onTimeChosen(control.getInterval());
        }
      });
      ad.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialoginterface, int i) {
          dialoginterface.cancel();
        }
      });
      dialog = ad.show();
    } else {
      control.setInterval(initialState);
      dialog.show();
    }
  }

  public interface Listener {
    void onTimeChosen(Interval newState);
  }
}
