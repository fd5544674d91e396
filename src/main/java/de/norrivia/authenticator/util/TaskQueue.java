package de.norrivia.authenticator.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Führt alle Aufgaben nacheinander in einem eigenen Thread aus (Zugriff auf ein Sicherheitstoken aus nur einem Thread).
 * Eine Exception der Aufgabe wird unverändert weitergeworfen.
 */
public class TaskQueue {

	private volatile Thread worker;
	/**
	 * A single thread runs tasks one at a time in submission order. The factory records that
	 * thread so call can detect calls made from inside a task.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
		worker = new Thread(runnable, "TaskQueue");
		worker.setDaemon(true);
		return worker;
	});

	/**
	 * Führt den Aufruf im Thread der Warteschlange aus und wartet auf das Ergebnis.
	 */
	public <R> R call(Callable<R> callable) {
		// A call from inside a task runs inline. Submitting it would deadlock, since the only
		// worker would wait on its own future.
		if (Thread.currentThread() == worker) {
			try {
				return callable.call();
			} catch (Exception e) {
				throw TaskQueue.<RuntimeException>sneakyThrow(e);
			}
		}
		Future<R> future = executor.submit(callable);
		try {
			return future.get();
		} catch (ExecutionException e) {
			// The task's own exception, checked ones included, is rethrown unwrapped.
			throw TaskQueue.<RuntimeException>sneakyThrow(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			// Restores the caller's interrupt flag and interrupts the running task.
			future.cancel(true);
			throw new IllegalStateException(e);
		}
	}

	public <T extends Throwable> void run(ThrowingRunnable<T> runnable) throws T {
		call(() -> {
			try {
				runnable.run();
			} catch (Throwable t) {
				throw TaskQueue.<RuntimeException>sneakyThrow(t);
			}
			return null;
		});
	}

	public void cancel() {
		// After this, submit throws RejectedExecutionException, so every later call fails.
		executor.shutdownNow();
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> E sneakyThrow(Throwable t) throws E {
		throw (E) t;
	}
}
