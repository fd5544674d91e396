/*
 * Pair of an installed program's name and version.
 */
package de.norrivia.authenticator.domain.valueobjects;

/**
 * Ein installiertes Programm mit seiner Version.
 */
public class Program {
	private final String name;
	private final String version;

	public Program(String name, String version) {
		this.name = name;
		this.version = version;
	}

	public String getName() {
		return name;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String toString() {
		// Joins name and version with a space, e.g. App and 1.2 give App 1.2.
		return name + " " + version;
	}
}
