/*
 * Opens portal pages in the system browser using URLs from the screens controller's configuration,
 * and logs each URL it opens. Most links get a "?port=N" query with the application's port.
 * Whenever a WTS URL is configured, it replaces the normal target for every link.
 */
package de.norrivia.authenticator.domain.valueobjects;

import de.norrivia.authenticator.domain.configuration.AuthenticatorConfiguration;
import de.norrivia.authenticator.javafx.MainApp;
import de.norrivia.authenticator.javafx.ui.ScreensController;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenURL {
	
	private static final Logger log = LoggerFactory.getLogger(OpenURL.class);
	
	
	public static void openLoginLink(ScreensController screensController) {
		String url = "";
		// Without a current token nothing is logged or opened.
		if (screensController.getConfig().getCurrentToken() != null) {
			String token_typ = "";
			// A display type of "Sicherheitsstick" in any letter case selects the
			// "sicherheitsstick" path; every other type selects "signaturkarte".
			if (screensController.getConfig().getCurrentToken().getDisplayType().equalsIgnoreCase("Sicherheitsstick")) {
				token_typ = "sicherheitsstick";
			} else {
				token_typ = "signaturkarte";
			}
			if (screensController.getConfig().istWtsUrlSet()) {
				// With a WTS URL a slash is inserted before the token path. The login URL is
				// joined with no slash, so for port 8080 the result is the login URL followed
				// directly by "signaturkarte?port=8080".
				url = screensController.getConfig().getWtsUrl() + "/" + token_typ + getPortParameter();
			} else {
				url = screensController.getConfig().getLoginUrl() + token_typ + getPortParameter();
			}
			log.info(getLogText(url));
			AuthenticatorConfiguration.getSystemHelper().openUrlString(url);
		}
	}
	
	private static String getLogText(String url) {
		return "Öffnen der URL [" + url + "] durch den Anwender";
	}

	public static void openRegistrierungLink(ScreensController screensController) {
		// The registration link gets no port parameter, and a WTS URL replaces it completely.
		String newUrl = screensController.getConfig().getRegistrierungUrl();
		if (screensController.getConfig().istWtsUrlSet()) {
			newUrl = screensController.getConfig().getWtsUrl();
		}
		log.info(getLogText(newUrl));
		AuthenticatorConfiguration.getSystemHelper().openUrlString(newUrl);
	}

	private static String getPortParameter() {
		return "?port=" + Integer.toString(MainApp.getPort());
	}

	public static void openKontoAktivierungLink(ScreensController screensController) {
		String url = screensController.getConfig().getKontoAktivierungUrl() + getPortParameter() ;
		if (screensController.getConfig().istWtsUrlSet()) {
			// In the WTS case the result has the form "<wtsUrl>/?port=N".
			url = screensController.getConfig().getWtsUrl() + "/" + getPortParameter();
		}
		log.info(getLogText(url));
		AuthenticatorConfiguration.getSystemHelper().openUrlString(url);
	}

	public static void openZertwechselLink(ScreensController screensController) {
		String url = screensController.getConfig().getZertwechselUrl() + getPortParameter();
		if (screensController.getConfig().istWtsUrlSet()) {
			url = screensController.getConfig().getWtsUrl() + "/" + getPortParameter();
		}
		log.info(getLogText(url));
		AuthenticatorConfiguration.getSystemHelper().openUrlString(url);
	}

	public static void openNorriviaFitLink(ScreensController screensController) {
		String url = "";
		// The port parameter is added only when the operating system is a Windows server;
		// otherwise the plain URL is used.
		if (MainApp.os.isWindowsServer())
			url = screensController.getConfig().getNorriviaFitUrl() + getPortParameter();
		else
			url = screensController.getConfig().getNorriviaFitUrl();
		
		if (screensController.getConfig().istWtsUrlSet()) {
			url = screensController.getConfig().getWtsUrl() + "/" + getPortParameter();
		}
		log.info(getLogText(url));
		AuthenticatorConfiguration.getSystemHelper().openUrlString(url);
	}

	public static void openFaqLink(ScreensController screensController) {
		String url = screensController.getConfig().getFaqUrl();
		// The FAQ URL is logged before a WTS URL can replace it, so the log shows the FAQ URL even
		// when the WTS URL is opened.
		log.info(getLogText(url));
		 
		if (screensController.getConfig().istWtsUrlSet()) {
			url = screensController.getConfig().getWtsUrl();
		}
		AuthenticatorConfiguration.getSystemHelper().openUrlString(url);
	}

}
