/*
 * Turns failures from background workers and use cases into feedback on the screen and into
 * use-case callbacks. unexpectedErrorHandler returns a WorkerStateEvent handler, which takes the
 * worker's exception and passes it to the public handleUiError. That method first unwraps a
 * CryptoException whose cause is a SecurityDeviceException. It then dispatches through an if-else
 * chain in which the first matching type wins. The private handlers log the error, show a warning,
 * error or overlay on the screen, notify the UseCase through handleUnexpectedError, decryptFailed
 * or cancelledByUserPressedCancelButton, and usually re-enable the menu button.
 */
package de.norrivia.authenticator.javafx.controllers;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.crypto.exceptions.AuthenticatorInternalErrorException;
import de.norrivia.authenticator.crypto.exceptions.CertificateSigningRequestGenerationFailedException;
import de.norrivia.authenticator.crypto.exceptions.CryptoException;
import de.norrivia.authenticator.crypto.exceptions.DecryptFailedException;
import de.norrivia.authenticator.crypto.exceptions.SignFailedException;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.usecases.elsterfit.NorriviaFitUseCase;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.exceptions.AktionAbgebrochenException;
import de.norrivia.authenticator.javafx.exceptions.PukNichtZurKenntnisGenommenException;
import de.norrivia.authenticator.javafx.exceptions.RegistrierungAbgebrochenException;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.server.exceptions.DecryptFileException;
import de.norrivia.authenticator.server.exceptions.DownloadFileFailedException;
import de.norrivia.authenticator.server.exceptions.GeneralErrorException;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.SignaturkarteToken;
import de.norrivia.authenticator.token.exceptions.DeviceInitializationFailedException;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.client.shared.Constants;
import de.norrivia.client.shared.exceptions.CryptoProviderException;
import de.norrivia.client.shared.exceptions.InvalidDeviceException;
import de.norrivia.client.shared.exceptions.PinIncorrectException;
import de.norrivia.client.shared.exceptions.PinLenRangeException;
import de.norrivia.client.shared.exceptions.PinLockedException;
import de.norrivia.client.shared.exceptions.SecurityDeviceException;
import de.norrivia.client.shared.exceptions.TokenAccessException;
import de.norrivia.portal.exceptions.PortalConnectionException;
import de.norrivia.portal.exceptions.PortalException;

import java.security.cert.CertificateException;
import java.util.Optional;
import java.util.logging.Level;

