/*
 * Holds the lines of one release note with its display version name and renders them as an HTML
 * heading plus a bullet list; instances sort newest first by sequence number.
 */
package com.quadelio.meditation.releasenotes;

import java.util.ArrayList;
import java.util.List;

public final class ReleaseNote implements Comparable {

	private final long sequenceNumber;
	private final List<String> notes;	
	private String versionName;

	@Override
	public final int compareTo(Object arg0) {
		ReleaseNote other = (ReleaseNote)arg0;
		// Subtracting this from the other puts higher sequence numbers first: this=3 and other=5
		// give 2, so version 5 sorts ahead of 3.
		return (int)(other.sequenceNumber - sequenceNumber);
	}
	
	ReleaseNote(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
		notes = new ArrayList<String>();
	}

	final void addNote(String note) {
		notes.add(note);
	}

	public final void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public final String asHtml() {
		StringBuilder html = new StringBuilder("<h3>Version ").append(versionName).append("</h3>");
		html.append("<ul>");
		for (String note : notes) {
			html.append("<li>").append(note).append("</li>");
		}
		html.append("</ul>");
		return html.toString();
	}
}
