/*
 * Runs an embedded Jetty server bound to localhost that hosts the authenticator's web application
 * under the context path /NorriviaAuthenticator. The constructor builds the whole server through
 * configureServer: a connector on the given port, a WebAppContext rooted at the classpath resource
 * "/", error pages, servlets and session cookie settings. startServer then starts it and returns
 * the base URL. Any exception while building or starting is wrapped in
 * ServerStartupFailedException. The EsiclCrypto passed in is handed to the encryption certificate
 * servlet.
 */
package de.norrivia.authenticator.server;

import de.norrivia.authenticator.crypto.EsiclCrypto;
import de.norrivia.authenticator.crypto.exceptions.ServerStartupFailedException;
import de.norrivia.authenticator.server.servlets.GetEncryptionCertServlet;
import de.norrivia.authenticator.server.servlets.framework.UseCaseProcessorServlet;
import de.norrivia.authenticator.utils.FileHelper;

import jakarta.servlet.SessionCookieConfig;
import jakarta.servlet.http.HttpServlet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.ee10.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.URLResourceFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthServer {
	private static final Logger log = LoggerFactory.getLogger(AuthServer.class);

	private static final String DEFAULT_ERROR_PAGE = "/error.html";
	
	public static final String CANCEL_NOTIFICATION_SESSION_PARAM = "cancel";

	private final int port;
	private final Server server;
	private final EsiclCrypto esicl;

	static {
		// Set once at class load so the property is in place before any server is configured;
		// configureServer sets it again before building the web app context.
		System.setProperty("org.apache.jasper.compiler.disablejsr199", "false");
	}

	/**
	 * A null crypto is rejected up front because the encryption certificate servlet is built from
	 * it; the server is fully configured here but not yet started.
	 */
	public AuthServer(int port, EsiclCrypto esicl) {

		if (esicl == null) {
			throw new IllegalArgumentException("esicl is null");
		}

		this.port = port;
		this.esicl = esicl;

		this.server = configureServer(port);
	}

	public URL startServer() {
		log.info("Server startet auf Port " + this.port);
		try {
			this.server.start();

			URL result = new URL("http", "localhost", port, "/NorriviaAuthenticator");

			log.info("Authenticator Service bereit: " + result.toString());
			return result;
		} catch (Exception e) {
			throw new ServerStartupFailedException(e);
		}

	}

	private static final String WEBROOT_INDEX = "/";

	private Server configureServer(final int port) {
		try {
			Server server = new Server();
			final ServerConnector connector = connector(server, port);

			// Binding to localhost makes the server reachable only from this machine; idle
			// connections are closed after 60000 ms (60 seconds), and address reuse is turned off
			// for the listening socket.
			connector.setPort(port);
			connector.setHost("localhost");
			connector.setIdleTimeout(60000);
			connector.setReuseAddress(false);

			server.addConnector(connector);

			// The web root is wherever the classpath resource "/" resolves, so static content is
			// served from the location the classes are loaded from.
			URI baseUri = getWebRootResourceUri();

			System.setProperty("org.apache.jasper.compiler.disablejsr199", "false");

			Handler context = getWebAppContext(baseUri, getScratchDir());
			server.setHandler(context);
			
			return server;

		} catch (Exception e) {
			throw new ServerStartupFailedException(e);
		}

	}

	/**
	 * The scratch directory is handed to the context as its servlet temp dir attribute. Status 400
	 * and 500 are mapped to /error.html inside the context; other statuses get the handler's
	 * default pages.
	 */
	private WebAppContext getWebAppContext(final URI baseUri, final File scratchDir) {
		WebAppContext context = new WebAppContext();
		context.setContextPath("/NorriviaAuthenticator");
		context.setAttribute("javax.servlet.context.tempdir", scratchDir);
        context.setBaseResource(new URLResourceFactory().newResource(baseUri));

		ErrorPageErrorHandler errorPageErrorHandler = new ErrorPageErrorHandler();
		Map<String, String> errorMap = new HashMap <String, String >();
		errorMap.put("400", DEFAULT_ERROR_PAGE);
		errorMap.put("500", DEFAULT_ERROR_PAGE);
		errorPageErrorHandler.setErrorPages(errorMap );
		context.setErrorHandler(errorPageErrorHandler);
		
		addServlets(context);

		configureSessionCookieAttributes(context);

		return context;
		
	}

	private void addServlets(final ServletContextHandler context) {
		
		context.addServlet(
				new ServletHolder(new GetEncryptionCertServlet(esicl)), "/Zertifikate/Verschluesselung");
		
		HttpServlet useCaseProcessorServlet = new UseCaseProcessorServlet();
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/BeantrageZertifikate");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/VerlaengereZertifikate");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/Login");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/VerknuepfeHandelndePerson");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/Logout");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/SigniereNorriviaXml");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/EntschluesseleDokumente");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/LadeAufgabe");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/BeantrageZertifikatePersonalausweis");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/ImportiereZertifikatePersonalausweis");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/RegistriereZertifikate");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/NorriviaFit");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/MainScreen");
		context.addServlet(new ServletHolder(useCaseProcessorServlet), "/*");
	}
	
	/**
	 * Session cookies are marked HttpOnly, so page scripts cannot read them, and expire after 15 *
	 * 60 = 900 seconds.
	 */
	private void configureSessionCookieAttributes(final ServletContextHandler context) {
		SessionCookieConfig cookieConf = context.getSessionHandler().getSessionCookieConfig();
		cookieConf.setHttpOnly(true);
		cookieConf.setMaxAge(15 * 60);						
	}

	/**
	 * Uses an "embedded-jetty-jsp" folder under the helper's temp directory; an existing folder is
	 * reused, and if it cannot be created the IOException aborts configuration.
	 */
	private File getScratchDir() throws IOException {
		File tempDir = FileHelper.getTempDirectory();
		File scratchDir = new File(tempDir, "embedded-jetty-jsp");

		if (!scratchDir.exists() && !scratchDir.mkdirs()) {
			throw new IOException("Unable to create scratch directory: " + scratchDir);
			
		}
		return scratchDir;
	}

	
	/**
	 * Throws FileNotFoundException when the classpath has no "/" resource, which configureServer
	 * turns into ServerStartupFailedException.
	 */
	private URI getWebRootResourceUri() throws FileNotFoundException, URISyntaxException {
		URL indexUri = this.getClass().getResource(WEBROOT_INDEX);
		if (indexUri == null) {
			throw new FileNotFoundException("Unable to find resource " + WEBROOT_INDEX);
		}
		return indexUri.toURI();
	}

	/**
	 * Returns a plain connector already set to the port; configureServer then sets the port again
	 * along with host, timeout and reuse settings.
	 */
	private ServerConnector connector(final Server server, final int port) {
		ServerConnector connector = new ServerConnector(server);
		connector.setPort(port);
		return connector;
	}

	
}
