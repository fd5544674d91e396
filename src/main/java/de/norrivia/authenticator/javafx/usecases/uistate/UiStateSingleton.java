/*
 * Holds the screens controller and stage given to initialize and performs the screen and window
 * changes for UiState. Screen changes are wrapped in a FutureTask, posted with Platform.runLater
 * and awaited with get(), so the calling thread blocks until the FX thread has run them. If the
 * caller is interrupted, the interrupt flag is restored and the method returns without a result.
 * Window moves such as iconifying and sending to back go through doInUiThreadAfterDelay, a timer
 * followed by runLater, so they land after work already queued on the FX thread. Overlay, dispose
 * and clear calls are skipped when no controller is set.
 */
package de.norrivia.authenticator.javafx.usecases.uistate;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.crypto.exceptions.AuthenticatorInternalErrorException;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.valueobjects.MinimalAppletVersionIncompatibleToCurrentAppletVersionException;
import de.norrivia.authenticator.javafx.controllers.AbstractUseCaseScreen;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.ui.ControlledScreen;
import de.norrivia.authenticator.javafx.ui.ScreenSpec;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.ui.ButtonAction;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Administers the current ui state of the EA
 * <p>
 */
public class UiStateSingleton {

  private static final Logger LOGGER = LoggerFactory.getLogger(UiStateSingleton.class);

  /**
   * Set together with stage only by initialize; ensureInitialized checks that both are present.
   */
  private ScreensController screensController;
  private Stage stage;

  void initialize(final ScreensController rootController, final Stage stage) {
    if (rootController == null) {
      throw new IllegalArgumentException("rootController must not be null");
    }
    if (stage == null) {
      throw new IllegalArgumentException("stage must not be null");
    }
    this.screensController = rootController;
    this.stage = stage;
  }

  public <UC extends UseCase> ControlledScreen activateScreen(final ScreenSpec screenSpec,
      final UC useCase) {
    final ControlledScreen currentScreen = screensController.getCurrentScreen();
    // A running use case on the current screen is told it is cancelled before its screen is
    // removed from the stack.
    if (currentScreen instanceof AbstractUseCaseScreen<?> abstractUseCaseScreen) {
      final UseCase currentUseCase = abstractUseCaseScreen.getUseCase();
      if (currentUseCase != null) {
        currentUseCase.cancelledByUserStartingNewNorriviaOnlinePortalUseCase();
      }
    }

    clearScreenStack();
    ensureInitialized();
    // deiconify only schedules a timer here, so the window is raised after setScreen has returned
    // on this FX turn.
    final RunnableFuture<ControlledScreen> prepareStageRunnableFuture = new FutureTask<>(() -> {
      deiconify();
      return screensController.setScreen(screenSpec, useCase);
    });
    Platform.runLater(prepareStageRunnableFuture);
    // Must be called off the FX application thread, because get() waits for a task that runLater
    // queues behind the current FX event.
    try {
      return prepareStageRunnableFuture.get();
    } catch (InterruptedException ie) {
      LOGGER.warn(ie.getMessage(), ie);
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      // This exception is rethrown unwrapped so it reaches callers with its own type; every other
      // failure becomes a UiInitializationException.
      if (e.getCause() instanceof MinimalAppletVersionIncompatibleToCurrentAppletVersionException) {
        throw (MinimalAppletVersionIncompatibleToCurrentAppletVersionException) e.getCause();
      }
      throw new UiInitializationException(
          "Screen-Aktivierung gescheitert: " + e.getMessage(), e);
    }
    // Reached only after an interrupt; the caller then gets null.
    return null;
  }

  public void deiconify() {
    doInUiThreadAfterDelay(0, () -> {
      LOGGER.debug(Messages.get().d_MaximierenDesEA());

      if (!stage.isShowing()) {
        LOGGER.debug("showing stage");
        stage.show();
      }

      if (stage.isIconified()) {
        LOGGER.debug("deiconifying stage");
        stage.setIconified(false);
      }

      if (!stage.isFocused()) {
        LOGGER.debug("focussing stage");
        stage.requestFocus();
      }

      // Switching always-on-top on around toFront brings the window to the front without leaving
      // it pinned on top.
      stage.setAlwaysOnTop(true);
      stage.toFront();
      stage.setAlwaysOnTop(false);
    });
  }

  void resetAndToBackground() {
    ensureInitialized();
    final RunnableFuture<Void> prepareStageRunnableFuture = new FutureTask<>(() -> {
      screensController.clearScreenStackExceptMainScreen();
      stage.show();
      stage.requestFocus();

      return null;
    });
    Platform.runLater(prepareStageRunnableFuture);
    try {
      prepareStageRunnableFuture.get();
    } catch (InterruptedException ie) {
      LOGGER.warn(ie.getMessage(), ie);
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      throw new UiInitializationException(
          "Screen-Aktivierung gescheitert: " + e.getMessage(), e);
    }
    // The timer-based toBack is queued only after the task above has completed, so the window goes
    // back after it was shown and focused.
    toBackAfterDelay(0);
  }

