/*
 * Unchecked exception carrying the name of a rejected parameter. Only the name is stored, and no
 * message is set.
 */
package de.norrivia.authenticator.domain.valueobjects;

public class InvalidParameterException extends RuntimeException {

    private static final long serialVersionUID = -5716631948867398987L;

    private final String parameterName;

    public InvalidParameterException(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }
}
