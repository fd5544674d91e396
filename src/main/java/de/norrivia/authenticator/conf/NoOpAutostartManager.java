/*
 * Implements AutostartManager with no effect: setAutostart ignores its argument and every query
 * reports false.
 */
package de.norrivia.authenticator.conf;

public class NoOpAutostartManager implements AutostartManager {

	@Override
	public void setAutostart(boolean autostart) {
		//nothing by purpose
	}

	@Override
	public boolean userCanSetAutostart() {
		return false;
	}


	@Override
	public boolean isAutostart() {
		return false;
	}

	@Override
	public boolean isAutostartSupported() {
		return false;
	}

}
