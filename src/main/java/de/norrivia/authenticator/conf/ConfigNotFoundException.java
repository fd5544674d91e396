/*
 * Checked exception for a configuration file that was not found; it carries only the underlying
 * cause.
 */
package de.norrivia.authenticator.conf;

/**
 * Die Konfigurationsdatei wurde nicht gefunden.
 */
public class ConfigNotFoundException extends Exception {

	private static final long serialVersionUID = -3148226750157392671L;

	public ConfigNotFoundException(Throwable cause) {
		super(cause);
	}
}
