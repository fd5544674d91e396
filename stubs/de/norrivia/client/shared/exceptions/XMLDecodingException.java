/*
 * ERSATZ der externen Bibliothek de.norrivia.client.shared (Sicherheitsgeräte), die hier nicht verfügbar ist.
 */
package de.norrivia.client.shared.exceptions;

/**
 * Das zu signierende XML ist nicht lesbar.
 */
public class XMLDecodingException extends SecurityDeviceException {

    private static final long serialVersionUID = 1L;

    public XMLDecodingException() {
        super();
    }

    public XMLDecodingException(String message) {
        super(message);
    }

    public XMLDecodingException(Throwable cause) {
        super(cause);
    }

    public XMLDecodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
