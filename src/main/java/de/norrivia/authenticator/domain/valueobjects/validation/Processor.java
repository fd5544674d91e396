/*
 * Runs queued Runnables one at a time on a single background thread, which polls the queue every
 * 100 ms while running. Two flags track whether a task is executing and whether the queue is
 * empty, and idleProperty combines them. Both flags change on the worker thread, so their
 * listeners run there.
 */
package de.norrivia.authenticator.domain.valueobjects.validation;

import java.util.List;
import java.util.Vector;

import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.ReadOnlyBooleanWrapper;

/**
 * Arbeitet Tasks sequentiell in einem eigenen Thread ab.
 *
 * Exception Handling außerhalb implementieren
 */
public class Processor {

  private final List<Runnable> taskQueue = new Vector<>();
  private final ReadOnlyBooleanWrapper executingTaskProperty = new ReadOnlyBooleanWrapper(false);
  private final ReadOnlyBooleanWrapper emptyQueueProperty = new ReadOnlyBooleanWrapper(true);
  private boolean shouldRun = false;

  public synchronized void start() {
    // A call while shouldRun is true returns without starting another thread.
    if (shouldRun) {
      return;
    }
    shouldRun = true;

    final Thread thread = new Thread(() -> {
      while (shouldRun) {
        if (taskQueue.isEmpty()) {
          try {
            Thread.sleep(100);
          } catch (final InterruptedException e) {
            // don't care
          }
        } else {
          executingTaskProperty.set(true);
          final Runnable task = taskQueue.remove(0);
          try {
            // A task that throws ends the loop and the thread once the finally block has updated
            // both flags.
            task.run();
          } finally {
            emptyQueueProperty.set(taskQueue.isEmpty());
            executingTaskProperty.set(false);
          }

        }
      }
    });
    thread.start();
  }

  public synchronized void addTask(final Runnable task) {
    // The empty flag is cleared before the task is queued, so idleProperty never reads true while
    // a task is waiting.
    emptyQueueProperty.set(false);
    taskQueue.add(task);
  }

  public void stop() {
    // The loop sees this only after its current sleep or task finishes; tasks still queued are not
    // run.
    shouldRun = false;
  }

  public BooleanBinding idleProperty() {
    return executingTaskProperty.getReadOnlyProperty().not().and(emptyQueueProperty);
  }
}
