/*
 * Exports every stored sitting to a file and imports sittings from it through ImportExportService,
 * showing a short Toast as each task starts. After an import, the parsed sittings are inserted
 * through the DAO, a SITTINGS_CHANGED broadcast is sent, and the optional success callback runs.
 */
package com.quadelio.meditation.service;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.quadelio.meditation.db.DatabaseAdapter;
import com.quadelio.meditation.db.dao.SittingsDao;
import com.quadelio.meditation.model.Sitting;

import java.util.Collection;

public final class SittingsExporter implements ImportExportService.ImportProcessor<Sitting> {
	
	/**
	 * The default callback when the caller supplies none.
	 */
	private final static Runnable NULL_CALLBACK = new Runnable() {
		@Override
		public void run() {
		}
	};
	
	private Activity parentActivity;
	private ImportExportService<Sitting> importExportService;
	
	private SittingsDao sittingsDao;
	private Runnable callbackOnSuccess;
	
	public SittingsExporter(Activity parentActivity) {
		this(parentActivity, NULL_CALLBACK);
	}
	
	public SittingsExporter(Activity parentActivity, Runnable callbackOnSuccess) {
		this.sittingsDao = DatabaseAdapter.getInstance(parentActivity).getSittingsDao();
		this.callbackOnSuccess = callbackOnSuccess;
		this.parentActivity = parentActivity;
		this.importExportService = new ImportExportService<Sitting>("meditation-sittings.txt", "sittings", new Sitting());
	}
	
	public final void doExport() {
		Toast.makeText(parentActivity, "Exporting...", Toast.LENGTH_SHORT).show();
		importExportService.doExport(parentActivity, sittingsDao.getAllEntriesAsSittings());
	}
	
	public final void doImport() {
		Toast.makeText(parentActivity, "Importing...", Toast.LENGTH_SHORT).show();
		importExportService.doImport(parentActivity, this);
	}

	@Override
	public final void processImported(Collection<Sitting> importedSittings) {
		sittingsDao.insertEntries(importedSittings);
			
		parentActivity.sendBroadcast(new Intent("com.quadelio.meditation.SITTINGS_CHANGED"));
		// processImported runs on the import task's background thread, so the callback is posted
		// to the UI thread.
		parentActivity.runOnUiThread(callbackOnSuccess);
	}
	
}
