/*
 * Enumerates the HTTP proxy modes NONE, SYSTEM, MANUAL and httpProxyType.
 */
package de.norrivia.authenticator.conf;

public enum HttpProxyType {
	NONE, SYSTEM, MANUAL, httpProxyType;
}
