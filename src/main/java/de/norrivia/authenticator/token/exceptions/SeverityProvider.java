/*
 * Contract for objects, such as exceptions, that report a MessageType severity.
 */
package de.norrivia.authenticator.token.exceptions;

import de.norrivia.authenticator.javafx.controllers.MessageType;

public interface SeverityProvider {
    public MessageType getSeverity();
}
