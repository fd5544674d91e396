/*
 * Holds a required minimal applet version and checks the current token's applet version against
 * it. The public check acts only on GD StarSign USB tokens. For subtype
 * "GD_STARSIGN_CRYPTO_USB_TOKEN_S" it reads the version from the configuration, first calling the
 * crypto layer to read it when the configuration holds an empty value. Every other subtype is
 * checked with null, which always fails. A missing or too low version throws an exception that
 * carries both versions.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.token.GdStarSignCryptoUsbToken;
import de.norrivia.authenticator.updater.AppletVersion;
import de.norrivia.authenticator.utils.StringUtils;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MinimalAppletVersion extends AppletVersion {
	private static final Logger LOGGER = LoggerFactory.getLogger(MinimalAppletVersion.class);

	private MinimalAppletVersion(String value) {
		super(value);
	}
	
	public void ensureCompatibleWithCurrentVersion() throws SecurityDeviceException {
		if ((Object) MainApp.getConfig().getCurrentToken() instanceof GdStarSignCryptoUsbToken) {
            if (MainApp.getConfig().getCurrentToken().getSubType().equals("GD_STARSIGN_CRYPTO_USB_TOKEN_S")) {

                if (MainApp.getConfig().getAppletVersion().isEmpty()) {
                    // The version is read again from the configuration after this call, so that
                    // second read decides the check, not this call's return value.
                    MainApp.getEsiclCrypto().getAppletVersion();
                }
                String currentAppletVersion = MainApp.getConfig().getAppletVersion();
                ensureCompatibleWithCurrentVersion(currentAppletVersion);
            } else {
                ensureCompatibleWithCurrentVersion(null);
            }
		}
	}

	private void ensureCompatibleWithCurrentVersion(String currentAppletVersionString) {
		// A null, empty or blank version cannot be compared, so the check fails with no current
		// version attached.
		if (StringUtils.isBlank(currentAppletVersionString)) {
			LOGGER.warn("Es gibt keine Applet Version. Aktion wird abgebrochen!");
			throw new MinimalAppletVersionIncompatibleToCurrentAppletVersionException(this, null);
		}
		AppletVersion currentAppletVersion = new AppletVersion(currentAppletVersionString);
		// The exception is thrown when this minimum is higher than the token's version.
		if (isHigherThan(currentAppletVersion)) {
			LOGGER.warn("Applet Version ist kleiner als die Minimal Applet Version. Aktion wird abgebrochen!");
			throw new MinimalAppletVersionIncompatibleToCurrentAppletVersionException(this, currentAppletVersion);
		}
	}

	public static MinimalAppletVersion parseMinimalVersion(UseCaseParameter useCaseParameter) {
		String value = useCaseParameter.asString();
		// Only null counts as unset here; an empty string goes on to the constructor.
		if (value == null) {
			LOGGER.warn("Leere minimal Applet Version. Aktion wird abgebrochen!");
			throw new MinimalAppletNotSetException();
		}
		try {
			return new MinimalAppletVersion(value);
		} catch (IllegalArgumentException e) {
			throw new InvalidParameterException("minAppletVersion");
		}
	}
	
	public synchronized String getVersion() {
		// Returns the configured applet version, not the value held by this object.
		return MainApp.getConfig().getAppletVersion();
	}
}
