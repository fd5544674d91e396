/*
 * A HashMap whose get creates and stores a factory value on the first read of a missing key of the
 * key class. A key of another type, including null, throws IllegalArgumentException.
 */
package de.norrivia.authenticator.util;

import java.util.HashMap;
import java.util.function.Supplier;

public class LazyMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = -8480546642534185486L;

	/**
	 * Java-Klasse des Schlüssels
	 */
	private Class<K> keyClass;

	/**
	 * Erzeugt bei Bedarf den Wert für den Schlüssel
	 */
	private final Supplier<V> factory;

	public LazyMap(final Class<K> keyClass, final Supplier<V> factory) {
		super();
		this.keyClass = keyClass;
		this.factory = factory;
	}

	@Override
	public V get(final Object key) {

		if (this.keyClass.isInstance(key)) {
			// Uses containsKey, so a key already mapped to null keeps that null and is not
			// refilled.
			if (!this.containsKey(key)) {
				this.put(this.keyClass.cast(key), this.factory.get());
			}

			return super.get(key);
		}

		throw new IllegalArgumentException("Unerwarteter Typ: " + key + ", erwartet wird: " + this.keyClass.getCanonicalName());
	}

}
