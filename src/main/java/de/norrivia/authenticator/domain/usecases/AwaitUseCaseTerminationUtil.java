/*
 * Blocks the calling thread until a use case result appears. It polls the result every 100 ms for
 * up to ten minutes and throws UseCaseTimeoutException if no result comes.
 */
package de.norrivia.authenticator.domain.usecases;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AwaitUseCaseTerminationUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(AwaitUseCaseTerminationUtil.class);
    private static final long TIMEOUT_IN_MS = TimeUnit.MINUTES.toMillis(10);
    public static final int POLLING_INTERVAL = 100;

    public static <T> T awaitUseCaseTerminationByRetrievingValue(Class<? extends UseCase> useCaseClass, UseCaseResult<T> useCaseResult) throws UseCaseTimeoutException,
            UseCaseCancelledByUserPressedCancelButtonException, UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException {
        // The deadline is fixed on entry at 600000 ms from now, which allows about 6000 polls of
        // 100 ms each.
        final long timeout = System.currentTimeMillis() + TIMEOUT_IN_MS;

        while (System.currentTimeMillis() < timeout) {
            final T result = useCaseResult.getResult();

            // A null result means the use case has not finished. The first non-null value is
            // returned without further checks.
            if (result != null) {
                return result;
            } else {
                try {
                    Thread.sleep(POLLING_INTERVAL);
                } catch (InterruptedException e) {
                    LOGGER.error("interrupted waiting for use case termination: " + e.getMessage(), e);
                    Thread.currentThread().interrupt();
                }
            }
        }

        LOGGER.error("Throw UseCaseTimeoutException after " + TIMEOUT_IN_MS + "ms of waiting without receiving a result.");
        throw new UseCaseTimeoutException(useCaseClass);
    }
}
