/*
 * Holds the portal and system helper behind the static configuration. Both are null until init and
 * again after tearDown, and init and the setter reject null with NullPointerException.
 */
package de.norrivia.authenticator.domain.configuration;

import de.norrivia.authenticator.conf.SystemHelper;
import de.norrivia.portal.Portal;

import java.util.Objects;

final class AuthenticatorConfigurationSingleton {

    private Portal portal;
    private SystemHelper systemHelper;

    void init(Portal portal, SystemHelper systemHelper) {
        this.portal = Objects.requireNonNull(portal);
        setSystemHelper(systemHelper);
    }

    void tearDown() {
        portal = null;
        systemHelper = null;
    }

    public Portal getPortal() {
        return portal;
    }

    public SystemHelper getSystemHelper() {
        return systemHelper;
    }

    public void setSystemHelper(SystemHelper systemHelper) {
        this.systemHelper = Objects.requireNonNull(systemHelper);
    }
}
