package de.norrivia.authenticator.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Dieser  Manager  nutzt Schlüssel, um sich Futures zu merken und bei Bedarf wiederzuverwenden.
 */
public class FutureManager {

	/** Verwaltung der Factories, die Futures anlegen können. */
	private static final Map<Object, Callable<?>> factories = new HashMap<>();

	/** Verwaltung der fertigen Futures, die eine Auswertung enthalten. */
	private static final Map<Object, Future<?>> futures = new HashMap<>();

	/**
	 * Registriert eine Erzeugerfunktion für eine Auswertung.
	 *
	 * @param key Schlüssel zum Erkennen des Objekts
	 * @param factory Erzeugerfunktion für die Auswertung.
	 */
	public static void registerFactory(final Object key, final Callable<?> factory) {
		// The first registration wins. A later factory for the same key is ignored without notice.
		if (!factories.containsKey(key)) {
			factories.put(key, factory);
		}
	}

	/**
	 * Dieser Aufruf kombiniert das direkte Registrieren einer Erzeugerfunktion mit dem direkten bauen der Auswertung.
	 *
	 * @param key Schlüssel für die Auswertung
	 * @param factory Erzeugerfunktion
	 */
	public static void registerFactoryAndBuild(final Object key, final Callable<?> factory) {
		registerFactory(key, factory);
		// If a future for the key already exists, nothing is recomputed. clearCache must come
		// first to force a new evaluation.
		rebuild(key);
	}

	/**
	 * Löscht direkt das Cache für einen Schlüssel.
	 *
	 * @param key Schlüssel
	 */
	public static void clearCache(final Object key) {
		synchronized (futures) {
			// Only the result is dropped; the factory stays registered, so the next rebuild or get
			// runs it again.
			futures.remove(key);
		}
	}

	/**
	 * Bildet neu auf, wenn nötig.
	 *
	 * @param key Schlüssel für die Auswertung
	 */
	public static void rebuild(final Object key) {
		synchronized (futures) {
			// An unregistered key throws, so registerFactory must precede rebuild and get.
			if (!factories.containsKey(key)) {
				throw new IllegalArgumentException("Unknown key: " + key);
			}
			if (!futures.containsKey(key)) {
				futures.put(key, ThreadHelper.run(factories.get(key)));
			}
		}
	}

	/**
	 * Liefert die Auswertung
	 *
	 * @param key Schlüssel für die Auswertung
	 * @param <E> Ergebnistyp
	 * @return Ergebnis
	 */
	@SuppressWarnings("unchecked")
	public static <E> E get(final String key) {
		// Only keys registered as String are reachable through this method.
		synchronized (key) {
			rebuild(key);
			final Future<?> future;
			// The futures lock is released before waiting on the result, so other keys can be
			// rebuilt or cleared meanwhile.
			synchronized (futures) {
				future = futures.get(key);
			}
			return (E) ThreadHelper.get(future);
		}
	}

}
