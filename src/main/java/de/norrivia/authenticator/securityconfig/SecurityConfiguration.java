/*
 * Lazily loads the first KeyConfiguration provider found by ServiceLoader and exposes its allowed
 * redirect URL prefixes through one shared instance.
 */
package de.norrivia.authenticator.securityconfig;

import java.util.List;
import java.util.ServiceLoader;

/**
 * Zugriff auf die registrierte {@link KeyConfiguration} (META-INF/services).
 */
public final class SecurityConfiguration {

	private static SecurityConfiguration instance;
	private final KeyConfiguration keyConfiguration;

	private SecurityConfiguration(KeyConfiguration keyConfiguration) {
		this.keyConfiguration = keyConfiguration;
	}

	public static synchronized SecurityConfiguration getInstance() {
		// Runs under the class lock, so concurrent first calls create one instance; if no provider
		// exists, the exception leaves instance null and a later call retries.
		if (instance == null) {
			instance = new SecurityConfiguration(ServiceLoader.load(KeyConfiguration.class).findFirst()
					.orElseThrow(() -> new IllegalStateException("KeyConfiguration not available")));
		}
		return instance;
	}

	/**
	 * @return die URLs, mit denen eine redirectURL beginnen darf
	 */
	public List<String> getExpectedUrls() {
		return keyConfiguration.getExpectedUrls();
	}
}
