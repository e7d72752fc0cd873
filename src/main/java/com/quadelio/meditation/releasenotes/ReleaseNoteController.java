/*
 * Builds a dialog listing the release notes for the current app version and every earlier one.
 * viewReleaseNotes asks loadReleaseNotes for the notes, joins each note's HTML under one heading
 * in a WebView, and shows that in an AlertDialog with the caller's dismiss listener.
 * loadReleaseNotes looks up one resource per version number and hands each stream it finds to
 * readNote, which splits the lines into a version name and note items.
 */
package com.quadelio.meditation.releasenotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.quadelio.meditation.Log;
import com.quadelio.meditation.PrefsUtils;
import com.quadelio.meditation.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReleaseNoteController {

	private String prefix = "release_";

	public final void viewReleaseNotes(Context context, Activity parent, DialogInterface.OnDismissListener onDismissListener)  {
		
		LayoutInflater li = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View layout = li.inflate(R.layout.release_notes, null);
		WebView text = (WebView)layout.findViewById(R.id.viewText);
		PrefsUtils prefsUtils = PrefsUtils.getInstance(context);
        int currentVersion = prefsUtils.getCurrentVersion();
        StringBuilder releaseNotesText = new StringBuilder("<h2>Release Notes</h2>");
        List<ReleaseNote> releaseNotes = loadReleaseNotes(currentVersion);
		for (ReleaseNote releaseNote : releaseNotes) {
			releaseNotesText.append(releaseNote.asHtml());	
		}
		text.loadDataWithBaseURL(null, releaseNotesText.toString(), "text/html", "utf-8", null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(parent);
		builder.setView(layout);
		builder.setPositiveButton("Dismiss", null);
		builder.setInverseBackgroundForced(true);
		AlertDialog alertDialog = builder.create();
		alertDialog.setOnDismissListener(onDismissListener);
		alertDialog.show();
	}
	
	private List<ReleaseNote> loadReleaseNotes(int currentVersion) {
		List<ReleaseNote> notes = new ArrayList<ReleaseNote>();
		// Counts down from the current version to 0. A version with no resource named prefix plus
		// number, resolved relative to this class's package, is skipped without a message; one
		// that fails to read is logged and left out.
		for (int i = currentVersion; i >= 0; i--) {
			String name = prefix + i;
			InputStream inputStream = ReleaseNoteController.class.getResourceAsStream(name);
			if (inputStream != null) {
				try {
					notes.add(readNote(inputStream, i));
				} catch (IOException ex) {
					Log.e("Error while reading release note", ex);
				} finally {
					try {
						inputStream.close();
					} catch (IOException e) {
						
					}
				}
			}
		}
		// Sorts newest first, the same order the countdown already produced.
		Collections.sort(notes);
		return notes;
	}
	
	private static ReleaseNote readNote(InputStream inputStream, int i) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		ReleaseNote note = new ReleaseNote(i);
		String line;
		while ((line = reader.readLine()) != null) {
			// A line starting with version= sets the heading name; every other line, blank ones
			// included, becomes a bullet item.
			if (line.startsWith("version=")) {
				note.setVersionName(line.substring("version=".length()));
			} else {
				note.addNote(line);
			}
		}
		return note;
	}
}
