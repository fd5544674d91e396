/*
 * Handles GET requests from a local browser: it validates the request, runs the use case mapped to
 * its URL, and returns either an HTML page or a redirect back to the portal. doGet works in two
 * phases. The first checks where the request comes from, the parameters and the minimal version.
 * Failures there get a plain HTTP error, or a portal redirect with a return code if the redirect
 * URL is known. The second phase creates the use case, hands it to the UI and waits for its
 * result. Every exception in that phase becomes a portal redirect carrying a NorriviaReturnCode.
 */
package de.norrivia.authenticator.server.servlets.framework;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.BaseConfiguration;
import de.norrivia.authenticator.conf.NorriviaReturnCode;
import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.domain.usecases.MissingUseCaseParameterException;
import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserPressedCancelButtonException;
import de.norrivia.authenticator.domain.usecases.UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException;
import de.norrivia.authenticator.domain.usecases.UseCaseFactory;
import de.norrivia.authenticator.domain.usecases.UseCaseParameterAdapter;
import de.norrivia.authenticator.domain.usecases.UseCaseTimeoutException;
import de.norrivia.authenticator.domain.usecases.autosubmitformpage.AutoSubmitFormHtmlPage;
import de.norrivia.authenticator.domain.usecases.elsterfit.NorriviaFitUseCase;
import de.norrivia.authenticator.domain.valueobjects.InvalidParameterException;
import de.norrivia.authenticator.domain.valueobjects.MinimalAppletIDIncompatibleToCurrentAppletIDException;
import de.norrivia.authenticator.domain.valueobjects.MinimalAppletNotSetException;
import de.norrivia.authenticator.domain.valueobjects.MinimalAppletVersionIncompatibleToCurrentAppletVersionException;
import de.norrivia.authenticator.domain.valueobjects.MinimalVersion;
import de.norrivia.authenticator.domain.valueobjects.MinimalVersionIncompatibleToCurrentVersionException;
import de.norrivia.authenticator.domain.valueobjects.ParameterNotSetException;
import de.norrivia.authenticator.domain.valueobjects.RedirectUrl;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.UseCaseState;
import de.norrivia.authenticator.javafx.ui.ScreensController;
import de.norrivia.authenticator.javafx.usecases.uistate.UiState;
import de.norrivia.authenticator.server.exceptions.ActionIsDeprecatedException;
import de.norrivia.authenticator.server.servlets.RequestComesFromLocalHostEnsurer;
import de.norrivia.authenticator.server.servlets.RequestNotFromLocalHostException;
import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.ui.ButtonAction;
import de.norrivia.authenticator.util.ErrorCodeException;

import jakarta.servlet.ServletException;
import jakarta.servlet.annotation.WebServlet;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.io.PrintWriter;

import org.eclipse.jetty.http.HttpHeader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet("/NorriviaAuthenticator")
public class UseCaseProcessorServlet extends HttpServlet {

	private static final Logger LOGGER = LoggerFactory.getLogger(UseCaseProcessorServlet.class);

	private static final long serialVersionUID = 7892908290954904993L;

	/**
	 * Every path ends in exactly one response: an HTTP error, a redirect, or a written HTML page.
	 */
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

		// Turns off caching in browsers, HTTP/1.0 proxies and expiry handling, so a repeated call
		// reaches the servlet again instead of being served from a cache.
		resp.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
		resp.setHeader("Pragma", "no-cache");
		resp.setHeader("Expires", "0");

		LOGGER.info("Request to url {} arrived", req.getRequestURI());

		// Starts as null so the version handler below can tell whether parsing got far enough to
		// yield a redirect URL.
		UseCaseParameterAdapter useCaseParameterAdapter = null;
		String useCaseName;
		UseCase useCase;

