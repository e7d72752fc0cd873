/*
 * A button that opens a dialog around a caller-supplied view, titled with the layout's title text.
 * The dialog is built on the first click and reused after that. setView must therefore be called
 * before that click, because later setView calls do not change what is shown. Ok refreshes the
 * button label from the text delegate if one is set; Cancel only closes.
 */
package com.quadelio.meditation.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadelio.meditation.R;

public class ButtonDialog extends LinearLayout {
  private Button launcherButton;
  private TextView titleView;
  private View view;
  private ButtonTextDelegate listener;
  /**
   * Null until the first click. After that, each click shows this same dialog and content view
   * again.
   */
  private Dialog dialog;

  public ButtonDialog(final Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.button_dialog, this, true);

    titleView = (TextView) findViewById(R.id.titleView);
    launcherButton = (Button) findViewById(R.id.button);

    launcherButton.setOnClickListener(new OnClickListener() {
      @Override
      public final void onClick(View view) {
        if (dialog == null) {
          AlertDialog.Builder ad = new AlertDialog.Builder(context);
          ad.setTitle(titleView.getText());
          ad.setView(ButtonDialog.this.view);
          ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int i) {
              dialoginterface.cancel();
              if (listener != null) {
                // The label changes only after Ok. Without a delegate it keeps the text the layout
                // gave it.
                launcherButton.setText(listener.getButtonText());
              }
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
          dialog.show();
        }
      }
    });
  }

  public void setView(View view) {
    this.view = view;
  }

  public void setButtonTextDelegate(ButtonTextDelegate listener) {
    this.listener = listener;
  }

  public interface ButtonTextDelegate {
    String getButtonText();
  }
}
