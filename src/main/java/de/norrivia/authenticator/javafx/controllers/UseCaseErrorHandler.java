package de.norrivia.authenticator.javafx.controllers;

public interface UseCaseErrorHandler {

    /**
     * Implementierende Klassen können den Fehler sowohl behandeln als auch weiterleiten.
     *
     * @return <em>true</em> falls der Fehler behandelt wurde und nicht weitergeleitet werden soll
     */
    boolean handleException(AbstractPinUsageUseCaseScreen<?> screen, Throwable throwable);

}
