package de.codecentric.messages;

import java.util.Locale;

/**
 * Statischer Halter der Sprache für die Texte (Platzhalter für einen LocaleContextHolder); Vorgabe: Deutsch.
 */
public final class LocaleContextHolderDummy {

	private static volatile Locale locale = Locale.GERMAN;

	private LocaleContextHolderDummy() {
	}

	public static void setLocale(Locale newLocale) {
		// Null falls back to German, so getLocale never returns null.
		locale = newLocale == null ? Locale.GERMAN : newLocale;
	}

	public static Locale getLocale() {
		return locale;
	}
}
