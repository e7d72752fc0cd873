/*
 * Backs up and restores the app's default shared preferences through ImportExportService.
 * getExportablePreferences wraps each stored entry in an ExportablePreference tagged with the
 * simple class name of its value; doExport writes these to a file, and the content provider also
 * reads them. doImport reads the file back, the service parses each line with a blank prototype,
 * and processImported writes the typed values into the preferences in one commit.
 */
package com.quadelio.meditation.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadelio.meditation.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public final class SharedPreferenceExporter implements ImportExportService.ImportProcessor<SharedPreferenceExporter.ExportablePreference> {
	
	private Context parentActivity;
	private ImportExportService<ExportablePreference> importExportService;
	
	public final static class ExportablePreference implements ImportExportable<ExportablePreference> {

		private String key;
		private Object value;
		private String type;
		
		public ExportablePreference() {		
		}
		
		private ExportablePreference(String key, Object value) {
			// The type tag is the value's simple class name, so a stored true gets the type
			// Boolean.
			this(key, value, value.getClass().getSimpleName());
		}
		
		private ExportablePreference(String key, Object value, String type) {
			super();
			this.key = key;
			this.value = value;
			this.type = type;
		}

		@Override
		public final ExportablePreference fromExportableString(String exportableString) {
			ExportablePreference preference = null;
			StringTokenizer tokenizer = new StringTokenizer(exportableString, "\t");
			// A line holds type, key and value separated by tabs; anything other than exactly
			// three tokens is logged and yields null, which the import skips. StringTokenizer
			// drops empty tokens, so a String preference with an empty value parses as two tokens
			// and is skipped.
			if (tokenizer.countTokens() == 3) {
				
				String type = tokenizer.nextToken();
				String key = tokenizer.nextToken();
				String value = tokenizer.nextToken();
				
				preference = new ExportablePreference(key, value, type);
			} else {
				Log.v("Incorrect format for preference: " + exportableString);
			}
			return preference;
		}

		@Override
		public final String toExportableString() {
			// Produces the tab-separated form that fromExportableString reads, for example
			// Boolean, tab, sound, tab, true.
			return type + "\t" + key + "\t" + value.toString();
		}
		
		@Override
		public String toString() {
			return "ExportablePreference [key=" + key + ", value=" + value + ", type=" + type + "]";
		}
	}
	
	public SharedPreferenceExporter(Context parent) {
		this.parentActivity = parent;
		this.importExportService = new ImportExportService<ExportablePreference>("meditation-preferences.txt", "preferences", new ExportablePreference());
	}
	
	public final void doExport() {
		List<ExportablePreference> exportablePrefs = getExportablePreferences();
		
		importExportService.doExport(parentActivity, exportablePrefs.toArray(new ExportablePreference[0]));
	}
	
	public final List<ExportablePreference> getExportablePreferences() {
		Map<String,?> allPrefs = PreferenceManager.getDefaultSharedPreferences(parentActivity).getAll();
		
		List<ExportablePreference> exportablePrefs = new ArrayList<SharedPreferenceExporter.ExportablePreference>();
		for (Map.Entry<String,?> pref : allPrefs.entrySet()) {
			exportablePrefs.add(new ExportablePreference(pref.getKey(), pref.getValue()));
		}
		return exportablePrefs;
	}
	
	public final void doImport() {
		importExportService.doImport(parentActivity, this);
	}

	@Override
	public final void processImported(Collection<ExportablePreference> imported) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(parentActivity).edit();
		for (ExportablePreference preference : imported) {
			// Imported values are always Strings, so each known type tag picks the matching parse
			// and put call, and Long values are trimmed first. A malformed number throws
			// NumberFormatException before commit runs, so none of the batch is saved.
			if (Boolean.class.getSimpleName().equals(preference.type)) {
				editor.putBoolean(preference.key, Boolean.parseBoolean((String)preference.value));
			} else if (Long.class.getSimpleName().equals(preference.type)) {
				editor.putLong(preference.key, Long.parseLong(((String)preference.value).trim()));
			} else if (Integer.class.getSimpleName().equals(preference.type)) {
				editor.putInt(preference.key, Integer.parseInt((String)preference.value));
			} else if (String.class.getSimpleName().equals(preference.type)) {
				editor.putString(preference.key, (String)preference.value);
			} else if (Float.class.getSimpleName().equals(preference.type)) {
				editor.putFloat(preference.key, Float.parseFloat((String)preference.value));
			} else {
				Log.e("Unrecognized preference type: " + preference.type);
			}
		}
		editor.commit();
	}
	
}
