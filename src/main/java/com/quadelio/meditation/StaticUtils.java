/*
 * Gathers shared helpers: Joda-Time formatters that render DateTime values as text, typed read and
 * write of the default SharedPreferences keyed by the wrapper class's simple name, alert and
 * confirmation dialogs, and a notification that reopens TimerActivity. The stored day start time
 * ("HH:mm") drives two paths: calculateStatsOffsetInMinutes turns it into a minute shift for
 * statistics, and createOvernightRefreshAlarm parses it, passes it to
 * createFutureAlarmTimeBasedOnCurrentDateTime to get the next matching instant, and hands that to
 * AlarmManager. Every member is static and the class holds no mutable state.
 */
package com.quadelio.meditation;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import java.util.StringTokenizer;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Application support class.
 */
public final class StaticUtils {
	/**
	 * Full timestamp without a zone; the other formatters below are day-only, time-only or
	 * zone-bearing variants used for display and logging.
	 */
	public static final DateTimeFormatter TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * For formatting a time but not a day.
	 */
	public static final DateTimeFormatter VERBOSE_READABLE_TIME_FORMAT = DateTimeFormat.forPattern("HH:mm:ss");

	
	public static final DateTimeFormatter READABLE_TIME_FORMAT = DateTimeFormat.forPattern("HH:mm");
	public static final DateTimeFormatter DAY_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");
	public static final DateTimeFormatter READABLE_DATE_FORMAT = DateTimeFormat.forPattern("dd MMMM yyyy");
	public static final DateTimeFormatter VERBOSE_READABLE_DATE_FORMAT = DateTimeFormat.forPattern("E dd MMMM yyyy");
	/**
	 * The trailing "z" prints the zone's short name, which the verbose alarm logs rely on to show
	 * which zone a computed time is in.
	 */
	public static final DateTimeFormatter TIME_FORMAT_WITH_TIMEZONE = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss z");
	
	public static String formatReadableDateTime(final DateTime dateTime) {
		return TIME_FORMAT_WITH_TIMEZONE.print(dateTime);
	}

	public static Notification createNotification(final String title, final String text, final Context context) {
		return createNotification(title, text, context, 0);
	}
	
	/**
	 * Assigning defaults replaces the notification's default sound, vibrate and light settings
	 * with additionalFlags rather than adding to them, so 0 means none; FLAG_AUTO_CANCEL makes a
	 * tap both open TimerActivity and dismiss the notification.
	 */
	public static Notification createNotification(final String title, final String text, final Context context,
			final int additionalFlags) {
		final Notification notification = new Notification(R.drawable.icon, text, System.currentTimeMillis());
		final Intent intent = new Intent(context, TimerActivity.class);
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

		notification.setLatestEventInfo(context, title, text, contentIntent);
		notification.defaults = additionalFlags;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		return notification;
	}

	/**
	 * Returns defaultValue when the key is absent, so an unsupported preferenceType only throws
	 * when the key actually exists; the type is matched by simple name, so only the five wrapper
	 * classes below are accepted.
	 */
	public static <V extends Object> V getPreferenceValue(final Context context, final String key, final Class<V> preferenceType,
			final V defaultValue) {
		final String preferenceTypeName = preferenceType.getSimpleName();
		V value = null;
		
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences.contains(key)) {
			if (Boolean.class.getSimpleName().equals(preferenceTypeName)) {
				value = preferenceType.cast(sharedPreferences.getBoolean(key, (Boolean) defaultValue));
			} else if (Long.class.getSimpleName().equals(preferenceTypeName)) {
				value = preferenceType.cast(sharedPreferences.getLong(key, (Long) defaultValue));
			} else if (Integer.class.getSimpleName().equals(preferenceTypeName)) {
				value = preferenceType.cast(sharedPreferences.getInt(key, (Integer) defaultValue));
			} else if (String.class.getSimpleName().equals(preferenceTypeName)) {
				value = preferenceType.cast(sharedPreferences.getString(key, (String) defaultValue));
			} else if (Float.class.getSimpleName().equals(preferenceTypeName)) {
				value = preferenceType.cast(sharedPreferences.getFloat(key, (Float) defaultValue));
			} else {
				throw new IllegalArgumentException("Unrecognized preference type: " + preferenceTypeName);
			}
		}
		
