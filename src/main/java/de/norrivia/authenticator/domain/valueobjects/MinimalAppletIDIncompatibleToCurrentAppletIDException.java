/*
 * Unchecked exception for an applet ID below the required minimum. It carries the current and the
 * requested ID as strings. Both default to empty strings, so the getters return "" unless a setter
 * supplied another value.
 */
package de.norrivia.authenticator.domain.valueobjects;

public final class MinimalAppletIDIncompatibleToCurrentAppletIDException extends RuntimeException {
	
	private static final long serialVersionUID = -2268884103778882978L;
	
	private String currentID = "";
	private String requestedMinimialID = "";
	
	public String getRequestedMinimalID() {
		return requestedMinimialID;
	}

	public String getCurrentID() {
		return currentID;
	}
	
	public MinimalAppletIDIncompatibleToCurrentAppletIDException() {
	}
	
	public void setCurrentID(String minimialID){
		this.currentID = minimialID;
	}
	
	public void setRequestedMinimialID(String minimialVersion){
		this.requestedMinimialID = minimialVersion;
	}


}
