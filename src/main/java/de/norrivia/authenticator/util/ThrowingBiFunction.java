package de.norrivia.authenticator.util;

/**
 * Ersatz für java.util.function.BiFunction - mit Unterstützung für eine Exception.
 */
@FunctionalInterface
public interface ThrowingBiFunction<A, B, C, E extends Exception> {

    /**
     * E is bounded by Exception, so Errors and other non-Exception Throwables cannot be declared
     * here.
     */
    C apply(A a, B b) throws E;

}
