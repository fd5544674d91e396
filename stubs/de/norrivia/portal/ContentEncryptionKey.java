/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

import de.norrivia.authenticator.conf.NorriviaReturnCode;

/**
 * Inhaltsschlüssel eines Dokuments, oder der Fehlercode, wenn er nicht ausgepackt werden konnte.
 */
public class ContentEncryptionKey {

    final String documentID;
    final byte[] key;
    final NorriviaReturnCode errorCode;

    public ContentEncryptionKey(String documentID, byte[] key, NorriviaReturnCode errorCode) {
        this.documentID = documentID;
        this.key = key;
        this.errorCode = errorCode;
    }
}
