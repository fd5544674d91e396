package de.norrivia.authenticator.util;

/**
 * Ersatz für java.util.function.Supplier - mit Unterstützung für eine Exception.
 */
@FunctionalInterface
public interface ThrowingSupplier<A, E extends Exception> {

    /**
     * E is bounded by Exception, so get cannot declare Errors or raw Throwable.
     */
    A get() throws E;
    
}
