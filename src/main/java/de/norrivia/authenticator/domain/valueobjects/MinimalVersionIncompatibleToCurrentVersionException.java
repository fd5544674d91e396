/*
 * Unchecked exception for a version conflict. It holds no state, and both version getters return
 * null.
 */
package de.norrivia.authenticator.domain.valueobjects;

public final class MinimalVersionIncompatibleToCurrentVersionException extends RuntimeException {

    private static final long serialVersionUID = -2265554103773492938L;

    public String getRequestedMinimalVersion() {
        return null;
    }

    public String getCurrentVersion() {
        return null;
    }
}
