package de.norrivia.authenticator.javafx.services;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.javafx.exceptions.InvalidProxyException;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyTestService extends Service<Void> {

	private static final Logger log = LoggerFactory.getLogger(ProxyTestService.class);

	private final URL url;

	private final Config config;

	public ProxyTestService(URL url, Config config) {
		super();
		this.url = url;
		this.config = config;
	}

	/**
	 * Creates the task to be executed.
	 * 
	 * @return the task to be executed. Should not return {@code null}.
	 */
	@Override
	protected Task<Void> createTask() {
		Task<Void> task = new Task<Void>() {

			@Override
			protected Void call() throws Exception {
				tryExternalHost(url);
				return null;
			}
		};
		return task;
	}

	/**
	 * Versucht über den konfigurierten Proxy eine Verbindung zu einem
	 * externen Host aufzubauen und wirft eine Exception, wenn dies nicht
	 * erfolgreich war.
	 * 
	 * @param url
	 *            Url
	 * @throws InvalidProxyException
	 */
	private void tryExternalHost(URL url) {
		try {
			log.info("Proxy Test: Verbindungsaufbau zu " + url);
			// The request goes through the proxy that config chooses for this URL, so a success
			// shows that this proxy can reach the host.
			HttpURLConnection conn = (HttpURLConnection) url.openConnection(config.getProxy(url, true));
			// Both limits are 10 s. Exceeding either raises SocketTimeoutException, which the
			// catch below turns into the proxyNotOk message.
			conn.setConnectTimeout(10_000);
			conn.setReadTimeout(10_000);

			// Verbinden und Response Code auslesen.
			long start = System.currentTimeMillis();
			// getResponseCode() connects and sends the request, so the measured time covers both
			// the connect and the response.
			int responseCode = conn.getResponseCode();
			long dauer = System.currentTimeMillis() - start;

			log.debug("HTTP-Request-Dauer: " + dauer + "ms");
			// Only 200 passes; any other code fails the test, including other 2xx codes.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				String msg = "Unerwarteter Response Code " + responseCode + " von " + url;
				// This is thrown inside the try, so the catch (Exception) below wraps it again
				// with the proxyNotOk text. This message then survives only as the cause and in
				// the log.
				throw new InvalidProxyException(msg);
			} else {
				String msg = "Proxy ist korrekt eingestellt.";
				log.info("Proxy ist korrekt eingestellt.");
			}

		} catch (MalformedURLException e) {
			throw new InvalidProxyException("Proxy URL ungültig.", e);
		} catch (SocketTimeoutException e) {
			throw new InvalidProxyException(Messages.get().proxyNotOk(), e);
		} catch (Exception e) {
			String msg = "Proxy-Einstellungen ungültig. " + e.getMessage() + " " + e.getClass().getSimpleName();
			log.error(msg, e);
			throw new InvalidProxyException(Messages.get().proxyNotOk(), e);
		}
	}
}
