/*
 * Manages the window's content as a stack of screens loaded from FXML files. Each screen's root
 * node sits in the StackPane children, and its loader sits at the same index in a parallel list.
 * Pushing a screen, popping the top one or clearing down to the bottom screen all go through a
 * fade that swaps the content while the pane is invisible. It also shows overlay messages,
 * optionally blocking the caller until a button is pressed, and builds the standard OK, Close,
 * Cancel and diagnostics buttons.
 */
package de.norrivia.authenticator.javafx.ui;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.DiagnosticsFacade;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.controllers.AbstractScreen;
import de.norrivia.authenticator.javafx.controllers.AbstractUseCaseScreen;
import de.norrivia.authenticator.javafx.controllers.GenericMessageScreen;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.ui.IExecutable;
import de.norrivia.authenticator.utils.FocusManager;
import de.norrivia.authenticator.utils.UiHelper;
import de.norrivia.portal.Portal;
import de.norrivia.portal.RequestToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.HostServices;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScreensController extends StackPane {

    private static final Logger log = LoggerFactory.getLogger(ScreensController.class);

    /**
     * Kept index-aligned with getChildren(): the loader at index i owns the node at child index i,
     * so both lists must be added to and removed from together.
     */
    private final List<FXMLLoader> fxmlLoaders = new ArrayList<>();

    private final Portal portal;
    private final Stage stage;
    private final Config config;
    private final ResourceBundle resourceBundle;
    private final HostServices hostServices;

    /**
     * Durations in milliseconds for the blend in doWithBlend: fade-out and fade-in when screens
     * are swapped, and a longer fade-in when the pane starts empty.
     */
    private static long FADE_OUT_TIME = 150;
    private static long FADE_IN_TIME = 150;
    private static long FIRST_SCREEN_FADE_IN_TIME = 300;

    public ScreensController(Stage stage,
                             Portal portal,
                             Config config,
                             ResourceBundle resourceBundle,
                             HostServices hostServices) {
        this.stage = stage;
        this.portal = portal;
        this.config = config;
        this.resourceBundle = resourceBundle;
        this.hostServices = hostServices;

        // Starts the pane at the stage's current size.
        setWidth(stage.getWidth());
        setHeight(stage.getHeight());

    }

    public Stage getStage() {
        return this.stage;
    }

    public Config getConfig() {
        return config;
    }

    public AbstractToken getToken() {
        return getConfig().getCurrentToken();
    }

    public Portal getPortal() {
        return portal;
    }

    public HostServices getHostServices() {
        return hostServices;
    }

    /**
     * Reads the value stored under "requestToken" in the stage's properties map and casts it, so
     * it is null if nothing was stored there.
     */
    public RequestToken getRequestToken() {
        return (RequestToken) this.stage.getProperties().get("requestToken");
    }

    public <CS extends ControlledScreen> CS setScreen(ScreenSpec screenEnum) {
        return setScreen(screenEnum, null);
    }

    /**
     * Loads the FXML, wires the controller to this controller and, for use-case screens, hands
     * over the use case. Then it queues the node to be pushed on top of the stack. It returns the
     * controller, or null if loading fails or yields no node.
     */
    public <CS extends ControlledScreen, UC extends UseCase> CS setScreen(ScreenSpec screenEnum, UC useCase) {
        try {
            FXMLLoader myLoader = new FXMLLoader(getClass().getResource(screenEnum.fxml()), resourceBundle);
            Node node = myLoader.load();
            // The controller type is not checked here; a mismatch with CS surfaces as a
            // ClassCastException at the caller.
            CS controlledScreen =  myLoader.getController();
            controlledScreen.setScreenController(this);
            if (controlledScreen instanceof AbstractUseCaseScreen<?>) {
                ((AbstractUseCaseScreen<UC>) controlledScreen).setUseCase(useCase);
            }
            if (node != null) {
                // The first callback enables the screen, calls onDisplay and sets up focus on a
                // later FX pulse. The second callback does nothing.
                controlledScreen.checkTokenIsInitialized(() -> Platform.runLater(() -> {
                    controlledScreen.enable();
                    controlledScreen.onDisplay();
                    new FocusManager(node); // Referenz, wenn man es braucht.
                }), () -> {});
                // The push itself is deferred by the fade-out in doWithBlend, so right after this
                // returns the new screen may not yet be the current screen.
                showNode(myLoader);
                return controlledScreen;
            } else {
                log.error("screen hasn't been loaded!");
            }

        } catch (IOException e) {
            log.error("screen hasn't been loaded!", e);
        } finally {
            // Runs on success and failure alike, after the push has been queued.
            resizeForBug(this.stage);
        }
        return null;

    }

    /**
     * On Linux only, moves the stage one unit right and straight back, leaving its position
     * unchanged.
     */
    private static void resizeForBug(Stage localStage) {
        if (OS.detect().isLinux()) {
            localStage.setX(localStage.getX() + 1.0);
            localStage.setX(localStage.getX() - 1.0);
        }
    }

    public void showMessageInOverlay(Message message, ButtonAction... runnables) {
        showMessageInOverlay(message, false, false, runnables);
    }

    /**
     * Does nothing unless the message says it should show. The overlay is built on the FX thread.
     * If blockMainThread is true, the calling thread polls every 500 ms until the overlay's button
     * callback clears the flag.
     */
    public void showMessageInOverlay(Message message, boolean disableMenu, boolean blockMainThread, ButtonAction... buttonActions) {
        if (message.shouldShow()) {
            AtomicBoolean mainThreadBlocked = new AtomicBoolean(blockMainThread);
            Platform.runLater(() -> {
                try {
                    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/GenericMessage.fxml"), resourceBundle);
                    fxmlLoader.load();
                    GenericMessageScreen messageScreen = fxmlLoader.getController();
                    messageScreen.setScreenController(this);
                    // The menu is disabled on the overlay regardless of the disableMenu argument.
                    messageScreen.setDisableMenu(true);
                    messageScreen.onDisplay();
                    messageScreen.setMessage(message);
                    List<ButtonAction> buttonActionsTemp = new ArrayList<>();
                    // The diagnostics button, when requested, always comes first, followed by the
                    // caller's buttons in their given order.
                    if (message.isShowDiagnostics()) {
                        buttonActionsTemp.add(MainApp.getMainContainer().getDiagnoseLogsBnt());
                    }
                    if (buttonActions != null && buttonActions.length > 0) {
                        buttonActionsTemp.addAll(List.of(buttonActions));
                    }
                    // The first argument is the callback that releases a caller blocked in the
                    // loop below.
                    messageScreen.setButtonActions(() -> mainThreadBlocked.set(false), buttonActionsTemp);
                    showNode(fxmlLoader);
                } catch (Exception e) {
                    log.error("Fehler bei der Anzeige der Nachricht: {}", message, e);
                }
            });
            // With blockMainThread false the flag starts false, so this loop is skipped and the
            // method returns at once.
            while (mainThreadBlocked.get()) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // An interrupt ends the wait by rethrowing as an unchecked exception.
                    throw new RuntimeException(e);
                }

            }
        }
    }

    public void disposeTopScreen() {
        disposeTopScreen(false);
    }
    public void disposeTopScreenAndReEnable() {
        disposeTopScreen(true);
    }
    /**
     * Pops the top screen, firing its disposed event, unless only one screen or none is on the
     * stack. With reEnableNewTopScreen the screen now on top is enabled again. The default and
     * cancel buttons of the new top node are restored in either case.
     */
    public void disposeTopScreen(boolean reEnableNewTopScreen) {
        if (getChildren().size() < 2) {
            return;
        }
        log.debug("removing top screen");
        doWithBlend(() -> {
            // Checked again because the removal runs only after the fade-out, and by then another
            // pop or a clear may already have shrunk the stack.
            if (getChildren().size() < 2) {
                return;
            }
            int lastIndex = getChildren().size() - 1;
            Node lastScreen = getChildren().get(lastIndex);
            // Removing by the same index from both lists keeps them aligned.
            FXMLLoader removedLoader = fxmlLoaders.remove(lastIndex);
            ControlledScreen removedControlledScreen = removedLoader.getController();
            removedControlledScreen.fireDisposed();
            getChildren().remove(lastScreen);
            resizeForBug(getStage());
            if (reEnableNewTopScreen) {
                //enable new top screen
                lastIndex = getChildren().size() - 1;
                if (lastIndex > -1) {
                    FXMLLoader nowFxmlLoader = fxmlLoaders.get(lastIndex);
                    if (nowFxmlLoader != null) {
                        Object controller = nowFxmlLoader.getController();
                        if (controller instanceof ControlledScreen newControlledScreen) {
                            newControlledScreen.enable();
                        } else {
                            // Thrown if the loader's controller is not a ControlledScreen.
                            throw new IllegalArgumentException("Das kann nicht sein");
                        }
                    }
                }
            }
            // getCurrentNode reads the loader list, which at this point already has the popped
            // entry removed.
            UiHelper.restoreDefaultAndCancelButton(getCurrentNode());
        });
    }

    /**
     * The top of the stack is the last loader; the result is empty when no screen has been pushed.
     */
    public Optional<FXMLLoader> getCurrentLoader() {
        if (this.fxmlLoaders.isEmpty()) {
            return Optional.empty();
        }
        int lastIndex = this.fxmlLoaders.size() - 1;
        return Optional.ofNullable(this.fxmlLoaders.get(lastIndex));
    }

    /**
     * Returns null on an empty stack; the element type is unchecked, as in setScreen.
     */
    public <E extends ControlledScreen> E getCurrentScreen() {
        return getCurrentLoader().<E>map(FXMLLoader::getController).orElse(null);
    }

    public <E extends Node> E getCurrentNode() {
        return getCurrentLoader().<E>map(FXMLLoader::getRoot).orElse(null);
    }

    public boolean hasDialog() {
        return false;
    }

    public void showConfig() {
        setScreen(ScreenSpec.CONFIG);
    }

    /**
     * The action returns false when it has cleared the stack back to the main screen, and true
     * otherwise. The iconify step runs after the clearing.
     */
    public static ButtonAction getOKBtn(boolean returnToMainScreen, boolean iconify) {
        return new ButtonAction(Messages.get().dialogButtonOK(),
                () -> {
                    if (returnToMainScreen) {
                        MainApp.getMainContainer().clearScreenStackExceptMainScreen();
                    }
                    if (iconify) {
                        UiState.iconifyAfterDelayImmideatly();
                    }
                    return !returnToMainScreen;
                });
    }

    public static ButtonAction getCloseBtn(boolean goToMainScreen, boolean iconify) {
        return new ButtonAction(Messages.get().dialogButtonClose(),
                () -> {
                    if (goToMainScreen) {
                        MainApp.getMainContainer().clearScreenStackExceptMainScreen();
                    }
                    if (iconify) {
                        UiState.iconifyAfterDelayImmideatly();
                    }
                    return !goToMainScreen;
                });
    }

    /**
     * Logs only at debug level, starts the diagnostics tool and returns false.
     */
    public ButtonAction getDiagnoseLogsBnt() {
        return new ButtonAction(Messages.get().diagnoseBtnShort(),
                () -> {
                    if (log.isDebugEnabled()) {
                        log.debug(Messages.get().diagnosetoolGestartet());
                    }
                    DiagnosticsFacade.startDiagnosticsTool();
                    return false;
                });
    }

    public ButtonAction getCancelBtn() {
        return getCancelBtn(true);
    }

    /**
     * When iconify is true, the cancel action ends with UiState.iconifyAfterDelay().
     */
    public ButtonAction getCancelBtn(boolean iconify) {
        return getCancelBtn(() -> {
            if (iconify) {
                UiState.iconifyAfterDelay();
            }
        });
    }


    /**
     * Cancels whatever screen is on top at click time, clears back to the main screen, then runs
     * the optional runnable and returns true. The button is flagged as the cancel action.
     */
    public ButtonAction getCancelBtn(final Runnable runnable) {
        return new ButtonAction(Messages.get().dialogButtonCancel(),
                new IExecutable() {
                    @Override
                    public boolean execute() {
                        getCurrentScreen().cancel();
                        MainApp.getMainContainer().clearScreenStackExceptMainScreen();
                        if (runnable != null) {
                            runnable.run();
                        }
                        return true;
                    }
                }).setCancelAction(true);
    }

    /**
     * Unlike getCancelBtn, this cancels the screen passed in rather than whichever screen is on
     * top when the button is pressed.
     */
    public ButtonAction getCancelScreenBtn(ControlledScreen screenToCancel) {
        return new ButtonAction(Messages.get().dialogButtonCancel(),
                () -> {
                    screenToCancel.cancel();
                    MainApp.getMainContainer().clearScreenStackExceptMainScreen();
                    return true;
                });
    }

    /**
     * Every screen is forced to a fixed 370 x 435 size before it is pushed. The contains check
     * keeps the same loaded node from being pushed twice.
     */
    private void showNode(FXMLLoader loader) {
        doWithBlend(() -> {
            Region node = loader.getRoot();

            // Setze fixe Abmessungen
            node.setMinWidth(370);
            node.setPrefWidth(370);
            node.setMaxWidth(370);

            node.setMinHeight(435);
            node.setPrefHeight(435);
            node.setMaxHeight(435);

            // Sichtbarkeit setzen
            node.setVisible(true);

            if (!getChildren().contains(node)) {
                getChildren().add(node);
                this.fxmlLoaders.add(loader);
            }
        });

    }

    /**
     * If screens are already shown, it fades opacity from 1 to 0 over 150 ms, runs the change at
     * the end of that fade, then fades back to 1 over 150 ms. On an empty pane it sets opacity to
     * 0, runs the change immediately and fades in over 300 ms.
     */
    private void doWithBlend(Runnable runnable) {
        DoubleProperty opacity = opacityProperty();

        if (!getChildren().isEmpty()) {
            try {
                //First fade out
                Timeline fadeOut =
                        new Timeline(
                                new KeyFrame(Duration.ZERO,
                                        new KeyValue(opacity, 1.0)),
                                new KeyFrame(new Duration(FADE_OUT_TIME),
                                        event -> {
                                            // The change runs on the FX thread when the fade-out
                                            // keyframe finishes, which is why every caller's work
                                            // is deferred.
                                            runnable.run();
                                            Timeline fadeIn =
                                                    new Timeline(
                                                            new KeyFrame(Duration.ZERO,
                                                                    new KeyValue(opacity, 0.0)),
                                                            new KeyFrame(new Duration(FADE_IN_TIME),
                                                                    new KeyValue(opacity, 1.0))
                                                    );
                                            fadeIn.play();

                                        },
                                        new KeyValue(opacity, 0.0)));
                fadeOut.play();
            } catch (Exception e) {
                // If building or starting the fade throws, the change runs immediately at full
                // opacity without animation.
                log.trace("Fehler beim Einblenden", e);
                setOpacity(1);
                runnable.run();
            }
        } else {
            setOpacity(0);
            runnable.run();
            //init Fade in (in the beginning no fade out)
            Timeline fadeIn =
                    new Timeline(
                            new KeyFrame(Duration.ZERO,
                                    new KeyValue(opacity, 0.0)),
                            new KeyFrame(new Duration(FIRST_SCREEN_FADE_IN_TIME),
                                    new KeyValue(opacity, 1.0))
                    );
            fadeIn.play();
        }
    }

    /**
     * Keeps only the bottom screen and its loader. The main screen's onDisplay runs through either
     * token callback. Every loader's controller, including the main screen's, gets fireDisposed
     * before the main screen is re-added.
     */
    public void clearScreenStackExceptMainScreen() {
        doWithBlend(() -> {
            if (getChildren().isEmpty()) {
                return;
            }
            // The bottom node and loader are saved before both lists are cleared so they can be
            // put back as the only entries.
            Node mainScreen = getChildren().get(0);
            FXMLLoader loader = fxmlLoaders.get(0);
            ControlledScreen controlledScreen = loader.getController();
            controlledScreen.checkTokenIsInitialized(controlledScreen::onDisplay, controlledScreen::onDisplay);
            getChildren().clear();
            fxmlLoaders.forEach(fxmlLoader -> {
                ((AbstractScreen)fxmlLoader.getController()).fireDisposed();
            });
            fxmlLoaders.clear();
            getChildren().add(mainScreen);
            fxmlLoaders.add(loader);
            UiHelper.restoreDefaultAndCancelButton((Parent) mainScreen);
        });
    }

    /**
     * Walks the stack from the bottom, so it returns the use case of the lowest use-case screen,
     * not the top one, or null if there is none.
     */
    public <E> UseCase<E> getCurrentUsecase() {
        return fxmlLoaders.stream()
                .map(FXMLLoader::getController)
                .filter(AbstractUseCaseScreen.class::isInstance)
                .map(AbstractUseCaseScreen.class::cast)
                .map(AbstractUseCaseScreen::getUseCase)
                .findFirst().orElse(null);
    }
}
