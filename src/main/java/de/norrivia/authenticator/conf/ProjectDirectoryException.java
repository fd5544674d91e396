/*
 * Checked exception carrying only a message, with a fixed serialization version.
 */
package de.norrivia.authenticator.conf;

public class ProjectDirectoryException extends Exception {

	private static final long serialVersionUID = 6359834432115239772L;

	public ProjectDirectoryException(String string) {
		super(string);
	}

}
