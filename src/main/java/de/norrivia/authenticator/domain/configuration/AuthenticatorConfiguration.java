/*
 * Static entry point for the authenticator's shared setup. Init stores the portal and system
 * helper in one process-wide holder, passes the configuration to token serial number detection,
 * and hands the config and crypto to the base configuration. The getters read state that init
 * fills in, so init must run first, and tearDown clears both the base state and the holder. Each
 * call to getPortal wraps the stored Portal in a new domain object.
 */
package de.norrivia.authenticator.domain.configuration;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.SystemHelper;
import de.norrivia.authenticator.crypto.EsiclCrypto;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortal;
import de.norrivia.authenticator.domain.elsteronlineportal.NorriviaOnlinePortalFactory;
import de.norrivia.authenticator.javafx.exceptions.TokenNotConfiguredException;
import de.norrivia.authenticator.utils.DetectTokenSerialnumbers;
import de.norrivia.portal.Portal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthenticatorConfiguration extends BaseConfiguration {

    private static final AuthenticatorConfigurationSingleton SINGLETON = new AuthenticatorConfigurationSingleton();
    private static final Logger LOGGER = LoggerFactory.getLogger(AuthenticatorConfiguration.class);

    public static void initAuthenticatorConfiguration(Config config, EsiclCrypto crypto, Portal portal, SystemHelper systemHelper) {
        // Runs first, so a null portal or system helper throws NullPointerException before token
        // detection or the base configuration is touched.
        SINGLETON.init(portal, systemHelper);
        DetectTokenSerialnumbers.setConfig(config);
        init(config, crypto);
    }

    public static void setSystemHelper(SystemHelper systemHelper) {
        SINGLETON.setSystemHelper(systemHelper);
    }

    public static Config getOldConfig() {
        return BaseConfiguration.getConfig();
    }

    public static EsiclCrypto getCrypto() {
        return BaseConfiguration.getEsiclCrypto();
    }

    public static NorriviaOnlinePortal getPortal() {
        final Portal portal = SINGLETON.getPortal();
        final NorriviaOnlinePortal norriviaOnlinePortal = NorriviaOnlinePortalFactory.createNorriviaOnlinePortal(portal);
        return norriviaOnlinePortal;
    }

    public static void ensureSecurityTokenIsConfigured() {
        final Config config = getOldConfig();
        if (config.getCurrentToken() == null) {
            throw new TokenNotConfiguredException();
        }
    }

    public static SystemHelper getSystemHelper() {
        return SINGLETON.getSystemHelper();
    }

    public static void tearDown() {
        BaseConfiguration.tearDown();
        SINGLETON.tearDown();
    }
}
