package de.norrivia.authenticator.util;

/**
 * Ersatz für java.util.function.Consumer - mit Unterstützung für eine Exception.
 */
@FunctionalInterface
public interface ThrowingConsumer<T, E extends Throwable> {

    /**
     * E may be any Throwable, so the caller has to handle or declare whatever type is bound here.
     */
    void accept(T obj) throws E;

}