		try {

			// This runs before the localhost check, so it also runs for requests that are later
			// rejected. No token being configured is allowed here.
			AbstractToken currentToken = BaseConfiguration.getConfig().getCurrentToken();
			if (currentToken != null) {
				currentToken.prepareNewUsecase();
			}

			// Throws RequestNotFromLocalHostException
			RequestComesFromLocalHostEnsurer.ensureRequestOriginatesFromLocalHost(req);
			// Throws MissingUseCaseParameterException
			useCaseParameterAdapter = UseCaseParameterAdapter.forRequest(req);
			ensureMinimalVersionIsCompatibleWithCurrentVersion(useCaseParameterAdapter);
			// These are placeholders. useaseName must be definitely assigned before the second
			// try, because the deprecated-action handler reads it. It stays empty if the failure
			// happens before the use case reports its name.
			useCaseName = "";
			useCase = null;
		} catch (RequestNotFromLocalHostException e) {
			String remoteHostAddress = e.getRemoteHostAddress();
			// The exception message is joined into the log pattern. The {} placeholder takes the
			// remote address, and SLF4J logs the trailing exception with its stack trace.
			LOGGER.error("Request from non localhost received. Source: {}:" + e.getMessage(), remoteHostAddress, e);

			// Answers with a 403 error page instead of a redirect, so no portal URL from this
			// request is followed.
			respondWithHttpError(resp, HttpServletResponse.SC_FORBIDDEN,
					"Only request from originating from localhost are allowed");
			return;
		} catch (MissingUseCaseParameterException e) {
			// The adapter could not be built, so there is no redirect URL and only a 400 error is
			// possible.
			String missingParameterName = e.getParameterName();
			LOGGER.error("Missing use case parameter: {}:" + e.getMessage(), missingParameterName, e);

			respondWithHttpError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing parameter " + missingParameterName);
			return;
		} catch (MinimalVersionIncompatibleToCurrentVersionException ex) {
			String message = String.format(Messages.get().requireAuthenticatorUpdate());
			LOGGER.error(message, ex);
			UiState.requireAuthenticatorUpdate();
			// The adapter is normally set by the time the version check runs. The null branch
			// falls back to a 400 when the failure came earlier.
			if (useCaseParameterAdapter != null) {
				sendErrorToPortal(resp, useCaseParameterAdapter.getRedirectUrl(),
						NorriviaReturnCode.EA_VERSION_NOT_SUPPORTED);
			} else {
				respondWithHttpError(resp, HttpServletResponse.SC_BAD_REQUEST, message);
			}
			return;
		} catch (MinimalAppletNotSetException ex) {
			// The three handlers below report parameter problems as 400 responses that name the
			// parameter. No redirect is sent for any of them.
			respondWithHttpError(resp, HttpServletResponse.SC_BAD_REQUEST, "Empty parameter minAppletVersion");
			return;
		} catch (ParameterNotSetException ex) {
			respondWithHttpError(resp, HttpServletResponse.SC_BAD_REQUEST, "Missing parameter " + ex.getParameterName());
			return;
		} catch (InvalidParameterException ex) {
			respondWithHttpError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid parameter " + ex.getParameterName());
			return;
		}