import javafx.concurrent.Worker;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class UiErrorHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(UiErrorHandler.class);

    /**
     * The order of the instanceof checks matters: an exception that is an instance of several
     * listed types is handled only by the first branch that matches. Types that are not listed
     * reach the fallback, which logs the error and calls handleUnknownError.
     */
    public static void handleUiError(Throwable throwable, final AbstractScreen screen, final UseCase useCase) {

        // Only one level is unwrapped. A device error wrapped in a CryptoException is therefore
        // dispatched by the device error's own type, for example to the PIN or
        // SecurityDeviceException branches.
        if (throwable instanceof CryptoException
                && throwable.getCause() instanceof SecurityDeviceException) {
            throwable = throwable.getCause();
        }

        if (throwable instanceof PinIncorrectException
                || throwable instanceof PinLenRangeException
                || throwable instanceof TokenAccessException) {
            handlePinIncorrectPinRangeTokenaccessException(throwable, screen, useCase);

        } else if (throwable instanceof DeviceInitializationFailedException) {
            handleDeviceInitializationFailedException(throwable, screen, useCase);

        } else if (throwable instanceof PortalException) {
            handlePortalException(throwable, screen, useCase);

        } else if (throwable instanceof RegistrierungAbgebrochenException
                || throwable instanceof PukNichtZurKenntnisGenommenException
                || throwable instanceof AktionAbgebrochenException) {
            handleDiverseAbbruchException(throwable, screen, useCase);

        } else if (throwable instanceof CertificateSigningRequestGenerationFailedException) {
            handleCertificateSigningRequestGenerationFailedException(throwable, screen);

        } else if (throwable instanceof PinLockedException) {
            handlePinLockedException(screen);

        } else if (throwable instanceof DecryptFailedException) {
            handleDecryptFailedException(throwable, screen, useCase);

        } else if (throwable instanceof DecryptFileException) {
            handleDecryptFileException(throwable, screen, useCase);

        } else if (throwable instanceof DownloadFileFailedException) {
            handleDownloadFileFailedException(throwable, screen);

        } else if (throwable instanceof CryptoProviderException) {
            handleCryptoProviderException(throwable, screen);

        } else if (throwable instanceof InvalidDeviceException) {
            handleInvalidDeviceException(throwable, screen);

        } else if (throwable instanceof SignFailedException
                || throwable instanceof CertificateException
                || throwable instanceof SecurityDeviceException) {
            handleSignFailedExceptionCertificateExceptionSecurityDeviceException(throwable, screen, useCase);

        } else if (throwable instanceof IllegalStateException) {
            // IllegalStateException is neither logged nor passed to the use case. The user only
            // sees a fixed cancellation text in an error overlay.
            screen.showMessageInOverlay(new Message().withText("Die Aktion ist abgebrochen worden")
                    .withMessageType(MessageType.ERROR), true, true);

        } else if (throwable instanceof PortalConnectionException) {
            handlePortalConnectionException(throwable, screen, useCase);

        } else if (throwable instanceof AuthenticatorInternalErrorException) {
            handleAuthenticatorInternalErrorException(throwable, screen, useCase);
        } else {
            // handleUnknownError logs the same throwable again, so an unhandled error appears
            // twice in the log.
            LOGGER.error("Unbehandelter Fehler", throwable);
            handleUnknownError(throwable, screen, useCase);
        }

    }

    private static void handlePinIncorrectPinRangeTokenaccessException(Throwable throwable,
            final AbstractScreen screen, final UseCase useCase) {
        LOGGER.error("Aktion unterbrochen: " + throwable.getMessage(), throwable);
        // Drops the cached PIN of the current token so the rejected value is not used again.
        AuthenticatorConfiguration.getConfig().getCurrentToken().clearPinCache();

        String msg = "";
        if (!(screen.getConfig().getCurrentToken() instanceof SignaturkarteToken)) {
            try {
                if (AuthenticatorConfiguration.getCrypto().getPinStatus() == Constants.PinState.statusPreviousPinError) {
                    msg = " - " + Messages.get().e_pinWrongZweiVersuche();
                } else if (AuthenticatorConfiguration.getCrypto().getPinStatus()
                        == Constants.PinState.statusLockedIfPinError) {
                    msg = " - " + Messages.get().e_pinWrongEinVersuch();
                }
            } catch (SecurityDeviceException ex) {
                // A failure while reading the PIN status is only logged through java.util.logging,
                // and the handler carries on.
                java.util.logging.Logger.getLogger(UiErrorHandler.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

        final AbstractToken currentToken = AuthenticatorConfiguration.getConfig().getCurrentToken();

        // The warning reflects the token's current PIN state. Clearing and re-enabling the
        // password field lets the user type a new PIN.
        screen.checkPinStatusAndShowWarning(currentToken);
        screen.reEnableAndClearPasswordField();
        screen.enableMenuButton();
    }

    private static void handleDeviceInitializationFailedException(Throwable throwable, final AbstractScreen screen,
            final UseCase useCase) {
        LOGGER.error("Aktion unterbrochen: " + throwable.getMessage(), throwable);
        AuthenticatorConfiguration.getConfig().getCurrentToken().clearPinCache();
        // Messages.fromException supplies the user text. No use-case callback is made here, only
        // the PIN cache is cleared.
        screen.showWarning(Messages.fromException(throwable));
        screen.enableMenuButton();
    }

    private static void handlePortalException(Throwable throwable, final AbstractScreen screen,
            final UseCase useCase) {
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        PortalException e = (PortalException) throwable;
        // The exception's own message is preferred when it is non-null and not blank. Otherwise
        // the text from Messages.fromException is used. For example, error code 42 with message
        // "Timeout" gives "Portalaufruf gescheitert (Fehler 42): Timeout". A message that is null
        // or "  " with the same code shows the default text instead.
        Optional<String> exceptionMsg = Optional.ofNullable(e.getMessage());
        String defaultErrorMsg = Messages.fromException(e);
        String errorMsg = exceptionMsg.orElse(defaultErrorMsg);
        // erase the empty message, return the defaultErrorMsg
        errorMsg = (StringUtils.isBlank(errorMsg)) ? defaultErrorMsg : errorMsg;
        screen.showError("Portalaufruf gescheitert (Fehler " + e.getErrorCode() + "): " + errorMsg);
        useCase.handleUnexpectedError(throwable);
        screen.enableMenuButton();
    }

    private static void handleDiverseAbbruchException(Throwable throwable, final AbstractScreen screen,
            final UseCase useCase) {
        LOGGER.error("Aktion abgebrochen: " + throwable.getMessage(), throwable);
        screen.showError(Messages.fromException(throwable));
        // This is the cancellation path, so the use case gets its cancel callback instead of
        // handleUnexpectedError. The menu button is not re-enabled here.
        useCase.cancelledByUserPressedCancelButton();
    }

    private static void handleCertificateSigningRequestGenerationFailedException(final Throwable throwable,
            final AbstractScreen screen) {
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        // The exception message is passed both as the log text and as the shown text. It is logged
        // once with the stack trace and once without.
        showErrorMessageAndEnableMenuButton(throwable.getMessage(), throwable.getMessage(), screen);
    }

    private static void handlePinLockedException(final AbstractScreen screen) {
        // Nothing is logged here. The PIN warning uses the parent controller's token, not the
        // configured current token.
        screen.checkPinStatusAndShowWarning(screen.getParentController().getToken());
    }

    private static void handleDecryptFailedException(Throwable throwable, final AbstractScreen screen,
            final UseCase useCase) {
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        // The use case is notified first. The OK button's disable binding is then removed, because
        // JavaFX refuses to set a bound property directly.
        useCase.decryptFailed();
        screen.getOkButton().disableProperty().unbind();
        showErrorMessageAndEnableMenuButton(throwable.getMessage(), throwable.getMessage(), screen);
    }

    private static void handleDecryptFileException(Throwable throwable, final AbstractScreen screen,
            final UseCase useCase) {
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        // Unlike DecryptFailedException, this case is shown as a warning with the text from
        // Messages.fromException.
        screen.showWarning(Messages.fromException(throwable));
        useCase.decryptFailed();
        LOGGER.info(throwable.getMessage());
        screen.enableMenuButton();
    }

    private static void handleDownloadFileFailedException(Throwable throwable, final AbstractScreen screen) {
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        showErrorMessageAndEnableMenuButton(throwable.getMessage(), throwable.getMessage(), screen);
    }

    private static void handleCryptoProviderException(Throwable throwable, final AbstractScreen screen) {
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        final String errorMsg = throwable.getMessage();
        LOGGER.info(errorMsg);
        // The branch is chosen from the message text. A message that contains both "login failed"
        // and "0x00000001" shows the m_PinEinGabeZeitueberschreitung warning. Any other message
        // shows a certificate-renewal error when the screen is not a Signaturkarte, and a generic
        // token warning when it is. Every branch re-enables the menu button.
        if (errorMsg.contains("login failed") && errorMsg.contains("0x00000001")) {
            screen.showWarning(Messages.get().m_PinEinGabeZeitueberschreitung());
            screen.enableMenuButton();
        } else if (!screen.isSignaturkarte()) {
            screen.showError(Messages.get().certificatesRenewingFailedBecauseSecurityDeviceCouldNotBeInitialized());
            screen.enableMenuButton();
        } else {
            screen.showWarning("Es ist ein Fehler bei Verwendung des Tokens aufgetreten.");
            screen.enableMenuButton();
        }
    }

    private static void handleInvalidDeviceException(Throwable throwable, final AbstractScreen screen) {
        // Only an exact match of "find certificate failed" shows the certificate-not-found overlay
        // with the configured zertwechsel URL. Every other message is logged and shown with the
        // invalid-device text. The menu button is not re-enabled in either case.
        if (throwable.getMessage().equals("find certificate failed")) {
            final String url = screen.getConfig().getZertwechselUrl();
            screen.showMessageInOverlay(new Message().withText(Messages.get().certificateNotFoundMessage(url))
                    .withMessageType(MessageType.ERROR), true, false);
        } else {
            LOGGER.error("handleInvalidDeviceException", throwable);
            screen.showMessageInOverlay(new Message().withText(Messages.get().invalidDeviceException())
                    .withMessageType(MessageType.ERROR), true, true);
        }
    }

    private static void handleSignFailedExceptionCertificateExceptionSecurityDeviceException(Throwable throwable,
            final AbstractScreen screen, final UseCase useCase) {
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        LOGGER.info(throwable.getMessage());

        // A throwaway NorriviaFitUseCase with null arguments is built only to get its use-case
        // name. The names are compared without regard to case.
        final UseCase dummyUseCase = new NorriviaFitUseCase(null, null, null, null);
        if (useCase.getUseCaseName().equalsIgnoreCase(dummyUseCase.getUseCaseName())) {
            executingNorriviaFit(throwable, screen);
        } else {
            signaturFehler(throwable, screen);
        }
        screen.enableMenuButton();
    }

    private static void executingNorriviaFit(Throwable throwable, final AbstractScreen screen) {
        // Within the fit use case, only SignFailedException gets its own text.
        // CertificateException and SecurityDeviceException fall through to signaturFehler.
        if (throwable instanceof SignFailedException) {
            screen.showError(Messages.get().m_elsterfitFehlerBeimSignieren());
        } else {
            signaturFehler(throwable, screen);
        }
    }

    private static void signaturFehler(Throwable throwable, final AbstractScreen screen) {
        // A message containing both "Could not parse certificate" and "Empty input" shows the
        // certificate-not-found overlay. Otherwise getPinStatus serves as a probe. If it succeeds,
        // the generic signing error is shown. If it throws, the overlay text comes from
        // findTokenFactory for that new exception, not for the original throwable, and only the
        // main container's cancel button is offered.
        if (throwable.getMessage().contains("Could not parse certificate") && throwable.getMessage().contains(
                "Empty input")) {
            final String url = screen.getConfig().getZertwechselUrl();
            screen.showMessageInOverlay(new Message().withText(Messages.get().certificateNotFoundMessage(url))
                    .withMessageType(MessageType.ERROR), true, false);
        } else {
            try {
                AuthenticatorConfiguration.getCrypto().getPinStatus();
                screen.showError(Messages.get().fehlerBeimSignierenDerZufallszahl());
            } catch (Exception th) {
                UiState.showMessageInOverlay(AbstractScreen.findTokenFactory.get().user_Msg_Property(th),
                        new ButtonAction[]{MainApp.getMainContainer().getCancelBtn()});
            }
        }
    }

    private static void showErrorMessageAndEnableMenuButton(
            final String msg,
            final String exMessage,
            final AbstractScreen screen) {
        // This logs at error level without a stack trace. Callers that also log the throwable
        // produce two entries.
        LOGGER.error(msg);
        screen.showError(exMessage);
        screen.enableMenuButton();
    }

    private static void handlePortalConnectionException(final Throwable throwable, final AbstractScreen screen,
            final UseCase useCase) {
        // This branch writes nothing to the log. The use case, menu button and screen are handled
        // together in enableButtonsAndHandleException.
        screen.showError(Messages.fromException(throwable));
        enableButtonsAndHandleException(screen, useCase, throwable);
    }

    private static void handleUnknownError(final Throwable throwable, final AbstractScreen screen,
            final UseCase useCase) {
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        screen.showError(Messages.fromException(throwable));
        enableButtonsAndHandleException(screen, useCase, throwable);
    }

    private static void handleAuthenticatorInternalErrorException(Throwable throwable, final AbstractScreen screen,
            final UseCase useCase) {
        screen.showError(Messages.fromException(throwable));
        LOGGER.error("Aktion gescheitert: " + throwable.getMessage(), throwable);
        // The use case receives a new GeneralErrorException instead of the internal error, so only
        // the screen message reflects the original exception.
        enableButtonsAndHandleException(screen, useCase, new GeneralErrorException());
    }

    private static void enableButtonsAndHandleException(final AbstractScreen screen,
            final UseCase useCase, final Throwable throwable) {
        // The use case is told first, and then the menu button and the screen are re-enabled.
        useCase.handleUnexpectedError(throwable);
        screen.enableMenuButton();
        screen.reEnable();
    }

    public static EventHandler<WorkerStateEvent> unexpectedErrorHandler(final AbstractScreen screen,
            final UseCase useCase) {
        // The lambda calls the private overload that takes a WorkerStateEvent, because the
        // parameter's static type selects that overload.
        return event -> handleUiError(event, screen, useCase);
    }

    private static void handleUiError(WorkerStateEvent event, final AbstractScreen screen, final UseCase useCase) {
        final Worker worker = event.getSource();
        // The worker that fired the event supplies the exception it ended with, which then goes
        // through the normal dispatch.
        final Throwable throwable = worker.getException();
        handleUiError(throwable, screen, useCase);
    }
}
