/*
 * Drives the sitting log screen: it seeds the database, opens the log from the timer's menu, adds
 * a sitting through the add-entry screen and its date, time and length dialogs, then deletes one
 * sitting and finally all of them. Rows are read as their displayed text and must come newest
 * first. The static sitting builder is also used by other tests to make finished sittings. The end
 * checks the count of SITTINGS_CHANGED broadcasts sent over the whole run.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.quadelio.meditation.activity.AddEntryActivity;
import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Sitting;

import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class SittingLogTest extends AppTestBase {

	private final SittingsDao sittings = DatabaseAdapter.getInstance(app).getSittingsDao();

	/**
	 * Builds a finished sitting whose configured and actual lengths both equal the given seconds
	 * and whose end lies that many seconds after the start.
	 */
	static Sitting sitting(DateTime start, int seconds) {
		Sitting sitting = new Sitting();
		sitting.setStartDate(start);
		sitting.setEndDate(start.plusSeconds(seconds));
		sitting.setConfiguredLength(seconds);
		sitting.setActualLength(seconds);
		return sitting;
	}

	private int sittingsChangedBroadcasts() {
		int count = 0;
		// Counts over every broadcast the app sent since the test began, not only those after the
		// screen opened.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			count += "com.quadelio.meditation.SITTINGS_CHANGED".equals(intent.getAction()) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void theLogListsAddsAndDeletesSittingsNewestFirst() {
		sittings.insertEntry(sitting(new DateTime(2026, 12, 14, 6, 0, 0), 125));
		// An open sitting with no end date; its row must show an empty end after the dash and
		// "n/a" for the length.
		Sitting open = sitting(new DateTime(2026, 12, 15, 6, 0, 0), 0);
		open.setEndDate(null);
		sittings.insertEntry(open);
		TimerActivity timer = Robolectric.buildActivity(TimerActivity.class).setup().get();
		shadowOf(timer).clickMenuItem(R.id.viewSittingLogMenuItem);
		Intent logIntent = shadowOf(timer).getNextStartedActivity();
		ViewLogsActivity log = Robolectric.buildActivity(ViewLogsActivity.class, logIntent).setup().get();
		ListView list = log.getListView();
		// Rows come newest first; the 125-second sitting shows 06:00:00-06:02:05 and "2 minutes 5
		// seconds".
		assertEquals(List.of("Tue 15 December 2026, 06:00:00-, n/a", "Mon 14 December 2026, 06:00:00-06:02:05, 2 minutes 5 seconds"),
				rows(list));

		shadowOf(log).clickMenuItem(R.id.addSittingMenuItem);
		ShadowActivity.IntentForResult add = shadowOf(log).getNextStartedActivityForResult();
		// The add screen is built from the exact intent the log started for a result, so its reply
		// can be handed back below.
		AddEntryActivity entry = Robolectric.buildActivity(AddEntryActivity.class, add.intent).setup().get();
		shadowOf(entry.getListView()).performItemClick(0);
		DatePickerDialog date = (DatePickerDialog) ShadowAlertDialog.getLatestDialog();
		// DatePickerDialog months start at zero, so 11 is December and the date is 17 December
		// 2026.
		date.updateDate(2026, 11, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(entry.getListView()).performItemClick(1);
		TimePickerDialog time = (TimePickerDialog) ShadowAlertDialog.getLatestDialog();
		time.updateTime(7, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(entry.getListView()).performItemClick(2);
		AlertDialog length = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(length).getView().findViewById(R.id.timeInput)).setText("20");
		((RadioButton) shadowOf(length).getView().findViewById(R.id.minsRadio)).setChecked(true);
		// Length 20 with the minutes radio checked is confirmed as 20 minutes, shown as "Sitting
		// Length: 20 minutes".
		length.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("Date: 17 December 2026", "Time: 07:30", "Sitting Length: 20 minutes"), rows(entry.getListView()));
		shadowOf(entry).clickMenuItem(R.id.acceptMenuItem);
		// Hands the add screen's result back to the log by hand, as Robolectric does not return it
		// on its own.
		shadowOf(log).receiveResult(add.intent, shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
		// The new sitting tops the list, with its end at 07:50:00, twenty minutes after 07:30.
		assertEquals("Thu 17 December 2026, 07:30:00-07:50:00, 20 minutes", rows(list).get(0));

		// Position 1 is the open 15 December sitting, since the new 17 December entry now sits at
		// position 0.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		clickActionModeItem(log, 0);
		assertEquals(2, rows(list).size());
		assertEquals("Mon 14 December 2026, 06:00:00-06:02:05, 2 minutes 5 seconds", rows(list).get(1));

		shadowOf(log).clickMenuItem(R.id.deleteAllEntriesMenuItem);
		// Accepts the confirmation dialog that delete-all shows.
		ok();
		assertEquals(List.of(), rows(list));
		assertEquals(0, sittings.getAllEntriesAsSittings().length);
		// Three SITTINGS_CHANGED broadcasts are expected over the whole run.
		assertEquals(3, sittingsChangedBroadcasts());
	}
}
