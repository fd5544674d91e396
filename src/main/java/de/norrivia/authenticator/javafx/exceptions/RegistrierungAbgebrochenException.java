package de.norrivia.authenticator.javafx.exceptions;

/**
 * FIXME: Ist Semantisch falsch. Wenn ueberhaupt dann heisst es: RegistrierungsschrittAbgebrochenException.
 */
public class RegistrierungAbgebrochenException extends RuntimeException {

	private static final long serialVersionUID = 5576372233681968440L;

}
