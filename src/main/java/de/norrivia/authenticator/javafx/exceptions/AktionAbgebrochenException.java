/*
 * Unchecked exception declaring no members; only the implicit no-argument constructor exists.
 */
package de.norrivia.authenticator.javafx.exceptions;

public class AktionAbgebrochenException extends RuntimeException {

}
