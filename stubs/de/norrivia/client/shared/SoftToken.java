/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared;

import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Softtoken: eine PKCS#12-Datei, deren Passwort die PIN ist.
 */
public class SoftToken extends GenericSecurityDevice {

    /**
     * @param device Pfad der PKCS#12-Datei; sie darf vor einer Registrierung noch fehlen
     */
    @Override
    public int init(TokenParamSpec device) throws SecurityDeviceException, IOException {
        bind(new File(device.getData()));
        if (p12File.exists() && !p12File.canRead()) {
            throw new FileNotFoundException("Keystore-Datei nicht lesbar: " + p12File);
        }
        return 0;
    }
}
