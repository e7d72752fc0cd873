/*
 * Converts an object to one line of text and parses it back.
 */
package com.quadelio.meditation.service;

public interface ImportExportable<T> {
	T fromExportableString(String exportableString);
	String toExportableString();
}
