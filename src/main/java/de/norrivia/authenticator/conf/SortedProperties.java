/*
 * Properties whose key and entry views iterate in key order, so code that walks them sees sorted
 * keys.
 */
package de.norrivia.authenticator.conf;

import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Properties, die ihre Schlüssel alphabetisch sortiert speichern.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 2373981474938201633L;

	@Override
	public synchronized Enumeration<Object> keys() {
		return Collections.enumeration(keySet());
	}

	@Override
	public Set<Object> keySet() {
		// Copies the keys into a natural-order TreeSet, which needs mutually comparable keys such
		// as strings; the result is a read-only snapshot.
		return Collections.unmodifiableSet(new TreeSet<>(super.keySet()));
	}

	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		// Entries are ordered by the string form of their keys, and the LinkedHashSet copy keeps
		// that order in the returned read-only snapshot.
		Set<Map.Entry<Object, Object>> sorted = new TreeSet<>(Comparator.comparing(entry -> String.valueOf(entry.getKey())));
		sorted.addAll(super.entrySet());
		return Collections.unmodifiableSet(new LinkedHashSet<>(sorted));
	}
}
