package de.norrivia.authenticator.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Hilfsmethoden für Streams und Verzeichnisse.
 */
public final class IOUtils {

	private IOUtils() {
	}

	/**
	 * Liest den Stream vollständig und schließt ihn.
	 */
	public static byte[] toByteArray(InputStream in) throws IOException {
		// The stream is closed even when reading fails, so the caller cannot use it afterwards.
		try (InputStream input = in) {
			return input.readAllBytes();
		}
	}

	public static long copy(InputStream in, OutputStream out) throws IOException {
		// Leaves both streams open and returns the number of bytes copied.
		return in.transferTo(out);
	}

	/**
	 * Löscht das Verzeichnis mit seinem Inhalt; ein fehlendes Verzeichnis wird ignoriert.
	 */
	public static void deleteFolderrecursive(File dir) {
		if (dir != null && dir.exists()) {
			// Deletes without overwriting the contents.
			FileHelper.delete(dir);
		}
	}
}
