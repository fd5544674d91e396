package de.norrivia.authenticator;

import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.crypto.EsiclCSRInfo;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.client.shared.RegistrationInfo;
import de.norrivia.portal.PortalFactory;
import de.norrivia.portal.RequestToken;

import java.io.File;

/**
 * Gemeinsamer Aufbau der Tests: eine frische Konfiguration im Test-Benutzerverzeichnis (user.home, siehe pom.xml).
 */
public final class TestUmgebung {

	/**
	 * The same PIN creates the key, stores the reply and is typed into the PIN fields by the UI
	 * tests.
	 */
	public static final String PIN = "123456";
	public static final String AKTIVIERUNGS_ID = "123456789012345";
	public static final String AKTIVIERUNGS_CODE = "ABCD-EFGH-IJKL";

	private TestUmgebung() {
	}

	/**
	 * @return eine neu geladene Konfiguration mit dem Softtoken auf der Datei p12
	 */
	public static Config konfiguration(File p12) throws Exception {
		// Delete the user config file first, so loadConfiguration starts from defaults and not
		// from an earlier test.
		Config.getUserConfigFile().delete();
		Config config = Config.loadConfiguration();
		config.set(Config.Property.token_name, "SOFTPSE");
		config.setP12File(p12);
		config.save();
		// Set the global configuration, so code reading BaseConfiguration.getConfig() sees this
		// instance.
		BaseConfiguration.setConfig(config);
		return config;
	}

	/**
	 * @return ein Softtoken, das Zertifikate beantragt hat (wie BeantrageZertifikate) und die Antwort der Ersatz-CA gespeichert hat
	 */
	public static AbstractToken registrierterSoftToken(File p12) throws Exception {
		Config config = konfiguration(p12);
		AbstractToken token = config.getCurrentToken();
		EsiclCSRInfo csrInfo = new EsiclCSRInfo();
		csrInfo.setActivationId(AKTIVIERUNGS_ID);
		csrInfo.setActivationCode(AKTIVIERUNGS_CODE);
		// Account id and common name reuse the activation id. The login check expects the subject
		// "CN=" + AKTIVIERUNGS_ID.
		csrInfo.setAccountId(AKTIVIERUNGS_ID);
		csrInfo.setCommonName(AKTIVIERUNGS_ID);
		RegistrationInfo registrationInfo = token.createCSR(PIN.toCharArray(), csrInfo, config, null);
		byte[] reply = PortalFactory.buildPortal(config).requestCertificate(AKTIVIERUNGS_ID, registrationInfo.getRegistrationData(), null,
				RequestToken.parseRequestToken("t"), "");
		// The reply must be stored with the same PIN that was used for createCSR.
		token.saveCertificates(reply, PIN.toCharArray());
		return token;
	}
}
