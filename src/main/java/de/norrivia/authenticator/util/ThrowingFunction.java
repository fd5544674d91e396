package de.norrivia.authenticator.util;

/**
 * Ersatz für java.util.function.Function - mit Unterstützung für eine Exception.
 */
@FunctionalInterface
public interface ThrowingFunction<A, B, E extends Throwable> {

    /**
     * E may be any Throwable, unlike the Exception bound on the two-argument variant.
     */
    B apply(A a) throws E;

}
