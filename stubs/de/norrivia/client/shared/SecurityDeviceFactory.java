/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.cuts.NorriviaStick2;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

/**
 * Erzeugt Geräte nach Typ und Untertyp: (0,0) Softtoken, (1,3) Sicherheitsstick 2, (1,x) älterer Sicherheitsstick,
 * (2,x) PKCS#11-Signaturkarte.
 */
public final class SecurityDeviceFactory {

    private SecurityDeviceFactory() {
    }

    public static SecurityDevice openSecurityDevice(int deviceType, int deviceSubType) throws SecurityDeviceException {
        return createSecurityDevice(deviceType, deviceSubType);
    }

    public static SecurityDevice createSecurityDevice(int deviceType, int deviceSubType) throws SecurityDeviceException {
        switch (deviceType) {
            case 0:
                return new SoftToken();
            case 1:
                return deviceSubType == 3 ? new NorriviaStick2() : new HardwareSecurityDevice("NorriviaStick");
            case 2:
                return new HardwareSecurityDevice("Signaturkarte");
            default:
                throw new SecurityDeviceException("Unbekannter Gerätetyp " + deviceType + "/" + deviceSubType);
        }
    }
}