		return value != null ? value : defaultValue;
	}
	
	/**
	 * Stores the given version under the KEY_LAST_VERSION_RUN resource key, converted according to
	 * dataType by updateSharedPreference.
	 */
	public final static void updateLastVersionRunPreference(final Context context, final String version, final Class<?> dataType) {
		final Resources resources = context.getResources(); 
		StaticUtils.updateSharedPreference(context, resources.getString(R.string.KEY_LAST_VERSION_RUN), version,
				dataType);
	}
	
	/**
	 * This method updates shared preferences. The dataType is used
	 * to determine the type of the value that will be written
	 * to the preferences.
	 * 
	 * @param context the activity context.
	 * @param key     the preference key.
	 * @param value   the value.
	 * @param dataType    the type of the value.
	 */
	public final static void updateSharedPreference(final Context context, final String key, final String value, final Class<?> dataType) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor editor = preferences.edit();
		// The value arrives as text and is parsed per type: Boolean.parseBoolean yields false for
		// anything but "true" in any case, and only the Long branch trims whitespace, so " 5"
		// fails for Integer but succeeds for Long.
		final String dataTypeName = dataType.getSimpleName();
		
		try {
			if (Boolean.class.getSimpleName().equals(dataTypeName)) {
				editor.putBoolean(key, Boolean.parseBoolean(value));
			} else if (Long.class.getSimpleName().equals(dataTypeName)) {
				editor.putLong(key, Long.parseLong(value.trim()));
			} else if (Integer.class.getSimpleName().equals(dataTypeName)) {
				editor.putInt(key, Integer.parseInt(value));
			} else if (String.class.getSimpleName().equals(dataTypeName)) {
				editor.putString(key, value);
			} else if (Float.class.getSimpleName().equals(dataTypeName)) {
				editor.putFloat(key, Float.parseFloat(value));
			} else {
				throw new IllegalArgumentException("Unrecognized preference type: " + dataTypeName);
			}
		} finally {
			// Runs even when parsing throws, so the editor is committed before the
			// NumberFormatException or IllegalArgumentException reaches the caller.
			editor.commit();
		}
	}
	
	/**
	 * A null time yields an empty string, as in the three formatters that follow.
	 */
	public static String formatVerboseReadableTime(final DateTime time) {
		return time == null ? "" : VERBOSE_READABLE_TIME_FORMAT.print(time);
	}
	
	public static final String formatReadableDate(final DateTime time) {
		return time == null ? "" :READABLE_DATE_FORMAT.print(time);
	}
	
	public static final String formatVerboseReadableDate(final DateTime time) {
		return time == null ? "" :VERBOSE_READABLE_DATE_FORMAT.print(time);
	}
	
	public static final String formatReadableTime(final DateTime dateTime) {
		return dateTime == null ? "" : READABLE_TIME_FORMAT.print(dateTime);
	}
	
	/**
	 * The "Ok" button has no listener, so pressing it only dismisses the dialog.
	 */
	public static final void displayWarningMessage(final Context context, final String message) {
		final AlertDialog alertDialog = new AlertDialog.Builder(context)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setMessage(message)
		.setTitle("Warning")
		.setPositiveButton("Ok", null)
		.create();
		
		alertDialog.show();
	}
	
	public final static void displayConfirmationDialog(final String message, final Context context,
			final ConfirmationCallback confirmationCallback) {
		displayConfirmationDialog(message, context, confirmationCallback, "Yes", "No");
	}
	
	public final static void displayConfirmationDialog(final String message, final Context context, final ConfirmationCallback confirmationCallback,
			final String yes, final String no) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		// Because the dialog is not cancelable, the back key cannot dismiss it; only the positive
		// button reaches onConfirm, and the negative one just closes.
		builder.setMessage(message).setCancelable(false).setPositiveButton(yes, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(final DialogInterface dialog, final int id) {
				confirmationCallback.onConfirm();
			}
		}).setNegativeButton(no, new DialogInterface.OnClickListener() {
			public final void onClick(final DialogInterface dialog, final int id) {
				// Declining needs no action.
			}
		});

		builder.create().show();
	}

	/**
	 * Implemented by callers to run the action confirmed in displayConfirmationDialog.
	 */
	public abstract static class ConfirmationCallback {
		public abstract void onConfirm();
	}
	
	/**
	 * @return Returns the start time for the 24 hour period the user normally meditates
	 * in the format "HH:mm", e.g. "06:00", "18:30"
	 */
	public static String getDayStartTimeFromPreferences(final Context context) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final Resources resources = context.getResources();
		return preferences.getString(resources.getString(R.string.KEY_DAY_START_TIME),
				resources.getString(R.string.DEFAULT_DAY_START_TIME));
	}
	
	/**
	 * Builds the zone from java.util.TimeZone's default at each call, so both methods use whatever
	 * zone the device reports at that moment.
	 */
	public static DateTime getDateTimeNowForCurrentTimezone() {
		return new DateTime(DateTimeZone.forTimeZone(TimeZone.getDefault()));
	}
	
	public static DateTime getDateTimeForCurrentTimezone(final long millis) {
		return new DateTime(millis, DateTimeZone.forTimeZone(TimeZone.getDefault()));
	}
	
	/**
	 * Converts "HH:mm" into the minutes that shift now to the user's effective day: before noon
	 * the shift is backward, e.g. "06:00" gives -(6*60+0) = -360; from noon on it is forward to
	 * the next midnight, e.g. "18:30" gives (23-18)*60 + (60-30) = 330.
	 */
	public final static int calculateStatsOffsetInMinutes(final String dayStartTime) {
		int offsetInMinutes = 0;
		final StringTokenizer tok = new StringTokenizer(dayStartTime, ":");
		// Any string that does not split into exactly two parts on ":" leaves the offset at 0; two
		// non-numeric parts make Integer.parseInt throw.
		if (tok.countTokens() == 2) {
			final int hour = Integer.parseInt(tok.nextToken());
			final int minutes = Integer.parseInt(tok.nextToken());
			if (hour < 12) {
				offsetInMinutes = (hour * 60 + minutes) * -1;
			} else {
				offsetInMinutes = (23 - hour) * 60 + (60 - minutes);
			}
		}
		return offsetInMinutes;
	}
	
	/**
	 * @param intentKey the key to identify the intent for the broadcast receiver.
	 */
	public static void createOvernightRefreshAlarm(final Context context, final String intentKey) {
		final AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Request code 0 and the same action each time mean a later call targets the same
		// PendingIntent, so AlarmManager.set replaces the earlier alarm instead of adding one.
		final PendingIntent intent = PendingIntent.getBroadcast(context, 0, new Intent(intentKey), 0);
		// Refresh the day at the start time set by the user
		final String dayStartTime = StaticUtils.getDayStartTimeFromPreferences(context);
		int hourOfDay = 0;
		int minuteOfHour = 0;
		final StringTokenizer tok = new StringTokenizer(dayStartTime, ":");
		// A malformed start time falls back to 00:00, so the refresh then fires just after
		// midnight.
		if (tok.countTokens() == 2) {
			hourOfDay = Integer.parseInt(tok.nextToken());
			minuteOfHour = Integer.parseInt(tok.nextToken());
		}
		
		// Second 1 puts the alarm just past the start minute, e.g. "06:00" becomes 06:00:01.
		final DateTime refreshTime = createFutureAlarmTimeBasedOnCurrentDateTime(hourOfDay, minuteOfHour, 1);
		Log.verbose("Setting alarm to refresh [" + intentKey + "] at: " + TIME_FORMAT_WITH_TIMEZONE.print(refreshTime));
		// RTC_WAKEUP uses wall-clock milliseconds and wakes the device to deliver the broadcast.
		alarmManager.set(AlarmManager.RTC_WAKEUP, refreshTime.getMillis(), intent);
	}
	
	public final static DateTime createFutureAlarmTimeBasedOnCurrentDateTime(final int hourOfDay, final int minuteOfHour,
			final int secondOfMinute) {
		return StaticUtils.createFutureAlarmTimeBasedOnCurrentDateTime(hourOfDay, minuteOfHour, secondOfMinute, StaticUtils.getDateTimeNowForCurrentTimezone());
	}
	
	private final static DateTime createFutureAlarmTimeBasedOnCurrentDateTime(final int hourOfDay, final int minuteOfHour,
			final int secondOfMinute, final DateTime now) {
		DateTime futureAlarmTime = null;
		int tmpHourOfDay = hourOfDay;
		// Retries with the next hour while withHourOfDay rejects a time that does not exist in the
		// zone; the loop ends once a time is built.
		do {
			try {
				futureAlarmTime = now.withHourOfDay(tmpHourOfDay).withMinuteOfHour(minuteOfHour).withSecondOfMinute(secondOfMinute);
			} catch (IllegalArgumentException e) {
				// If the time does not exist in this time zone, e.g. because
				// a daylight saving change skips it, then increment the hour by 1.
				Log.verbose("Illegal alarm time. Incrementing hour: " + e.getMessage());
				tmpHourOfDay++;
			}
		} while (futureAlarmTime == null);
		
		Log.verbose("Reminder time: " + TIME_FORMAT_WITH_TIMEZONE.print(futureAlarmTime));
		Log.verbose("Now: " + TIME_FORMAT_WITH_TIMEZONE.print(now));
		
		DateTime alarmTime = null;
		
		// Does it occur today?
		if (futureAlarmTime.isBefore(now)) {
			Log.verbose("Reminder time " + TIME_FORMAT_WITH_TIMEZONE.print(futureAlarmTime) + " is in past. Setting reminder for tomorrow...");
			
			// Resets to the requested hour because the gap skipped today may not exist tomorrow;
			// plusDays(1) keeps the minute and second already set, and the loop again moves
			// forward an hour at a time past any gap.
			tmpHourOfDay = hourOfDay;
			do {
				try {
					alarmTime = futureAlarmTime.plusDays(1).withHourOfDay(tmpHourOfDay);
				} catch (IllegalArgumentException e) {
					Log.verbose("Illegal alarm time. Incrementing hour: " + e.getMessage());
					tmpHourOfDay++;
				}
			} while (alarmTime == null);
		} else {
			alarmTime = futureAlarmTime;
		}
		
		Log.verbose("Created alarm time: " + TIME_FORMAT_WITH_TIMEZONE.print(alarmTime));
		
		return alarmTime;
	}
}
