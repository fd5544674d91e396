/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 * Hardware-Geräte (Sicherheitsstick, PKCS#11-Signaturkarte) werden nicht nachgebaut: dieser Platzhalter arbeitet mit derselben
 * PKCS#12-Logik auf der Datei <Verzeichnis>/<Gerätename>.p12 im Verzeichnis der System-Property "norrivia.hardwaretoken.dir".
 * Ohne dieses Verzeichnis findet init kein Gerät (NoSlotException).
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.NoSlotException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.io.File;
import java.io.IOException;

public class HardwareSecurityDevice extends GenericSecurityDevice {

    public static final String DIRECTORY_PROPERTY = "norrivia.hardwaretoken.dir";

    private final String deviceName;

    public HardwareSecurityDevice(String deviceName) {
        this.deviceName = deviceName;
    }

    @Override
    public int init(TokenParamSpec device) throws SecurityDeviceException, IOException {
        String directory = System.getProperty(DIRECTORY_PROPERTY);
        if (directory == null || !new File(directory).isDirectory()) {
            throw new NoSlotException("Kein Token gefunden (" + deviceName + ", " + device + ")");
        }
        bind(new File(directory, deviceName + ".p12"));
        return 0;
    }
}
