/*
 * An image button that opens a dialog holding a caller-supplied view, titled with the layout's
 * title text. The dialog is built on the first click and reused afterwards, so the view has to be
 * set before that click. Setting it later does not change the dialog. Ok asks the drawable
 * delegate, if one is set, for the button's new image; Cancel just closes.
 */
package com.quadelio.meditation.controls;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadelio.meditation.R;

public class ImageButtonDialog extends LinearLayout {
  private ImageButton launcherButton;
  private TextView titleView;
  private View view;
  private ButtonDrawableDelegate buttonDelegate;
  /**
   * Null until the first click; every later click shows this same instance again.
   */
  private Dialog dialog;

  public ImageButtonDialog(final Context context, AttributeSet attrs) {
    super(context, attrs);

    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.image_button_dialog, this, true);

    titleView = (TextView) findViewById(R.id.titleView);
    launcherButton = (ImageButton) findViewById(R.id.button);

    launcherButton.setOnClickListener(new OnClickListener() {
      @Override
      public final void onClick(View view) {
        if (dialog == null) {
          AlertDialog.Builder ad = new AlertDialog.Builder(context);
          ad.setTitle(titleView.getText());
          ad.setView(ImageButtonDialog.this.view);
          ad.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int i) {
              dialoginterface.cancel();
              if (buttonDelegate != null) {
                // The image changes only on Ok, so the button keeps showing the last confirmed
                // choice.
                launcherButton.setImageDrawable(buttonDelegate.getDrawable());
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

  public void setButtonDrawableDelegate(ButtonDrawableDelegate buttonDelegate) {
    this.buttonDelegate = buttonDelegate;
  }

  public interface ButtonDrawableDelegate {
    Drawable getDrawable();
  }
}
