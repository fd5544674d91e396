/*
 * Runnable-style callback whose run may throw the checked exception type T.
 */
package de.norrivia.authenticator.util;

@FunctionalInterface
public interface ThrowingRunnable<T extends Throwable> {

    /**
     * Callers must catch or declare T.
     */
    public void run() throws T;

}
