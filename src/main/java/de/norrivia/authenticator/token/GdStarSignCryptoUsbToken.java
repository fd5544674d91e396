/*
 * Describes one USB crypto token subtype. It opens or creates one or two security devices,
 * depending on how many parameter specs are passed, and reports the highest key index in use. It
 * also fills its description with a key-length text chosen from the configured applet version.
 * maxIndex starts at 1 and only openSecurityDevice or createSecurityDevice lower it, so getIndex
 * gives 0 for a single-device token only after one of those calls. Nothing raises it back to 1.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.util.SimpleVersion;
import de.norrivia.client.shared.SecurityDevice;
import de.norrivia.client.shared.TokenParamSpec;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.text.MessageFormat;

import javafx.scene.image.Image;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GdStarSignCryptoUsbToken extends NorriviaHardToken {

    /**
     * Below this version the key-length text is empty; from here up to minimum3KVersion it is
     * "2048 Bit".
     */
    private static final SimpleVersion minimum2KVersion = SimpleVersion.parse("00.01");
    public static final SimpleVersion minimum3KVersion = SimpleVersion.parse("01.00");

    private static final Logger log = LoggerFactory.getLogger(GdStarSignCryptoUsbToken.class);
    public static final String SUBTYPE = "GD_STARSIGN_CRYPTO_USB_TOKEN";

    // Highest key index in use; drops to 0 when only one security device is opened or created
    private int maxIndex = 1;

    public GdStarSignCryptoUsbToken(String name,
                                    String description,
                                    DriverConfiguration driverConfiguration,
                                    String displayType,
                                    String image) {
        super(SUBTYPE, name, description, driverConfiguration, displayType, image);
    }


    @Override
    public String setSubType(String subType) {
        // Only the exact "_S" subtype string sets the extension, and any other value clears it.
        // subType must be non-null, because equals is called on it.
        if (subType.equals("GD_STARSIGN_CRYPTO_USB_TOKEN_S")) {
            subtypeExtension = "_S";
        } else {
            subtypeExtension = null;
        }
        return getSubType();
    }


    @Override
    public int getIndex() {
        // Only when getSubType equals SUBTYPE is maxIndex reported: 1 for two devices, 0 after a
        // single-device open or create. Any other subtype reports 0.
        return SUBTYPE.equals(getSubType()) ? maxIndex : 0;
    }


    /**
     * Opens the security devices of this token.
     */
    @Override
    public SecurityDevice[] openSecurityDevice(TokenParamSpec[] tokenParamSpec) throws SecurityDeviceException {

        log.debug("++GdStarSignCryptoUsbToken->openSecurityDevice()");
        log.info("Security Device wird geoeffnet.");

        // The array length follows the spec count. An empty array makes sd[0] throw
        // ArrayIndexOutOfBoundsException, so at least one spec is required. With more than two
        // specs, the slots beyond index 1 stay null.
        SecurityDevice[] sd = new SecurityDevice[tokenParamSpec.length];

        sd[0] = SecurityDeviceFactory.openSecurityDevice(1, 3);

        if (sd.length > 1) {
            sd[1] = SecurityDeviceFactory.openSecurityDevice(1, 1);
        } else {
            // The value is lowered here and in createSecurityDevice only.
            maxIndex = 0;
        }

        log.debug("--GdStarSignCryptoUsbToken->openSecurityDevice()");
        return sd;
    }


    @Override
    public SecurityDevice[] createSecurityDevice(TokenParamSpec[] tokenParamSpec) throws SecurityDeviceException {
        log.info("Security Device wird erstellt.");

        SecurityDevice[] sd = new SecurityDevice[tokenParamSpec.length];

        // Mirrors openSecurityDevice with the same factory arguments, creating the devices instead
        // of opening them.
        sd[0] = SecurityDeviceFactory.createSecurityDevice(1, 3);

        if (sd.length > 1) {
            sd[1] = SecurityDeviceFactory.createSecurityDevice(1, 1);
        } else {
            maxIndex = 0;
        }
        return sd;
    }


    @Override
    public Image getImage() {
        return new Image(GdStarSignCryptoUsbToken.class.getResourceAsStream("/images/cut.png"));
    }


    @Override
    public String getDescription(Config config) {
        String schluessellaenge;
        SimpleVersion currentVersion = SimpleVersion.parse(config.getAppletVersion());
        // Example: an applet version below "00.01" gets an empty text, one from "00.01" up to but
        // excluding "01.00" gets "2048 Bit", and "01.00" or higher gets "3072 Bit".
        if (currentVersion.isLowerThan(minimum2KVersion)) {
            schluessellaenge="";
        } else if (currentVersion.isLowerThan(minimum3KVersion)) {
            schluessellaenge="2048 Bit";
        } else {
            schluessellaenge="3072 Bit";
        }
        // Any {0} placeholder in the base description receives the key-length text. trim removes
        // surrounding whitespace, for instance when the empty text sits at one end.
        return MessageFormat.format(super.getDescription(config), schluessellaenge).trim();
    }
}
