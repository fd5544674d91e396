/*
 * Binds a use case to a JavaFX screen and adds use-case-aware behaviour on top of AbstractScreen.
 * The use case lives in an observable property that setUseCase fills. Cancel, unhandled errors,
 * token initialisation and service message updates all read it back through getUseCase. During
 * token initialisation the success closure is wrapped: for an AbstractUseCase with a parameter
 * adapter, it runs only after the minimal applet version from the request parameters has been
 * checked. Service messages are shown on the screen and also stored as the use case state.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.AbstractUseCase;
import de.norrivia.authenticator.domain.usecases.State;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.usecases.UseCaseParameterAdapter;
import de.norrivia.authenticator.domain.valueobjects.MinimalAppletIDIncompatibleToCurrentAppletIDException;
import de.norrivia.authenticator.domain.valueobjects.MinimalAppletVersion;
import de.norrivia.authenticator.domain.valueobjects.MinimalAppletVersionIncompatibleToCurrentAppletVersionException;
import de.norrivia.authenticator.domain.valueobjects.MinimalVersionIncompatibleToCurrentVersionException;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.server.exceptions.GeneralErrorException;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;

import javafx.beans.property.SimpleObjectProperty;
import javafx.concurrent.Service;

/**
 * Abstract implementation of an UI Screen wrapping an UseCase.
 */
public abstract class AbstractUseCaseScreen<E extends UseCase> extends AbstractScreen {

    /**
     * the UseCase.
     */
    private final SimpleObjectProperty<E> useCaseProperty = new SimpleObjectProperty<>();

    /**
     * the Class wrapping the UseCase.
     */
    private Class<E> clazz;

    /**
     * Create a UseCase wrapping Screen.
     *
     * @param clazz
     *            the UseCase
     */
    public AbstractUseCaseScreen(final Class<E> clazz) {
        this.clazz = clazz;
    }

    @Override
    public void cancelForUnhandledThrowable(Throwable throwable) {
        // Records the failure in the use case result before the base class handles the throwable,
        // so the result carries a GeneralErrorException. Unlike cancel, this dereferences the use
        // case without a null check, so one must be set.
        getUseCase().getUseCaseResult().setFailed(new GeneralErrorException());
        super.cancelForUnhandledThrowable(throwable);
    }

    /*
     * (non-Javadoc)
     *
     * @see de.norrivia.authenticator.javafx.controllers.AbstractScreen#cancel()
     */
    @Override
    public void cancel() {
        // Cancelling works with or without a bound use case. With one, its name is logged and it
        // is told the user cancelled. Without one, the screen's class name is logged instead. In
        // both cases the main screen is shown afterwards.
        if (getUseCase() != null) {
            LOGGER.info("Benutzer hat die Aktion ({}) abgebrochen", getUseCase().getUseCaseName());
            getUseCase().cancelledByUserPressedCancelButton();
        } else {
            LOGGER.info("Benutzer hat die Aktion ({}) abgebrochen", getClass().getSimpleName());
        }

        goToMainScreen();
    }

    /**
     * Get the usecase this Screen is controlling.
     *
     * @return the usecase
     */
    public E getUseCase() {
        return useCaseProperty().get();
    }

    @Override
    public boolean initializeToken(Runnable successClosure, Runnable failClosure) {
        // Wraps successClosure before passing it to the base initialisation. Plain use cases, and
        // AbstractUseCases without a parameter adapter, go straight to successClosure. Those with
        // an adapter reach it only through the version check below, which throws instead of
        // calling it when the versions do not match.
        return super.initializeToken(() -> {
            if (getUseCase() instanceof AbstractUseCase) {
                AbstractUseCase abstractUseCase = (AbstractUseCase) getUseCase();
                UseCaseParameterAdapter useCaseParameterAdapter = abstractUseCase.getUseCaseParameterAdapter();
                if (null != useCaseParameterAdapter) {
                    ensureMinimalAppletVersionIsCompatibleWithCurrentAppletVersion(useCaseParameterAdapter, successClosure);
                    ensureAppletIsCompatibleWithCurrentApplet(useCaseParameterAdapter, successClosure);
                } else {
                    successClosure.run();
                }
            } else {
                successClosure.run();
            }
        }, failClosure);
    }

