/*
 * Decodes CSV output as UTF-8, drops a leading byte-order mark, and parses the rest with Apache
 * Commons CSV into a CsvResult of header names and all records. There are two formats: one without
 * a header and one that takes the first row as header.
 */
package de.norrivia.authenticator.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;

/**
 * Liest CSV-Ausgaben von Systemprogrammen (UTF-8, ein BOM wie bei PowerShell Export-Csv wird übersprungen).
 */
public final class CsvUtils {

	public static final CSVFormat DEFAULT_FORMAT = CSVFormat.DEFAULT;
	/** Export-Csv: die erste Zeile ist die Kopfzeile. */
	public static final CSVFormat POWERSHELL_FORMAT = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).get();

	private CsvUtils() {
	}

	public static CsvResult getCsvResult(InputStream in, CSVFormat format) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			// mark(1) lets reset() rewind exactly one character, so a first character that is not
			// a BOM stays in the input for the parser.
			reader.mark(1);
			if (reader.read() != '\uFEFF') {
				reader.reset();
			}
			try (CSVParser parser = CSVParser.parse(reader, format)) {
				return new CsvResult(parser.getHeaderNames(), parser.getRecords());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
