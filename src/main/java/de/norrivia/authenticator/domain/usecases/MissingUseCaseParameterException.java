/*
 * Unchecked exception for a required use case parameter that was not provided. The factory method
 * builds the message from the parameter key and the request URL, and keeps the key for
 * getParameterName.
 */
package de.norrivia.authenticator.domain.usecases;

public class MissingUseCaseParameterException extends RuntimeException {

    private static final long serialVersionUID = 3026464652074236003L;

    private final String parameterName;

    private MissingUseCaseParameterException(String message, String parameterName) {
        super(message);
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }

    public static MissingUseCaseParameterException createMissingUseCaseParameterException(final String parameterKey, final String requestUrl) {
        final String messagePattern = "The parameter %s is required for url %s but was not provided";
        // Example: key "pin" and URL "/auth" give "The parameter pin is required for url /auth but
        // was not provided".
        final String message = String.format(messagePattern, parameterKey, requestUrl);
        return new MissingUseCaseParameterException(message, parameterKey);
    }
}
