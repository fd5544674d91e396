package de.norrivia.authenticator.util;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.ExperimentalFeature;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper-Klasse für Caches.
 *
 * Vereinheitlich den Aufbau von Cache-Implementierungen.
 * Erzeugen des Caches: KeyType - Typ der Cache-spezifischen Identifikation
 * ValueType Typ des Rückgabwertes
 * E - optionale Exception-Signatur
 *
 * Die Signatur des Caches enthält immer mindestens den Owner (Objekt, in dem sich der Cache befindet) und einen String des "debugName"-Wert, auf dessen Basis der Identifikations-String des Caches bestimmt.
 * Dieser ist entscheidend für das Logging
 *
 * Der "function"-Block muss auch bei beliebigen mehrmaligen Ausführungen immer direkt den Wert für den Key erzeugen
 * Wenn sich der Wert für den Key geändert hat, muss dieser Block dementsprechend dann auch immer den geänderten Wert liefern;
 * der Aufrufen des Caches muss daher immer das aktuelle Objekt liefern.
 */
public class Cache<KeyType, ValueType, E extends Exception> {

	private static Logger LOGGER = LoggerFactory.getLogger(Cache.class);

	// Steuert Aktivierung, Log-Ausgaben und Validierung des Caches
	public enum CachingMode {
		// Cache deaktiviert; es wird immer der aktuelle Wert geliefert
		DISABLED(false, false, false),

		// Normale aktive Funktionalität; deaktivierbar über Experimental-Features
		PRODUCTION(true, false, false),

		// Normale aktive Funktionalität; deaktivierbar über Experimental-Features + Logging aktiv (Daher nur für die Entwicklung)
		LOGGING(true, true, false),
		// Normale aktive Funktionalität; deaktivierbar über Experimental-Features + Validierung der Caches greift (Daher nur für die Entwicklung)
		TESTMODE(true, false, true),

		// Normale aktive Funktionalität; deaktivierbar über Experimental-Features + Logging aktiv + Validierung der Caches greift (Daher nur für die Entwicklung)
		DEBUG(true, true, true),
		;

		private final boolean active;
		private final boolean logging;
		private final boolean validate;

		private CachingMode(boolean active, boolean logging, boolean validate) {
			this.active = active;
			this.logging = logging;
			this.validate = validate;
		}

		/**
		 * true, wenn der Cache aktiv ist.
		 *
		 * @return true wenn Cache aktiv
		 */
		public boolean isActive() {
			return this.active;
		}

		/**
		 * true, wenn gecachte Werte gegen den aktuellen Wert validiert werden.
		 *
		 * @return true wenn Validierung aktiv
		 */
		public boolean isValidate() {
			return this.validate;
		}

		/**
		 * true, wenn die Cache-Zugriffe geloggt werden.
		 *
		 * @return true wenn Logging aktiv
		 */
		public boolean isLogging() {
			return this.logging;
		}
	}

	private final Object owner;
	private final String debugName;

	private final Supplier<Config> configSupplier;
	private final Supplier<KeyType> currentKeyProvider;
	private final ThrowingFunction<KeyType, ValueType, E> function;

	private final Map<KeyType, ValueType> valueMap = new ConcurrentHashMap<>();

	private CachingMode cachingMode;

	/**
	 * Konstruktor
	 *
	 * @param owner Object, das den Cache erzeugt
	 * @param debugName Debug-Informationen
	 * @param configSupplier Zugriff auf die aktuelle Config
	 * @param currentKeyProvider Liefert Key aktuellen Key für {@link #get()}
	 * @param function Erzeugt Ergebnis-Wert
	 */
	public Cache(final Object owner, final String debugName, final Supplier<Config> configSupplier, final Supplier<KeyType> currentKeyProvider, final ThrowingFunction<KeyType, ValueType, E> function) {
		this.owner = owner;
		// debugName is required because it forms both the feature key and the id. configSupplier
		// is not checked here but is dereferenced on the first getCachingMode call.
		this.debugName = Objects.requireNonNull(debugName);
		this.configSupplier = configSupplier;
		this.currentKeyProvider = Objects.requireNonNull(currentKeyProvider);
		this.function = Objects.requireNonNull(function);
	}

