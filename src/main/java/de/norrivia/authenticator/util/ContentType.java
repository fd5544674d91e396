/*
 * Maps a fixed set of content types to their MIME types and file name suffixes, and finds a type
 * from either. Both lookups scan the constants in declaration order and return the first hit, or
 * an empty Optional for null input or no match. The MIME lookup trims both sides and ignores case.
 * The filename lookup trims and lowercases the name and tests its ending, e.g. " Report.HTM "
 * becomes "report.htm", which ends with ".htm" and gives TEXT_HTML.
 */
package de.norrivia.authenticator.util;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public enum ContentType {

	APPLICATION_ZIP(List.of("application/zip"),List.of(".zip")),
	APPLICATION_PDF(List.of("application/pdf"),List.of(".pdf")),
	TEXT_HTML(List.of("text/html"),List.of(".html",".htm")),
	TEXT_XML(List.of("text/xml"),List.of(".xml")),
	TEXT_CSV(List.of("text/csv"),List.of(".csv")),
	TEXT_PLAIN(List.of( "text/plain"),List.of(".txt")),
	IMAGE_JPEG(List.of("image/jpeg"),  List.of(".jpeg",".jpg")),
	IMAGE_PNG(List.of("image/png"), List.of(".png"));

	private final List<String> mimeTypes;

	private final List<String> filnameSuffixes;


	ContentType(final List<String> mimeTypes, final List<String> filnameSuffixes ) {
		this.mimeTypes = Objects.requireNonNull(mimeTypes);
		this.filnameSuffixes = Objects.requireNonNull(filnameSuffixes);
	}

	/**
	 * Anhand des MimeTypes wird nach dem passenden Enum Eintrag gesucht.
	 *
	 * @param mimeType  Mime Type
	 * @return Enum Eintrag wenn gefunden, leeres Optional wenn nicht gefunden
	 */
	public static Optional<ContentType> getByMimeType(final String mimeType) {
		if(mimeType != null) {
			for(final ContentType contentType : ContentType.values()) {

				// Whole-string match after trimming, so a value with parameters such as
				// "text/html; charset=utf-8" finds nothing.
				if(contentType.getMimeTypes().stream().anyMatch(hay -> hay.trim().equalsIgnoreCase(mimeType.trim()))) {
					return Optional.of(contentType);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Anhand des Filename ermittelt welches Content Type vorliegt
	 * @param filename Dateinamen
	 * @return ContentType
	 */
	public static Optional<ContentType> getByFilename(final String filename){
		if(filename != null) {
			for(final ContentType contentType : ContentType.values()) {

				// Suffixes include the dot, so "photo.jpg" matches ".jpg", while a bare "jpg"
				// matches nothing.
				if(contentType.getFilnameSuffixes().stream().anyMatch(suffix -> filename.trim().toLowerCase().endsWith(suffix.toLowerCase()))){
					return Optional.of(contentType);
				}
			}
		}
		return Optional.empty();
	}

	/**
	 * Returns the stored List.of list, which is unmodifiable.
	 */
	public List<String> getFilnameSuffixes() {
		return filnameSuffixes;
	}

	public List<String> getMimeTypes() {
		return mimeTypes;
	}


}