		// A non-null page is written as HTML. Null means the use case finished without a page, and
		// the request is redirected to the portal.
		AutoSubmitFormHtmlPage responseContent;
		try {
			// Sets the UTF-8 content type and the session before the use case runs, ahead of
			// anything written to the response.
			setResponseEncodingAndSessionHandling(req, resp);

			useCase = initializeUseCase(req, useCaseParameterAdapter);

			if (useCase != null) {

				// The token check runs before activation, so a use case that needs a token fails
				// before any UI is shown.
				if (useCase.requiresConfiguredToken()) {
					AuthenticatorConfiguration.ensureSecurityTokenIsConfigured();
				}

				useCaseName = useCase.getUseCaseName();

				// check if this is a deprecated action
				useCase.checkIsDepricated();

				// Hands the use case to the UI, then waits on it. Cancellation, timeout and
				// deprecation reach this method as the exceptions caught below.
				UseCaseState.activateUseCase(useCase);

				LOGGER.debug("UseCaseProcessorServlet doGet: Will await result from UseCase ...");

				responseContent = useCase.awaitResult();

				// The UI is iconified only here, after success. The error paths either reset the
				// UI or leave it as it is.
				if (useCase.iconifyUiAfterSuccess()) {
					UiState.iconifyAfterDelay();
				}
			} else {
				// A URL with no mapped use case class is treated as a version problem. The UI may
				// ask for an update, and the portal receives EA_VERSION_NOT_SUPPORTED.
				responseContent = null;
				UiState.mayRequireAuthenticatorUpdate();
				sendErrorToPortal(resp, useCaseParameterAdapter.getRedirectUrl(),
						NorriviaReturnCode.EA_VERSION_NOT_SUPPORTED);
				return;
			}

		} catch (UseCaseCancelledByUserPressedCancelButtonException e) {

			// The first phase completed, so useCaseParameterAdapter is non-null in every handler
			// of this block.
			LOGGER.info("The use case " + e.getUseCaseClass().getSimpleName()
					+ " has been cancelled by the user pressing the cancel button.", e);

			// The cancel-button and timeout paths reset the UI and move it to the background. The
			// new-use-case path below leaves the UI state alone.
			UiState.resetAndToBackground();

			RedirectUrl redirectUrl = useCaseParameterAdapter.getRedirectUrl();
			sendErrorToPortal(resp, redirectUrl, NorriviaReturnCode.ABBRUCH_DURCH_FEHLER);

			return;
		} catch (UseCaseCancelledByUserStartingNewNorriviaOnlinePortalUseCaseException e) {
			LOGGER.info("The use case " + e.getUseCaseClass()
					+ " has been cancelled by the user starting a new Mein NORRIVIA use case.", e);

			// This cancellation ends in the same ABBRUCH_DURCH_FEHLER redirect as a cancel-button
			// press.
			RedirectUrl redirectUrl = useCaseParameterAdapter.getRedirectUrl();
			sendErrorToPortal(resp, redirectUrl, NorriviaReturnCode.ABBRUCH_DURCH_FEHLER);

			return;

		} catch (UseCaseTimeoutException e) {
			LOGGER.error("Use case {} timed out.", e.getUseCaseClass(), e);

			UiState.resetAndToBackground();

			RedirectUrl redirectUrl = useCaseParameterAdapter.getRedirectUrl();
			sendErrorToPortal(resp, redirectUrl, NorriviaReturnCode.ABBRUCH_DURCH_FEHLER);

			return;

		} catch (ActionIsDeprecatedException e) {

			// Clears the screen stack before the overlay appears, so the message shows on an empty
			// stack.
			UiState.clearScreenStack();

			LOGGER.error("Action is deprecated: [" + useCaseName + "]");

			// get NorriviaReturnCode
			NorriviaReturnCode errorCode = e.getErrorCode();

			// send redirect to let already running MeinNorrivia tab to redirect to failed site
			RedirectUrl redirectUrl = useCaseParameterAdapter.getRedirectUrl();
			// The redirect is set before the overlay is shown, so the portal tab can move to its
			// error page while the user reads the message.
			sendErrorToPortal(resp, redirectUrl, errorCode);

			// show error message
			final de.norrivia.authenticator.ui.ButtonAction ok_btn = ScreensController.getOKBtn(false, false);
			// The message shown comes from the exception itself, with a single OK button.
			UiState.showMessageInOverlay(Message.fromThrowable(e), new ButtonAction[] { ok_btn });

			return;

		} catch (ErrorCodeException e) {
			// The more specific handlers sit above this one. Java rejects a catch for a subtype
			// placed after its supertype, so any new handler for a subclass must go above.
			NorriviaReturnCode errorCode = e.getErrorCode();
			LOGGER.info(
					"A known error has occurred and has been handled " + "by sending the distinct error code {} "
							+ "to the norrivia online portal",
					errorCode, e);

			// send redirect to let already running MeinNorrivia tab to redirect to failed site
			RedirectUrl redirectUrl = useCaseParameterAdapter.getRedirectUrl();
			sendErrorToPortal(resp, redirectUrl, errorCode);

			return;
		} catch (MinimalAppletVersionIncompatibleToCurrentAppletVersionException e) {
			String appletVersion = e.getAppletVersion();
			String minimalAppletVersion = e.getMinimalAppletVersion();
			// The format arguments are the required minimum version first, then the installed
			// version.
			String message = String.format(Messages.get().e_AppletVersionNotSupported(), minimalAppletVersion,
					appletVersion);
			LOGGER.error(message, e);
			UiState.requireAppletUpdate();
			sendErrorToPortal(resp, useCaseParameterAdapter.getRedirectUrl(),
					NorriviaReturnCode.APPLET_VERSION_NOT_SUPPORTED);
			return;
		} catch (MinimalAppletIDIncompatibleToCurrentAppletIDException e) {
			// An applet ID mismatch reuses the applet-version message, the update prompt and
			// APPLET_VERSION_NOT_SUPPORTED.
			String currentID = e.getCurrentID();
			String requestedMinimalAppletID = e.getRequestedMinimalID();
			String message = String.format(Messages.get().e_AppletVersionNotSupported(), requestedMinimalAppletID,
					currentID);
			LOGGER.error(message, e);
			UiState.requireAppletUpdate();
			sendErrorToPortal(resp, useCaseParameterAdapter.getRedirectUrl(),
					NorriviaReturnCode.APPLET_VERSION_NOT_SUPPORTED);
			return;
		} catch (Exception e) {
			// if an unexpected exception (e.g. NPE) is thrown, we redirect to a general error
			LOGGER.error("Unexpected error: " + e.getMessage(), e);
			RedirectUrl redirectUrl = useCaseParameterAdapter.getRedirectUrl();
			sendErrorToPortal(resp, redirectUrl, NorriviaReturnCode.ALLGEMEINER_FEHLER);

			return;
		}

