/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.conf.Config;

public final class PortalFactory {

    private PortalFactory() {
    }

    public static Portal buildPortal(Config config) {
        return new Portal(config);
    }

    public static NorriviaXmlSignature buildNorriviaXmlSignature() {
        return new NorriviaXmlSignature();
    }
}
