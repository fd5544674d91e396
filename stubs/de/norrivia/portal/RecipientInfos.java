/*
 * PLATZHALTER der Portal-Client-Bibliothek de.norrivia.portal (Mein NORRIVIA), die hier nicht verfügbar ist.
 */
package de.norrivia.portal;

/**
 * Die RecipientInfos (DER, SET OF RecipientInfo) eines verschlüsselten Dokuments.
 */
public class RecipientInfos {

    private final String filename;
    private final byte[] recipientInfos;
    private final String contentEncryptionAlgorithmIdentifier;

    RecipientInfos(String filename, byte[] recipientInfos, String contentEncryptionAlgorithmIdentifier) {
        this.filename = filename;
        this.recipientInfos = recipientInfos;
        this.contentEncryptionAlgorithmIdentifier = contentEncryptionAlgorithmIdentifier;
    }

    public byte[] getRecipientInfos() {
        return recipientInfos;
    }

    public String getFilename() {
        return filename;
    }

    /** Die Dokument-ID ist der Dateiname. */
    public String getDocumentID() {
        return filename;
    }

    public String getContentEncryptionAlgorithmIdentifier() {
        return contentEncryptionAlgorithmIdentifier;
    }
}