	/**
	 * Liefert das CachingMode, dessen Konfiguration sich aus den Experimental-Features ergibt (pro Cache eigenständig).
	 *
	 * @return CaschingMode des Caches
	 */
	public synchronized CachingMode getCachingMode() {

		// Resolved on first use and kept for the lifetime of this instance. Later configuration
		// changes do not affect it. The feature key is extended by debugName, so each cache name
		// can be switched separately.
		if (this.cachingMode == null) {
			final ExperimentalFeature<CachingMode> cachingFeature =
					ExperimentalFeature.cachingMode.extendedBy(this.debugName);

			this.cachingMode = this.configSupplier.get().getExperimentalFeatureValue(cachingFeature);
		}
		return this.cachingMode;
	}

	/**
	 * Liefert den mit das Caching-Mechanismus für den aktuellen Key (aus {@link #currentKeyProvider}).
	 *
	 * Der Key ist das, was den Caches voneinander unterscheidet; bspw. der Certificate-Key für einen Zertifikat-Cache, der pro Zertifikat einen eigenen Cache-Eintrag besitz.
	 *
	 * @return Gecachter Wert
	 */
	public synchronized ValueType get() throws E {
		// Keys sperren
		synchronized (this.valueMap) {
			// The key provider and function run while this and valueMap are locked. They must not
			// wait on another thread that uses this cache.
			return this.get(this.currentKeyProvider.get());
		}
	}

	/**
	 * Liefert den mit das Caching-Mechanismus für den übergebenen Key
	 *
	 * Der Key ist das, was den Caches voneinander unterscheidet; bspw. der Certificate-Key für einen Zertifikat-Cache, der pro Zertifikat einen eigenen Cache-Eintrag besitz.
	 *
	 * @return Gecachter Wert
	 */
	public synchronized ValueType get(final KeyType key) throws E {
		// Keys sperren
		synchronized (this.valueMap) {
			if (this.getCachingMode().isActive()) {

				// ConcurrentHashMap rejects null keys and null values. A null key, or a null
				// result from function, throws NullPointerException.
				if(this.valueMap.containsKey(key)) {
					// Wert aus dem Cache holen
					final ValueType cachedValue = this.valueMap.get(key);

					if (this.getCachingMode().isLogging()) {
						LOGGER.debug("'{}' liefert gecachten Wert: '{}' für '{}'", this.getId(), cachedValue, key);
					}

					// Validation recomputes the value on every hit, so it saves no work. A
					// mismatch throws instead of returning either value, and ValueType needs a
					// meaningful equals.
					if (this.getCachingMode().isValidate()) {

						// Aktuellen Wert erzeugen
						final ValueType actualValue = this.function.apply(key);

						// Wenn ungleich, dann Fehler loggen und Exception werfen
						if (!Objects.equals(actualValue, cachedValue)) {
							LOGGER.error("'{}' liefert für '{}' den falschen gecachten Wert '{}', der aktuelle Wert ist '{}'", this.getId(), key, cachedValue, actualValue);
							throw new RuntimeException("Der gecachte Wert (\"" + cachedValue + "\") weicht vom aktuellen Wert (\"" + actualValue + "\") ab!");
						}
						if (this.getCachingMode().isLogging()) {
							LOGGER.debug("'{}' liefert den korrekten Wert: '{}'", this.getId(), actualValue);
						}
					}

					// Gecachten Wert zurückgeben
					return cachedValue;
				}

				// Wenn es den Eintrag nicht gibt, dann diesen erzeugen und hinterlegen
				final ValueType actualValue = this.function.apply(key);
				// If function throws, nothing is stored for the key and the exception reaches the
				// caller.
				this.valueMap.put(key, actualValue);

				if (this.getCachingMode().isLogging()) {
					LOGGER.debug("'{}' hat für '{}' noch keinen gecachten Wert und liefert daher den aktuellen Wert: '{}'", this.getId(), key, actualValue);
				}
				return actualValue;
			}

			// Wenn deaktiviert, dann direkt aktuellen Wert liefern
			final ValueType actualValue = this.function.apply(key);
			// The value is also stored when inactive, replacing any earlier entry. Reads in this
			// mode never use it.
			this.valueMap.put(key, actualValue);

			if (this.getCachingMode().isLogging()) {
				LOGGER.debug("Deaktivierter Cache '{}' liefert aktuellen Wert: '{}' für '{}'", this.getId(), actualValue, key);
			}

			return actualValue;
		}
	}

