package de.norrivia.authenticator.utils;

import de.norrivia.client.shared.exceptions.PinErrorException;
import de.norrivia.portal.exceptions.PortalConnectionException;

import java.io.IOException;

/**
 * Utilities zur Behandlung von Exceptions
 *
 */
public class ExceptionHelper {

    /**
     * Bestimmt ob sich im causeStack eine PinErrorException befindet
     *
     * @param throwable
     * @return die gefundene Exception oder {@code null} wenn nicht
     */
    public static PinErrorException getPinErrorException(final Throwable throwable) {
        return findThrowable(throwable, PinErrorException.class);
    }

    /**
     * Bestimmt ob sich im causeStack eine IOException befindet
     *
     * @param throwable
     * @return die gefundene Exception oder {@code null} wenn nicht
     */
    public static IOException getIOException(final Throwable throwable) {
        return findThrowable(throwable, IOException.class);
    }

    /**
     * Bestimmt ob sich im causeStack eine PortalConnectionException befindet
     *
     * @param throwable
     * @return die gefundene Exception oder {@code null} wenn nicht
     */
    public static PortalConnectionException getPortalException(final Throwable throwable) {
        return findThrowable(throwable, PortalConnectionException.class);
    }

    /**
     * Walks the cause chain depth-first and returns the first match, starting with the throwable
     * itself. Subclasses of targetClass match too. throwable must not be null; otherwise getCause
     * throws. If nothing matches before the end of the chain, this returns null.
     */
    private static <E extends Throwable> E findThrowable(final Throwable throwable, final Class<E> targetClass) {
        if (targetClass.isInstance(throwable)) {
            return targetClass.cast(throwable);
        } else if (throwable.getCause() != null) {
            return findThrowable(throwable.getCause(), targetClass);
        } else {
            return null;
        }
    }
}
