package de.norrivia.authenticator.util;

/**
 * Ersatz für Callable - mit Unterstützung für eine Exception.
 */
@FunctionalInterface
public interface ThrowingCallable<E, T extends Throwable> {

    /**
     * Führt den Inhalt dieses Callables aus.
     */
    public E call() throws T;

}
