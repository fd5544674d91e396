/*
 * Holds parsed CSV records with their header row; both lists are kept as passed.
 */
package de.norrivia.authenticator.utils;

import java.util.List;

import org.apache.commons.csv.CSVRecord;

/**
 * Gelesene CSV-Datensätze mit ihrer Kopfzeile.
 */
public class CsvResult {

	private final List<String> header;
	private final List<CSVRecord> records;

	public CsvResult(List<String> header, List<CSVRecord> records) {
		this.header = header;
		this.records = records;
	}

	public List<CSVRecord> getRecords() {
		return records;
	}

	public List<String> getHeader(List<String> defaultIfNone) {
		// A null or empty header yields defaultIfNone, which may itself be null.
		return header == null || header.isEmpty() ? defaultIfNone : header;
	}
}
