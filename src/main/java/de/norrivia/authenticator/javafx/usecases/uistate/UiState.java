/*
 * Static entry point that forwards every call to one shared UiStateSingleton, so all callers act
 * on the same screens controller and stage. initialize must run first. Without it, most screen and
 * window calls fail, while the overlay, dispose and clear calls do nothing.
 */
package de.norrivia.authenticator.javafx.usecases.uistate;

import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.ui.ControlledScreen;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.ui.ButtonAction;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Administers the current ui state of the EA
 * <p>
 */
public final class UiState {

  private static final UiStateSingleton UI_STATE_SINGLETON = new UiStateSingleton();

  /**
   * Both arguments must be non-null. A second call replaces the controller and stage for all later
   * calls.
   */
  public static void initialize(final ScreensController rootController,
      final Stage stage) {
    UI_STATE_SINGLETON.initialize(rootController, stage);
  }

  public static ControlledScreen activateScreen(final ScreenSpec screen,
      final UseCase<?> useCase) {
    return UI_STATE_SINGLETON.activateScreen(screen, useCase);
  }

  /**
   * Resets the screen stack and to background
   */
  public static void resetAndToBackground() {
    UI_STATE_SINGLETON.resetAndToBackground();
  }

  public static void iconifyAfterDelay() {
    UI_STATE_SINGLETON.iconifyAfterDelay();
  }

  public static void requireAuthenticatorUpdate() {
    UI_STATE_SINGLETON.requireAuthenticatorUpdate();
  }

  public static void mayRequireAuthenticatorUpdate() {
    UI_STATE_SINGLETON.mayRequireAuthenticatorUpdate();
  }

  public static void requireAppletUpdate() {
    UI_STATE_SINGLETON.requireAppletUpdate();
  }

  public static void showMessageInOverlay(final Message message,
      final ButtonAction... buttonDescription) {
    UI_STATE_SINGLETON.showMessageInOverlay(message, buttonDescription);
  }

  public static void showMessageInOverlay(final Message message,
      final boolean disableMenu,
      final ButtonAction... buttonDescription) {
    UI_STATE_SINGLETON.showMessageInOverlay(message, disableMenu, buttonDescription);
  }

  public static void iconifyAfterDelayImmideatly() {
    UI_STATE_SINGLETON.iconifyAfterDelayImmideatly();
  }

  public static void disposeOverlay() {
    UI_STATE_SINGLETON.disposeTopScreen();
  }

  public static void deiconify() {
    // Posts to the FX thread, where the singleton then schedules the actual stage changes through
    // a timer, so the window is raised only after both steps.
    Platform.runLater(() -> UI_STATE_SINGLETON.deiconify());
  }

  public static void clearScreenStack() {
    UI_STATE_SINGLETON.clearScreenStack();
  }

}
