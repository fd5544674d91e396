/*
 * Unchecked exception that UiStateSingleton throws when a screen activation or reset task on the
 * FX thread fails.
 */
package de.norrivia.authenticator.javafx.usecases.uistate;

/**
 * A UI initialization exception
 * <p>
 */
public class UiInitializationException extends RuntimeException {

  protected UiInitializationException(String message) {
    super(message);
  }

  public UiInitializationException(String message, Throwable t) {
    super(message, t);
  }

}
