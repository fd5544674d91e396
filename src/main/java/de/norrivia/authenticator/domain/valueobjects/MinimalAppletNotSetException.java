/*
 * Unchecked exception thrown when a minimal applet ID or version parameter is missing. Both
 * getters always return null.
 */
package de.norrivia.authenticator.domain.valueobjects;

public final class MinimalAppletNotSetException extends RuntimeException {
	
	private static final long serialVersionUID = -2265554143773492978L;
	
	  public MinimalAppletNotSetException() {
	  }
	
	public String getRequestedMinimalVersion() {
		return null;
	}

	public String getCurrentVersion() {
		return null;
	}


}