    /**
     * Runs successClosure only when the minimal applet version from the parameter adapter is
     * compatible. Both incompatibility exceptions are logged and rethrown to the caller, so
     * successClosure is skipped. A SecurityDeviceException is not rethrown; it is shown in an
     * overlay whose only button cancels this screen.
     */
    protected void ensureMinimalAppletVersionIsCompatibleWithCurrentAppletVersion(UseCaseParameterAdapter useCaseParameterAdapter, Runnable successClosure) {
        AuthenticatorConfiguration.getConfig().getCurrentToken().getSecurityDevice();
        MinimalAppletVersion minimalAppletVersionPortal = useCaseParameterAdapter.getMinAppletVersion();
        try {
            minimalAppletVersionPortal.ensureCompatibleWithCurrentVersion();
            // execute the success closure only when compatible
            successClosure.run();
        } catch (MinimalAppletVersionIncompatibleToCurrentAppletVersionException e) {
            logAppletVersionErrorAndCancelUseCase(e);
            // re-throw this very exception
            throw e;
        } catch (MinimalVersionIncompatibleToCurrentVersionException e) {
            logVersionErrorAndCancelUseCase(e);
            // re-throw this very exception
            throw e;
        } catch (SecurityDeviceException e1) {
            // not normally expected here; show the error message in an overlay
            UiState.showMessageInOverlay(findTokenFactory.get().user_Msg_Property(e1),
                    new ButtonAction[]{MainApp.getMainContainer().getCancelBtn(this::cancel)});
        }
    }

    /**
     * Builds the log text from the exception's two values, e.g. requested 2.1 against current 2.0
     * gives "Minimal version 2.1 ... current version 2.0", and logs it with the exception
     * attached.
     */
    private void logVersionErrorAndCancelUseCase(MinimalVersionIncompatibleToCurrentVersionException e) {
        String appletVersion = e.getCurrentVersion();
        String minimalVersion = e.getRequestedMinimalVersion();
        String localizedMessage = String.format("Minimal version %s provided as request parameter is not compatible with current version %s", minimalVersion, appletVersion);
        LOGGER.error(localizedMessage, e);
    }

    private void ensureAppletIsCompatibleWithCurrentApplet(UseCaseParameterAdapter useCaseParameterAdapter, Runnable successClosure) {
        // currently performs no check
    }

    /**
     * Same as the method above, but reads the applet-specific minimal and current versions from
     * the exception.
     */
    private void logAppletVersionErrorAndCancelUseCase(MinimalAppletVersionIncompatibleToCurrentAppletVersionException e) {
        String appletVersion = e.getAppletVersion();
        String minimalVersion = e.getMinimalAppletVersion();
        String localizedMessage = String.format("Minimal applet version %s provided as request parameter is not compatible with current applet version %s", minimalVersion,
                appletVersion);
        LOGGER.error(localizedMessage, e);
    }

    /**
     * Logs the requested and current application IDs, then marks the use case as cancelled by the
     * user, and finally rethrows the same exception to the caller.
     */
    private void logApplicationSIDErrorAndCancelUseCase(MinimalAppletIDIncompatibleToCurrentAppletIDException e) throws MinimalAppletIDIncompatibleToCurrentAppletIDException {
        String appletVersion = e.getCurrentID();
        String minimalVersion = e.getRequestedMinimalID();
        String localizedMessage = String.format("Minimal Application ID %s provided as request parameter is not compatible with current Application ID %s", minimalVersion, appletVersion);
        LOGGER.error(localizedMessage, e);
        getUseCase().cancelledByUserPressedCancelButton();
        throw e;
    }

    /**
     * Set the UseCase wrapped by this Screen.
     *
     * @param useCase
     *            the UseCase to bind to this screen
     */
    public void setUseCase(E useCase) {
        useCaseProperty().set(useCase);
    }

    /**
     * Each change of the service message becomes a State of the use case. The worker state is
     * mapped to a StateType, and changes with no mapping (null) are ignored. Otherwise the message
     * is shown with that type's message type and stored as the use case state.
     */
    @Override
    void bindServiceMessages(Service<?> service) {
        // setzt den Status nach Message-Änderung
        service.messageProperty().addListener((observable, oldMessage, newMessage) -> {
            State.StateType stateType = State.StateType.fromWorkerState(service.stateProperty().get());
            if (stateType == null) {
                return;
            }
            showMessage(new Message().withText(newMessage).withMessageType(stateType.getMessageType()));
            getUseCase().setState(new State(stateType, false, newMessage));
        });
    }

    /**
     * Exposes the property itself so callers can bind to it or listen for the use case being
     * replaced. getUseCase and setUseCase both go through it.
     */
    public SimpleObjectProperty<E> useCaseProperty() {
        return useCaseProperty;
    }

}
