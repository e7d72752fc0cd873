/*
 * Builds the two dialog-backed controls in a bare activity, each from an empty attribute set. A
 * click opens one dialog holding the set view under the control's title, and later clicks bring
 * back that same dialog. Only Ok copies the delegate's text or drawable onto the button; Cancel
 * leaves the button as it was.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadelio.meditation.controls.ButtonDialog;
import com.quadelio.meditation.controls.ImageButtonDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogButtonTest extends AppTestBase {

	/**
	 * Opens the control's dialog, checks that it shows the given view under the title, is reused
	 * on the next click, and is left with Cancel; then opens it again for Ok.
	 */
	private static void opensItsDialogWithItsViewAndReusesIt(ViewGroup control, View view) {
		((TextView) control.findViewById(R.id.titleView)).setText("Bell sound");
		// The title typed into the title view becomes the dialog's title.
		control.findViewById(R.id.button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bell sound", shadowOf(dialog).getTitle().toString());
		assertSame(view, shadowOf(dialog).getView());
		dialog.dismiss();

		// A click after the dismiss shows the same dialog object again rather than a new one.
		control.findViewById(R.id.button).performClick();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.isShowing());
		// Cancel runs through the click handler, and idle runs what it posts before the caller
		// checks the button.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@Test
	public void bothDialogButtonsInflateFromXmlShowTheirViewAndTakeTheDelegatesChoiceOnOk() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// An empty attribute set is enough to inflate the control's layout, which provides the
		// title view and button used below.
		ButtonDialog textControl = new ButtonDialog(activity, Robolectric.buildAttributeSet().build());
		View textView = new TextView(activity);
		textControl.setView(textView);
		textControl.setButtonTextDelegate(() -> "Tibetan bowl");
		Button button = (Button) textControl.findViewById(R.id.button);
		String before = button.getText().toString();
		opensItsDialogWithItsViewAndReusesIt(textControl, textView);
		// Cancel left the button text as it was before, so the delegate's text was not applied.
		assertEquals(before, button.getText().toString());
		button.performClick();
		// A fresh click followed by Ok applies the delegate's text.
		ok();
		assertEquals("Tibetan bowl", button.getText().toString());

		ImageButtonDialog imageControl = new ImageButtonDialog(activity, Robolectric.buildAttributeSet().build());
		View imageView = new TextView(activity);
		Drawable chosen = new ColorDrawable(0xFF26FA0A);
		imageControl.setView(imageView);
		imageControl.setButtonDrawableDelegate(() -> chosen);
		ImageButton imageButton = (ImageButton) imageControl.findViewById(R.id.button);
		opensItsDialogWithItsViewAndReusesIt(imageControl, imageView);
		// Before Ok the button does not hold the chosen drawable, so only the Ok path sets it.
		assertNotSame(chosen, imageButton.getDrawable());
		imageButton.performClick();
		ok();
		assertSame(chosen, imageButton.getDrawable());
	}
}
