package de.norrivia.authenticator.util;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

/**
 * Hilfsmethoden für Hintergrund-Threads ohne geprüfte Exceptions.
 */
public final class ThreadHelper {

	/**
	 * Daemon threads, so pooled workers never keep the JVM alive.
	 */
	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});

	private ThreadHelper() {
	}

	/**
	 * Startet das Runnable in einem eigenen Daemon-Thread.
	 */
	public static Thread run(Runnable runnable) {
		// A new thread for each call; the pool is not used.
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	public static <T> Future<T> run(Callable<T> callable) {
		return EXECUTOR.submit(callable);
	}

	public static <T> T get(Future<T> future) {
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		} catch (ExecutionException e) {
			// Unchecked causes are rethrown as they are; checked exceptions and Errors are wrapped
			// in IllegalStateException.
			throw e.getCause() instanceof RuntimeException runtimeException ? runtimeException : new IllegalStateException(e.getCause());
		}
	}

	public static void join(Thread thread) {
		try {
			thread.join();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns, possibly before the thread has finished.
			Thread.currentThread().interrupt();
		}
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Interruption ends the sleep early and keeps the flag set.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Führt das Runnable nach der Verzögerung in einem Hintergrund-Thread aus (nicht im FX- oder Swing-Thread).
	 */
	public static void invokeLater(Runnable runnable, Duration delay) {
		// Holds a whole thread for the length of the delay.
		run(() -> {
			sleep(delay.toMillis());
			runnable.run();
		});
	}

	/**
	 * Wartet, bis die Bedingung erfüllt ist.
	 *
	 * @throws TimeoutException wenn sie bis zum Ablauf der Zeit nicht erfüllt ist
	 */
	public static void waitFor(BooleanSupplier condition, Duration timeout) throws TimeoutException {
		long end = System.nanoTime() + timeout.toNanos();
		// The condition is checked at least once, even with a zero timeout, then every 50 ms. The
		// wait can overshoot by up to one interval.
		while (!condition.getAsBoolean()) {
			if (System.nanoTime() > end) {
				throw new TimeoutException("Bedingung nicht erfüllt nach " + timeout);
			}
			sleep(50);
		}
	}

	/**
	 * Führt den Aufruf im JavaFX-Thread aus und wartet auf das Ergebnis.
	 */
	public static <T> T platformAwait(Callable<T> callable) {
		// On the FX thread the call runs directly. Waiting for runLater there would block the very
		// thread that has to run it.
		if (Platform.isFxApplicationThread()) {
			try {
				return callable.call();
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(callable.call());
			} catch (Exception e) {
				result.completeExceptionally(e);
			}
		});
		// Checked exceptions from the callable come back wrapped in IllegalStateException; runtime
		// exceptions come back unchanged.
		return get(result);
	}
}