	/**
	 * Leert den aktuellen Cache-Eintrag
	 */
	public synchronized void invalidateCurrent() {
		// Keys sperren
		synchronized (this.valueMap) {
			this.invalidate(this.currentKeyProvider.get());
		}
	}

	/**
	 * Leert den Cache für den übergebenen Key.
	 *
	 * Der Key ist das, was den Caches voneinander unterscheidet; bspw. der Certificate-Key für einen Zertifikat-Cache, der pro Zertifikat einen eigenen Cache-Eintrag besitz.
	 */
	public synchronized void invalidate(final KeyType key) {
		// Keys sperren
		synchronized (this.valueMap) {

			// Map-Eintrag für den übergebenen Key entfernen
			this.valueMap.remove(key);

			if (this.getCachingMode().isLogging()) {
				LOGGER.debug("'{}' erfolgreich geleert für Key '{}': '{}'", this.getId(), key, !this.valueMap.containsKey(key));
			}
		}
	}

	/**
	 * Leert den Cache komplett (für alle Key)
	 */
	public synchronized void invalidateAll() {
		// Keys sperren
		synchronized (this.valueMap) {

			// Loggen
			if (this.getCachingMode().isLogging()) {
				LOGGER.debug("'{}' wird geleert für alle Keys", this);
			}

			// Alle Map-Einträge entfernen.
			this.valueMap.clear();

			// Loggen
			if (this.getCachingMode().isLogging()) {
				LOGGER.debug("Anzahl der Werte in '{}': '{}'", this.getId(), this.valueMap.size());
			}
		}
	}

	/**
	 * Setzt einen Wert eines Keys, ohne das dieser aktuell geholt wurde
	 *
	 * Key ist das, was den Caches voneinander unterscheidet; bspw. der Certificate-Key für einen Zertifikat-Cache, der pro Zertifikat einen eigenen Cache-Eintrag besitz.
	 *
	 * @param key   Der Key, für den der Wert gesetzt werden soll
	 * @param value Der Wert, der gesetzt werden soll
	 */
	public void set(final KeyType key, final ValueType value) {
		// Keys sperren
		synchronized (this.valueMap) {
			// Map-Eintrag für den übergebenen Key setzen
			this.valueMap.put(key, value);

			// Logged at warn level in every mode, including PRODUCTION, so manual overrides always
			// show up in the log.
			LOGGER.warn("'{}' wird überschrieben für Key '{}' mit dem Wert '{}'", this.getId(), key, value);

		}
	}

	/**
	 * ToString für den Cache anhand des vergebenen Namens (debugName) und Indentifizierungs-objekt (owner)
	 *
	 * @return Toll formatierter String
	 */
	@Override
	public synchronized String toString() {
		return getId();
	}

	/**
	 * Liefert den Indentifizierungs-String des oCaches anhand des vergebenen Namens (debugName) und Indentifizierungs-objekt (owner)
	 *
	 * @return Toll formatierter String
	 */
	public String getId() {
		// Uses identity hashes of owner and of this cache, so two caches with the same debugName
		// stay distinguishable in logs. They still share one caching-mode feature.
		return ObjectUtils.identityToString(this.owner) +
				"." +
				this.debugName +
				"@" +
				Integer.toHexString(System.identityHashCode(this));
	}

}
