/*
 * Exposes profiles, sittings and shared preferences read-only under the
 * com.quadelio.meditation.provider authority. query matches the URI path, fetches every item of
 * that kind from the database adapter or the preference exporter, and returns one row per item
 * holding its export string. insert, delete and update all throw UnsupportedOperationException.
 */
package com.quadelio.meditation.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.quadelio.meditation.db.DatabaseAdapter;

import java.util.Arrays;

public class MeditationHelperContentProvider extends ContentProvider {

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URI_MATCHER.addURI("com.quadelio.meditation.provider", "preferences", 25);
		URI_MATCHER.addURI("com.quadelio.meditation.provider", "profiles", 23);
		URI_MATCHER.addURI("com.quadelio.meditation.provider", "sittings", 24);
	}

	private DatabaseAdapter dbAdapter;
	private SharedPreferenceExporter sharedPreferencesExporter;

	@Override
	public boolean onCreate() {
		dbAdapter = DatabaseAdapter.getInstance(getContext());
		sharedPreferencesExporter = new SharedPreferenceExporter(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor response = null;
		// Only the three registered paths match; any other URI falls through and the method
		// returns null. Projection, selection and sort arguments are ignored.
		switch (URI_MATCHER.match(uri)) {
			case 23:
				response = convertToCursor(dbAdapter.getProfilesDao().getAllProfiles());
				break;
			case 24:
				response = convertToCursor(
						Arrays.asList(dbAdapter.getSittingsDao().getAllEntriesAsSittings()));
				break;
			case 25:
				response = convertToCursor(sharedPreferencesExporter.getExportablePreferences());
				break;
		}
		return response;
	}

	@Override
	public String getType(Uri uri) {
		String type = null;
		// A URI that matches none of the three paths gets a null MIME type.
		switch (URI_MATCHER.match(uri)) {
			case 23:
				type = "vnd.android.cursor.dir/vnd.com.quadelio.meditationprofiles";
				break;
			case 24:
				type = "vnd.android.cursor.dir/vnd.com.quadelio.meditationsittings";
				break;
			case 25:
				type = "vnd.android.cursor.dir/vnd.com.quadelio.meditationpreferences";
				break;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Builds a cursor with the single column exportable; each item becomes one row, so two
	 * profiles yield two rows holding their export strings.
	 */
	private static Cursor convertToCursor(Iterable<? extends ImportExportable<?>> stuff) {
		MatrixCursor cursor = new MatrixCursor(new String[]{"exportable"});
		for (ImportExportable<?> stuffObject : stuff) {
			cursor.addRow(new Object[] {stuffObject.toExportableString()});
		}
		return cursor;
	}

}