		if (responseContent != null) {
			String html = responseContent.renderToHtml();

			// Try-with-resources closes the writer after the page is written. This ends the
			// response body.
			try (PrintWriter writer = resp.getWriter()) {
				writer.write(html);
			} catch (IOException e) {
				String message = "Unexpected error writing html response " + "after the use case had been processed "
						+ "successfully: " + e.getMessage();
				// Wrapped unchecked because the status and headers may already be committed, so no
				// redirect can follow.
				throw new UnsupportedOperationException(message, e);
			}
		} else {

			// NorriviaFitUseCase gets a 303 with a hand-set Location header. All other use cases
			// go through sendRedirect, which the Servlet API sends as a 302.
			if (useCase instanceof NorriviaFitUseCase) {
				sendRedirectToPortal(resp, useCaseParameterAdapter.getRedirectUrl(),
						HttpServletResponse.SC_SEE_OTHER);
			} else {
				sendRedirectToPortal(resp, useCaseParameterAdapter.getRedirectUrl());
			}

		}

	}

	/**
	 * Returns null when UseCaseClassUrlMappings knows no class for the request. doGet turns that
	 * null into a version-not-supported redirect.
	 */
	private UseCase initializeUseCase(HttpServletRequest req, UseCaseParameterAdapter useCaseParameterAdapter) {
		Class<? extends UseCase> useCaseClass = UseCaseClassUrlMappings.useCaseClassForRequest(req);

		if (useCaseClass == null) {
			return null;
		}

		return UseCaseFactory.createUseCase(useCaseClass, useCaseParameterAdapter);
	}

	/**
	 * Delegates to the MinimalVersion built from the request. Its exceptions go up to the first
	 * try block in doGet.
	 */
	private void ensureMinimalVersionIsCompatibleWithCurrentVersion(
			UseCaseParameterAdapter useCaseParameterAdapter) {
		MinimalVersion minimalVersion = useCaseParameterAdapter.getMinVersion();
		minimalVersion.ensureCompatibleWithCurrentVersion();
	}

	/**
	 * In dieser Methode wird das Encoding der Response festgelegt. Zusätzlich wird das Session-Handling zwischen Browser
	 * und Authenticator sichergestellt. Eine neue Session wird nicht jedes Mal gebaut, wenn ein UseCase aufgerufen
	 * wird. Sondern die Instanz wird behalten, solange eine Session nicht abgelaufen ist oder laut Request nicht mehr
	 * als valide betrachtet wird.
	 *
	 * @param req Die Request des ausgehenden UseCases
	 * @param resp Die resultierende Response des UseCases
	 */
	private void setResponseEncodingAndSessionHandling(HttpServletRequest req, HttpServletResponse resp) {
		// Respond with UTF-8 encoding instead of the standard ISO-8859-1
		resp.setContentType("text/html;charset=utf-8");
		// Create a new session or reuse the existing session between Browser and Authenticator
		HttpSession oldSession = req.getSession(false);

		// Reuse is judged by age since creation, not by last access. A session created 16 minutes
		// ago is 960,000 ms old. That exceeds the 900,000 ms limit, so it is invalidated and
		// replaced even if it was used a moment ago.
		if (oldSession != null) {
			// milliseconds
			long maxAgeMilliseconds = (long) 15 * 60 * 1000;

			long ageSessionMilliseconds = System.currentTimeMillis() - oldSession.getCreationTime();
			boolean expired = ageSessionMilliseconds > maxAgeMilliseconds;

			// A session is kept only if the id the browser sent is still valid and the session has
			// not passed its age limit. Otherwise it is invalidated and a new one is created
			// below.
			if (req.isRequestedSessionIdValid() && (!expired)) {
				LOGGER.debug("Reuse valid and unexpired Session between Browser and Authenticator");
				return;
			} else {
				LOGGER.debug("Invalidate the expired or invalid Session between Browser and Authenticator.");
				oldSession.invalidate();
			}
		} else {
			LOGGER.debug("No Session established between Browser and Authenticator yet, will create one.");
		}

		LOGGER.debug("Create a new Session between Browser and Authenticator");
		// create session
		req.getSession(true);

	}

	/**
	 * Through the Servlet API, sendRedirect sets status 302, turns a relative URL into an absolute
	 * one and commits the response.
	 */
	private static void sendRedirectToPortal(HttpServletResponse httpServletResponse,
			RedirectUrl redirectUrl) {

		try {
			httpServletResponse.sendRedirect(redirectUrl.asString());
		} catch (IOException e) {
			String message = "Could not send redirect to back to http client: redirect url: %s ";
			message = String.format(message, redirectUrl);
			LOGGER.error(message + e.getMessage(), e);
			// Rethrown unchecked. When called from a handler in doGet, the exception leaves doGet
			// and reaches the container.
			throw new UnsupportedOperationException(message, e);
		}
	}

	/**
	 * Unlike the other overload, this only sets the status and the Location header. The URL is
	 * sent exactly as RedirectUrl renders it, and no body is written.
	 */
	private static void sendRedirectToPortal(HttpServletResponse httpServletResponse,
			RedirectUrl redirectUrl, int httpStatusCode) {
		LOGGER.debug("\u00dcberschreibe den HttpStatus der Response mit: " + httpStatusCode);
		httpServletResponse.setStatus(httpStatusCode);
		httpServletResponse.setHeader(HttpHeader.LOCATION.asString(), redirectUrl.asString());
	}

	private static void sendErrorToPortal(HttpServletResponse httpServletResponse, RedirectUrl redirectUrl,
			NorriviaReturnCode norriviaReturnCode) {
		// The return code travels inside the redirect URL, so the portal learns the outcome from
		// the URL it is sent to.
		RedirectUrl errorCodeUrl = redirectUrl.appendErrorCode(norriviaReturnCode);

		String redirectUrlWithAuthenticatorErrorCode = errorCodeUrl.asString();

		try {
			httpServletResponse.sendRedirect(redirectUrlWithAuthenticatorErrorCode);
		} catch (IOException e) {
			String message = "Could not send redirect to back to http client: redirect url: %s ";
			message = String.format(message, redirectUrlWithAuthenticatorErrorCode);
			LOGGER.error(message + e.getMessage(), e);
			throw new UnsupportedOperationException(message, e);
		}
	}

	/**
	 * sendError lets the container build the error page from the status and message, and commits
	 * the response. Any later write to the response has no effect.
	 */
	private static void respondWithHttpError(HttpServletResponse httpServletResponse,
			int httpStatusCode, String errorMessage) {

		try {
			httpServletResponse.sendError(httpStatusCode, errorMessage);
		} catch (IOException e) {
			String message = "Could not send error to back to http client: code: %d, message: %s";
			message = String.format(message, httpStatusCode, errorMessage);
			LOGGER.error(message + e.getMessage(), e);
			throw new UnsupportedOperationException(message, e);
		}
	}

}