  private void ensureInitialized() {
    final boolean stageInitialized = stage != null;
    final boolean rootControllerInitialized = screensController != null;
    // When exactly one of the two fields is set, the message lists both flags; when neither is
    // set, the generic message is used.
    if (stageInitialized != rootControllerInitialized) {
      final String message = String.format("Either stage and root controller are initialized or not. Current state: RootControllerInitialized: %s, stageInitialized: %s", rootControllerInitialized,
          stageInitialized);
      throw new IllegalStateException(message);
    }
    final boolean initializedCorrectly = rootControllerInitialized && stageInitialized;
    if (!initializedCorrectly) {
      throw new IllegalStateException("The UiState must be initialized before usage");
    }
  }

  public void requireAuthenticatorUpdate() {
    showWarningMessage(Messages.get().requireAuthenticatorUpdate());
  }

  public void mayRequireAuthenticatorUpdate() {
    showWarningMessage(
        Messages.get().mayRequireAuthenticatorUpdate(BaseConfiguration.getConfig().getAppVersionWithVersionInfo()));
  }

  private void showWarningMessage(final String message) {
    // If initialize was never called, the null controller fails inside the task, and the failure
    // surfaces as AuthenticatorInternalErrorException.
    final RunnableFuture<Void> showAlertRunnable = new FutureTask<>(() -> {
      screensController.clearScreenStackExceptMainScreen();
      deiconify();
      showMessageInOverlay(
          new Message()
              .withText(message)
              .withMessageType(MessageType.WARNING),
          new ButtonAction(Messages.get().dialogButtonConfirm())
      );

      return null;
    });
    Platform.runLater(showAlertRunnable);

    try {
      showAlertRunnable.get();
    } catch (InterruptedException ie) {
      LOGGER.warn(ie.getMessage(), ie);
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      throw new AuthenticatorInternalErrorException(e);
    }
  }

  public void requireAppletUpdate() {
    // Same sequence as showWarningMessage, with the applet-not-supported text: keep only the main
    // screen, raise the window, then show the warning with a confirm button.
    final RunnableFuture<Void> showAlertRunnable = new FutureTask<>(() -> {
      screensController.clearScreenStackExceptMainScreen();
      deiconify();
      showMessageInOverlay(
          new Message()
              .withText(Messages.get().m_AppletNotSupported())
              .withMessageType(MessageType.WARNING),
          new ButtonAction(Messages.get().dialogButtonConfirm())
      );
      return null;
    });
    Platform.runLater(showAlertRunnable);

    try {
      showAlertRunnable.get();
    } catch (InterruptedException ie) {
      LOGGER.warn(ie.getMessage(), ie);
      Thread.currentThread().interrupt();
    } catch (ExecutionException e) {
      throw new AuthenticatorInternalErrorException(e);
    }
  }

  private void iconifyAfterDelay(final long delay) {
    doInUiThreadAfterDelay(delay, () -> stage.setIconified(true));
  }

  private void toBackAfterDelay(final long delay) {
    doInUiThreadAfterDelay(delay, () -> stage.toBack());
  }

  /**
   * delay is in milliseconds, as for Timer.schedule. Even with 0 the action never runs
   * synchronously; it always passes through the timer thread and then the FX queue.
   */
  private void doInUiThreadAfterDelay(final long delay, final Runnable runnable) {
    new Timer().schedule(
        new TimerTask() {
          @Override
          public void run() {
            Platform.runLater(() -> {
              runnable.run();
            });
          }
        },
        delay
    );
  }

  public void iconifyAfterDelayImmideatly() {
    // Unlike iconifyAfterDelay, this ignores whether a dialog is open.
    if (screensController.getConfig().getMinimizeAfterTask()) {
      LOGGER.debug(Messages.get().d_MinimierenDesEA("0"));
      iconifyAfterDelay(0);
    }
  }

  public void iconifyAfterDelay() {
    // Minimizing is skipped while a dialog is shown, and the delay is fixed at 0.
    if (screensController.getConfig().getMinimizeAfterTask() && !screensController.hasDialog()) {
      final long delay = 0;
      LOGGER.debug(Messages.get().d_MinimierenDesEA(String.valueOf(delay)));
      iconifyAfterDelay(delay);
    }
  }

  public void showMessageInOverlay(final Message message, final ButtonAction... runnables) {
    if (screensController != null) {
      screensController.showMessageInOverlay(message, runnables);
    } else {
      LOGGER.debug("Kein Screenscontroller zur Anzeige der Message verfügbar: {}", message);
    }
  }

  public void showMessageInOverlay(final Message message,
      final boolean disableMenu,
      final ButtonAction... runnables) {
    if (screensController != null) {
      // Unlike the other overload, nothing is logged when no controller is set; the third argument
      // is always passed as false.
      screensController.showMessageInOverlay(message, disableMenu, false, runnables);
    }
  }

  public void disposeTopScreen() {
    if (screensController != null) {
      screensController.disposeTopScreen();
    }
  }

  /**
   * Keeps the main screen; activateScreen also calls this before it sets a new screen.
   */
  public void clearScreenStack() {
    if (screensController != null) {
      screensController.clearScreenStackExceptMainScreen();
    }
  }
}
