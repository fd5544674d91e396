/*
 * Unchecked exception carrying the name of a missing parameter. Only the name is stored, and no
 * message is set.
 */
package de.norrivia.authenticator.domain.valueobjects;

public class ParameterNotSetException extends RuntimeException {

    private static final long serialVersionUID = 1260155775193811597L;

    private final String parameterName;

    public ParameterNotSetException(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }
}
