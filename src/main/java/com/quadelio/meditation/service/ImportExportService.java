/*
 * Moves objects between memory and a text file of the given name in the external storage root, one
 * object per line, using AsyncTask so the file work runs off the UI thread. doExport serializes
 * the objects with toExportableString and writes them. doImport reads each line back through the
 * prototype's fromExportableString and passes the parsed list to an ImportProcessor. Both tasks
 * return an ImportExportResult whose message is shown as a long Toast when the task finishes.
 */
package com.quadelio.meditation.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.quadelio.meditation.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ImportExportService<T extends ImportExportable<T>> {
	
	public interface ImportProcessor<T> {
		void processImported(Collection<T> imported);
	}
	
	/**
	 * A no-op success callback, so ExportTask can run its callback without a null check.
	 */
	private final static Runnable NULL_TASK = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	private String exportFile;
	private String label;
	/**
	 * Used to call fromExportableString on each imported line.
	 */
	private T prototype;
	
	public ImportExportService(String exportFile, String label, T prototype) {
		this.exportFile = exportFile;
		this.label = label;
		this.prototype = prototype;
	}
	
	public void doExport(Context parentActivity, T... objectsToExport) {
		new ExportTask(parentActivity, NULL_TASK).execute(objectsToExport);
	}
	
	public void doImport(Context parentActivity, ImportProcessor<T> importProcessor) {
		new ImportTask(parentActivity, importProcessor).execute();
	}
	
	private abstract class ImportExportTask extends AsyncTask<T,Integer,ImportExportResult<T>> {
		
		
		private Context parentActivity;
		
		ImportExportTask(Context parentActivity) {
			this.parentActivity = parentActivity;
		}
		
		final Context getParentActivity() {
			return parentActivity;
		}

	}

	private final class ExportTask extends ImportExportTask {
		
		private Runnable onSuccessTask;
		
		ExportTask(Context parentActivity, Runnable onSuccessTask) {
			super(parentActivity);
			this.onSuccessTask = onSuccessTask;
		}
		
		@Override
		protected ImportExportResult<T> doInBackground(T... objectsToExport) {
			StringBuilder exportString = new StringBuilder();
			// Joins lines with newline separators and no trailing newline: three objects give two
			// separators.
			for (int i = 0; i < objectsToExport.length; i++) {
				exportString.append(objectsToExport[i].toExportableString());
				if (i + 1 < objectsToExport.length) {
					exportString.append("\n");
				}
			}
			
			BufferedWriter out = null;
			try {
				// Unmounted storage is turned into an IOException so it takes the same failure
				// path as a write error.
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					throw new IOException("SD Card is not mounted");
				}
		    	File exportedFile = new File(Environment.getExternalStorageDirectory(), exportFile);
		    	
				FileWriter fstream = new FileWriter(exportedFile);
				out = new BufferedWriter(fstream);
				out.write(exportString.toString());
				// Flushed here so a failed write, such as a full card, is reported as a failure.
				out.flush();
				// The message counts the objects passed in, for example Exported 3 sittings when
				// label is sittings.
				return ImportExportResult.successful("Exported " + objectsToExport.length + " " + label);
			}
			catch (IOException ex) {
				Log.error("Could not write file: " + ex.getMessage());
				return ImportExportResult.failed("Failed to export " + label);
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		@Override
		protected void onPostExecute(ImportExportResult<T> result) {
			// onPostExecute runs on the UI thread, so the callback and the Toast may touch views.
			if (result.isSuccessful()) {
				onSuccessTask.run();
			}
			Toast.makeText(getParentActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Outcome of one task: a success flag plus the message shown in the Toast; instances come only
	 * from successful and failed.
	 */
	final static class ImportExportResult<T> {
		
		private final String message;
		private final boolean success;
		
		private ImportExportResult(String message, boolean success) {
			this.message = message;
			this.success = success;
		}
		
		public static <T> ImportExportResult<T> successful(String message) {
			return new ImportExportResult<T>(message, true);
		}
		
		public static <T> ImportExportResult<T> failed(String message) {
			return new ImportExportResult<T>(message, false);
		}
		
		public boolean isSuccessful() {
			return success;
		}
		
		public String getMessage() {
			return message;
		}
	}
	
	private final class ImportTask extends ImportExportTask {
		
		private ImportProcessor<T> importProcessor;
		
		ImportTask(Context parentActivity, ImportProcessor<T> importProcessor) {
			super(parentActivity);
			this.importProcessor = importProcessor;
		}
		
		@Override
		protected ImportExportResult<T> doInBackground(T... params) {
			return importObjects();
		}
		
		private ImportExportResult<T> importObjects() {
			List<T> imported = new ArrayList<T>();
			try {
				if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					throw new IOException("SD Card is not mounted");
				}
		    	File file = new File(Environment.getExternalStorageDirectory(), exportFile);
		    	// A missing file is reported as a failure without calling the processor.
		    	if (!file.exists()) {
		    		return ImportExportResult.failed("No " + exportFile + " file found");
		    	}
				BufferedReader br = new BufferedReader(new FileReader(file));
			
				String line;
				while ((line = br.readLine()) != null) {
					T importedObject = prototype.fromExportableString(line);
					// Lines the prototype cannot parse come back as null and are dropped, so the
					// reported count covers only parsed objects.
					if (importedObject != null) {
						imported.add(importedObject);
					}
				}
				br.close();
				
				// Called on the background thread, so processors must hand any UI work to the main
				// thread themselves; an empty file still calls it with an empty list.
				importProcessor.processImported(imported);
			} catch (IOException ex) {
				Log.error("Could not read file " + ex.getMessage());
				return ImportExportResult.failed("Failed to import " + label);
			}
			return ImportExportResult.successful("Imported " + imported.size() + " " + label);
		}
		
		@Override
		protected void onPostExecute(ImportExportResult<T> result) {
			Toast.makeText(getParentActivity(), result.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
 
}
