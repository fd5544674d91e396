/*
 * Wraps JavaFX concurrency in two helpers: one turns an existing Task into a Service, the other
 * runs a Callable on the application thread and blocks the caller until its result is ready.
 */
package de.norrivia.authenticator.javafx.controllers;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stellt Kapselungsmethoden bereit, um eine besser nutzbare API für die
 * Verwendung von JavaFX Tasks bzw. deren Threads anzubieten.
 */
public final class JfxServiceUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(JfxServiceUtil.class);

    public static <T> Service<T> serviceForTask(final Task<T> task) {
        // createTask returns the same Task object on every call, and a Task runs only once.
        return new Service<T>() {
            @Override
            protected Task<T> createTask() {
                return task;
            }
        };
    }

    public static <T> T executeUiChangingAction(Callable<T> callable) {
        FutureTask<T> runnable = new FutureTask<>(callable);
        // Must not be called on the application thread: get would then block the very thread that
        // has to run the task, so it would never finish.
        Platform.runLater(runnable);

        try {
            T actionResult = runnable.get();
            return actionResult;
        } catch (InterruptedException ie) {
            LOGGER.warn(ie.getMessage(), ie);
            // The interrupt flag is restored before rethrowing; both failure paths become
            // UnsupportedOperationException with the original exception as cause.
            Thread.currentThread().interrupt();
            throw new UnsupportedOperationException(ie);
        } catch (ExecutionException e) {
            throw new UnsupportedOperationException("Unexpected error", e);
        }
    }
}
