/*
 * Unchecked exception that only wraps another exception as its cause.
 */
package de.norrivia.authenticator.conf;

public class ConfigReadonlyException extends RuntimeException {

	private static final long serialVersionUID = -217197085239015754L;

	public ConfigReadonlyException(Exception cause) {
		super(cause);
	}
}
