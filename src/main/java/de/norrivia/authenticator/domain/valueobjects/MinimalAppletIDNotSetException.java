/*
 * Unchecked exception with no state. Both getters always return null, so callers get no ID details
 * from it.
 */
package de.norrivia.authenticator.domain.valueobjects;

public final class MinimalAppletIDNotSetException extends RuntimeException {
	
	private static final long serialVersionUID = -2265554148888492978L;
	
	  public MinimalAppletIDNotSetException() {
	  }
	
	public String getRequestedMinimalID() {
		return null;
	}

	public String getCurrent() {
		return null;
	}


}
