package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quadelio.meditation.controls.ButtonDialog;
import com.quadelio.meditation.controls.ImageButtonDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogButtonTest extends AppTestBase {

	private static void opensItsDialogTitledFromTheTitleAndReusesIt(ViewGroup control) {
		((TextView) control.findViewById(R.id.titleView)).setText("Bell sound");
		control.findViewById(R.id.button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bell sound", shadowOf(dialog).getTitle().toString());
		dialog.dismiss();

		control.findViewById(R.id.button).performClick();
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(dialog.isShowing());
	}

	@Test
	public void bothDialogButtonsInflateFromXmlAndOpenTheirDialog() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		opensItsDialogTitledFromTheTitleAndReusesIt(new ButtonDialog(activity, Robolectric.buildAttributeSet().build()));
		opensItsDialogTitledFromTheTitleAndReusesIt(new ImageButtonDialog(activity, Robolectric.buildAttributeSet().build()));
	}
}
