package de.norrivia.authenticator.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * Unterstützt das Suchen nach Dateien/Ordntern anhand von regulären Ausdrücken.
 */
public class FilePattern {

	/** Grundlegender Ordner/Datei */
	private final File file;

	/** Regulärer Ausdruck, um Dateien im Ordner zu finden. */
	private final String pattern;

	/**
	 * Pattern für die Angabe einer spezifischen Datei, die zu lesen ist.
	 * @param file Datei
	 */
	public FilePattern(final File file) {
		// A null pattern makes the file itself the only candidate in getFiles.
		this(file, null);
	}

	/**
	 * Pattern für die Angabe eines Ordners und einem regulären Ausdruck, um nach Dateien im Ordner zu suchen.
	 * @param file Ordner zum Suchen
	 * @param pattern regulärer Ausdruck für die Dateien
	 */
	public FilePattern(final File file, final String pattern) {
		super();
		// file is required; null throws NullPointerException here.
		this.file = Objects.requireNonNull(file);
		this.pattern = pattern;
	}

	/**
	 * Liefert die Datei, aus der zu lesen ist. Pflichtfeld.
	 * @return Datei
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Liefert einen regulären Ausdruck, der nach Dateien sucht, die einzulesen sind.
	 * @return regulärer Ausdruck.
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * Liefert eine Liste der zu lesenden Dateien.
	 * @return Liste der betroffenen Dateien.
	 */
	public List<File> getFiles() {

		final List<File> files = new ArrayList<>();

		// A blank pattern returns the file itself if it exists, whether it is a file or a folder.
		if (StringUtils.isBlank(getPattern())) {
			if (getFile().exists()) {
				files.add(getFile());
			}
		} else {
			// The pattern must match the whole name, ignoring case, so "report.*\\.csv" matches
			// "Report_1.CSV". Only direct children are checked.
			final File[] listFiles = getFile().listFiles((dir, name) -> name.matches("(?i)" + getPattern()));
			// listFiles gives null when the path is not a folder or cannot be read, which yields
			// an empty list.
			if (listFiles != null && listFiles.length > 0) {
				files.addAll(Arrays.asList(listFiles));
			}
		}

		return files;
	}
}
