/*
 * Renders the sittings widget and checks its bitmap at two pixels against a filled and an unfilled
 * colour. Today's logged sittings, the daily target and the day start decide what is drawn. The
 * test changes each of these in turn. It checks that a SITTINGS_CHANGED broadcast, a
 * MIDNIGHT_REFRESH broadcast and preference edits made while the timer activity exists each redraw
 * the widget or move the refresh alarm.
 */
package com.quadelio.meditation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Native graphics mode makes the drawn bitmap hold real pixel colours, so getPixel can be
 * compared.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends AppTestBase {

	private static final int FILLED = 0xFF26FA0A;
	private static final int OUTSTANDING = 0xFFCCCCCC;

	private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
	private final SittingsDao sittings = DatabaseAdapter.getInstance(app).getSittingsDao();

	private Bitmap face(int widgetId) {
		ImageView image = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.sittingsWidgetImageView);
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		idle();
	}

	@Test
	public void theWidgetDrawsTodaysProgressAndRedrawsWhenSittingsChangeAndAtTheDayStart() {
		sittings.insertEntry(SittingLogTest.sitting(new DateTime().minusHours(1), 900));
		int widget = widgets.createWidget(SittingsWidget.class, R.layout.widget);

		// One 900-second sitting fills the pixel at (95, 95) but not the one at (95, 30).
		assertEquals(FILLED, face(widget).getPixel(95, 95));
		assertEquals(OUTSTANDING, face(widget).getPixel(95, 30));

		sittings.insertEntry(SittingLogTest.sitting(new DateTime().minusHours(2), 900));
		send("com.quadelio.meditation.SITTINGS_CHANGED");
		// A second 900-second sitting also fills (95, 30), but only after the change broadcast
		// redraws the widget.
		assertEquals(FILLED, face(widget).getPixel(95, 30));

		sittings.removeAllEntries();
		AlarmManager alarms = app.getSystemService(AlarmManager.class);
		// Any pending refresh alarm is cancelled first, so the list checked below holds only the
		// alarm the refresh itself schedules.
		alarms.cancel(PendingIntent.getBroadcast(app, 0, new Intent("com.quadelio.meditation.MIDNIGHT_REFRESH"), 0));
		send("com.quadelio.meditation.MIDNIGHT_REFRESH");
		assertEquals(OUTSTANDING, face(widget).getPixel(95, 95));
		// With default settings, the next refresh falls one second after 04:00.
		assertEquals(List.of("04:00:01"), refreshAlarms(alarms));

		// With the timer screen open, a new target redraws at once and a new day start moves the alarm.
		Robolectric.buildActivity(TimerActivity.class).setup();
		sittings.insertEntry(SittingLogTest.sitting(new DateTime().minusHours(1), 900));
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
		settings.edit().putString(app.getString(R.string.KEY_TARGET_DAILY_TIME), "15").commit();
		idle();
		// With a 15-minute target, the single 900-second sitting now fills (95, 30), which took
		// two sittings before.
		assertEquals(FILLED, face(widget).getPixel(95, 30));
		settings.edit().putString(app.getString(R.string.KEY_DAY_START_TIME), "00:45").commit();
		// No idle() is needed here, because the day-start change reschedules the alarm before
		// commit returns.
		assertEquals(List.of("00:45:01"), refreshAlarms(alarms));
	}

	/**
	 * Trigger times are formatted in the default time zone, matching how the day start is stated
	 * in the settings.
	 */
	private static List<String> refreshAlarms(AlarmManager alarms) {
		return shadowOf(alarms).getScheduledAlarms().stream()
				.filter(alarm -> "com.quadelio.meditation.MIDNIGHT_REFRESH".equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
				.map(alarm -> new DateTime(alarm.triggerAtTime).toString("HH:mm:ss")).collect(Collectors.toList());
	}
}
