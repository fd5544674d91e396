/*
 * Runs a small JDK HttpServer on localhost as a stand-by notification page server. start polls
 * once per second and binds the port only when no other socket holds it; once bound, the next tick
 * cancels the polling timer. Requests under /fonts, /images and /styles are answered from
 * classpath resources. Requests under /NorriviaAuthenticator do not run a use case: after the
 * redirectURL query parameter is checked against prefixes from KeyConfiguration, they get a static
 * HTML hint page chosen by use-case class. The timer thread writes notificationServer, and stop
 * and close read it.
 */
package de.norrivia.authenticator.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.norrivia.authenticator.domain.usecases.UseCase;
import de.norrivia.authenticator.domain.usecases.UseCaseFactory;
import de.norrivia.authenticator.domain.usecases.UseCaseParameterAdapter;
import de.norrivia.authenticator.domain.usecases.authentisieren.LoginUseCase;
import de.norrivia.authenticator.domain.usecases.registrierung.BeantrageZertifikateUseCase;
import de.norrivia.authenticator.domain.usecases.registrierung.RegistriereZertifikateUseCase;
import de.norrivia.authenticator.securityconfig.KeyConfiguration;
import de.norrivia.authenticator.server.servlets.framework.UseCaseClassUrlMappings;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.function.UnaryOperator;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.logging.log4j.core.util.internal.HttpInputStreamUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiSessionNotificationServer implements Closeable {
    /**
     * Loaded when the object is constructed from the first KeyConfiguration service provider; with
     * no provider, construction throws RuntimeException.
     */
    final List<String> supportedRedirects = ServiceLoader.load(KeyConfiguration.class).findFirst()
            .map(KeyConfiguration::getRedicectUrlsForNotificationServer)
            .orElseThrow(() -> new RuntimeException("KeyConfiguration not available"));
    private static final String FONTS = "/fonts";
    private static final String IMAGES = "/images";
    private static final String STYLES = "/styles";
    private static final String USECASES = "/NorriviaAuthenticator";
    private static Logger LOGGER = LoggerFactory.getLogger(MultiSessionNotificationServer.class);

    private Timer timer;
    private HttpServer notificationServer;

    /**
     * The task runs immediately and then every 1000 ms. While another process holds the port, each
     * tick probes again. After this instance binds, the following tick cancels the timer.
     */
    public void start(int defaultPort) {
        timer = new Timer("MultiSession-Timer");
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (notificationServer != null)
                    timer.cancel();
                else {
                    tryStart(defaultPort);
                }
            }
        }, 0, 1000);
    }

    /**
     * Calling this before start does nothing, since both fields are still null; a failure while
     * stopping is rethrown unchecked.
     */
    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            LOGGER.debug("MultiSession-NotificationServer-Timer gestoppt");
        }
        if (notificationServer != null) {
            try {
                notificationServer.stop(0);
                LOGGER.debug("MultiSession-NotificationServer gestoppt");
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Returns true when this instance already runs the server, or when opening a probe socket on
     * the port fails. For example, if another process listens on 8080, the IOException makes this
     * true and no start is tried on that tick. The probe is closed at once so the real bind can
     * follow.
     */
    boolean serverAlreadyStarted(int testPort) {
        if (notificationServer != null) {
            return true;
        }
        try {
            new ServerSocket(testPort).close();
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Synchronized so that overlapping calls cannot both create a server. If the port is taken
     * between the probe and create, the IOException leaves notificationServer null and polling
     * continues.
     */
    private synchronized void tryStart(int port) {
        if (!serverAlreadyStarted(port)) {
            try {
                LOGGER.debug("MultiSession-NotificationServer wird gestartet auf Port " + port);
                notificationServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
                notificationServer.createContext(FONTS, this::handleFont);
                notificationServer.createContext(IMAGES, this::handleImage);
                notificationServer.createContext(STYLES, this::handleStyle);
                notificationServer.createContext(USECASES, this::handleUseCase);
                // Two worker threads handle all requests for every context.
                notificationServer.setExecutor(Executors.newFixedThreadPool(2));
                notificationServer.start();
                LOGGER.debug("MultiSession-NotificationServer gestartet.");
            } catch (IOException e) {
                // erneuter Versuch beim nächsten Timer-Lauf
            }
        }
    }

    /**
     * The type is chosen from the lowercased path: .png and .svg get image types, and any other
     * extension gets no Content-Type header.
     */
    private void handleImage(HttpExchange exchange) throws IOException {
        handleBinary(exchange, imagePath -> {
            if (imagePath.endsWith(".png")) {
                return "image/png";
            } else if (imagePath.endsWith(".svg")) {
                return "image/svg+xml";
            } else {
                return null;
            }
        });
    }

    private void handleFont(HttpExchange exchange) throws IOException {
        handleBinary(exchange, filepath -> "font/ttf");
    }

    private void handleStyle(HttpExchange exchange) throws IOException {
        handleBinary(exchange, filepath -> "text/css");
    }


    /**
     * The request path is used as the classpath resource name unchanged; for example,
     * /styles/main.css is read from resource /styles/main.css.
     */
    private void handleBinary(HttpExchange exchange, UnaryOperator<String> contentTypeFunction) throws IOException {
        String servletPath = exchange.getRequestURI().getPath();
        InputStream resourceAsStream = MultiSessionNotificationServer.class.getResourceAsStream(servletPath);
        if (resourceAsStream != null) {
            byte[] data = HttpInputStreamUtil.readStream(resourceAsStream);

            Headers h = exchange.getResponseHeaders();
            // Lowercasing affects only type detection; the resource lookup above keeps the
            // original case.
            String contentType = contentTypeFunction.apply(servletPath.toLowerCase());
            if(StringUtils.isNotBlank(contentType)) {
                h.add("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(200, data.length);
            OutputStream outputStream = exchange.getResponseBody();
            outputStream.write(data);
            outputStream.flush();
            outputStream.close();
        }
    }

    private void handleUseCase(HttpExchange exchange) throws IOException {
        String redirectURL = getQueryParamValue(exchange, "redirectURL").orElseThrow();
        if (supportedRedirects.stream().anyMatch(redirectURL::startsWith)) {
            String servletPath = StringUtils.removeStart(exchange.getRequestURI().getPath(), USECASES);
            Class<? extends UseCase> useCaseClass = UseCaseClassUrlMappings.useCaseClassForServletPath(servletPath);
            if(useCaseClass == LoginUseCase.class) {
                showPage(exchange, "/html/wts_login.html", Collections.emptyMap());
            } else if(useCaseClass == BeantrageZertifikateUseCase.class || useCaseClass == RegistriereZertifikateUseCase.class) {
                showPage(exchange, "/html/wts_kontoaktivierung.html", Collections.emptyMap());
            } else {
                showGenericHint(exchange, useCaseClass);
            }
        } else {
            showPage(exchange, "/html/wts_portal_not_supported.html", Collections.emptyMap());
        }
    }

    private static Optional<String> getQueryParamValue(HttpExchange exchange, String name) {
        // Parses the raw query as UTF-8 and returns the first parameter with the given name; later
        // duplicates are ignored.
        List<NameValuePair> parse = URLEncodedUtils.parse(exchange.getRequestURI().getQuery(), StandardCharsets.UTF_8);
        return parse.stream().filter(nameValuePair -> Objects.requireNonNull(name, "Kein Parametername angegeben").equals(nameValuePair.getName())).findFirst().map(NameValuePair::getValue);
    }

    /**
     * The use case is created only to read its display name. The key is a regex that matches the
     * literal placeholder ${usecase} in the page.
     */
    private void showGenericHint(HttpExchange exchange, Class<? extends UseCase> useCaseClass) throws IOException {
        UseCase useCase = UseCaseFactory.createUseCase(useCaseClass, UseCaseParameterAdapter.getDummy());
        showPage(exchange, "/html/wts_generic_info.html", Map.of("\\$\\{usecase\\}", useCase.getUseCaseName()));
    }

    /**
     * Keys are regular expressions applied with replaceAll, in map order. The page is decoded and
     * re-encoded with the platform default charset, and the byte length is sent as the content
     * length. A missing resource throws before any response is sent.
     */
    private void showPage(HttpExchange exchange, String path, Map<String, String> placeholderReplacements) throws IOException {
        Headers h = exchange.getResponseHeaders();
        h.add("Content-Type", "text/html");
        InputStream inputStream = getClass().getResourceAsStream(path);
        if (inputStream == null) {
            throw new RuntimeException("Unable to read error page: " + path);
        } else {
            String text = new String(HttpInputStreamUtil.readStream(inputStream));
            for(Map.Entry<String, String> entry : placeholderReplacements.entrySet()) {
                text = text.replaceAll(entry.getKey(), entry.getValue());
            }
            byte[] body = text.getBytes();
            exchange.sendResponseHeaders(200, body.length);
            OutputStream outputStream = exchange.getResponseBody();
            outputStream.write(body);
            outputStream.flush();
            outputStream.close();
        }
    }

    /**
     * Lets try-with-resources stop both the timer and the server.
     */
    @Override
    public void close() throws IOException {
        stop();
    }
}
