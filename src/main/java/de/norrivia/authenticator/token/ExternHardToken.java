/*
 * Serves as the base for external hardware tokens of type "EXTERNHARDTOKEN". It supplies no image
 * and creates a single security device through SecurityDeviceFactory. Subclasses pass only a
 * subtype, name, description, driver configuration and display type.
 */
package de.norrivia.authenticator.token;

import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ExternHardToken extends HardToken {

    private static final Logger log = LoggerFactory.getLogger(ExternHardToken.class);
    static final String TYPE = "EXTERNHARDTOKEN";

    public ExternHardToken(
            String subtype,
            String name,
            String description,
            DriverConfiguration driverConfiguration,
            String displayType) {

        super(TYPE, subtype, name, description, driverConfiguration, displayType);
    }

    @Override
    public Image getImage() {
        // Callers of getImage must handle null for these tokens.
        return null;
    }

    @Override
    public SecurityDevice[] createSecurityDevice(TokenParamSpec[] tokenParamSpec)
            throws SecurityDeviceException {
        log.info("Security Device wird erstellt.");
        SecurityDevice[] sd = new SecurityDevice[1];
        // The array always holds exactly one device, whatever the length of tokenParamSpec. The
        // arguments 2 and 0 are passed to the factory unchanged.
        sd[0] = SecurityDeviceFactory.createSecurityDevice(2, 0);
        return sd;
    }


}
