/*
 * Runs an external proxy tool through ExternalJarHelper and turns its console output into Java
 * values. Each public method builds a parser for the output and passes it, with a command name and
 * arguments, to callSystemProxyTool. That method logs the equivalent command line, masking the
 * last argument when asked, and then invokes the external class. Detected proxies are kept in a
 * static per-URL cache shared by all callers.
 */
package de.norrivia.authenticator.conf;

import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ausgelagerte Methoden des SystemProxyTool.
 */
public class SystemProxyToolFacade {

    public static final Logger LOGGER = LoggerFactory.getLogger(SystemProxyToolFacade.class);

    /**
     * Keyed by the URL's external form; holds Proxy.NO_PROXY for URLs where the tool reported no
     * proxy.
     */
    private static Map<String, Proxy> proxyCache = new HashMap<>();


    private static <E> E callSystemProxyTool(Function<String, E> successFunction, String... args) {
        return callSystemProxyTool(successFunction, false, args);
    }

    private static <E> E callSystemProxyTool(Function<String, E> successFunction, boolean authen, String... args) {
        List<String> argList = new ArrayList<>();
        argList.add("java");
        argList.add("-jar");
        argList.add("systemproxytool");
        argList.addAll(Arrays.asList(args));

        // The command line is built for logging only. When authen is set, its last element, the
        // password, is replaced by "*****", as in "java -jar systemproxytool connect <url> <proxy>
        // <user> *****".
        if (authen) {
            LOGGER.debug("führe aus: " + String.join(" ", argList.subList(0, argList.size() - 1)) + " *****");
        }
        else {
            LOGGER.debug("führe aus: " + String.join(" ", argList.subList(0, argList.size())));
        }

        // Only args reach the external class, not the java -jar prefix used in the log line.
        return ExternalJarHelper.callExternalClass(successFunction, "tools.ProxyHelper", args);
    }


    public static Proxy getSystemProxy(URL url, boolean ignoreCache) {
        // A cached entry is reused unless ignoreCache is set, in which case a fresh lookup
        // overwrites it.
        if (ignoreCache || !proxyCache.containsKey(url.toExternalForm())) {
            Function<String, Proxy> successFunction = new Function<String, Proxy>() {
                @Override
                public Proxy apply(String consoleOutput) {
                    // Output "host:port" becomes an HTTP proxy, so "p:8080" gives host p and port
                    // 8080. Empty output, or "null" in any letter case, means no proxy.
                    if (consoleOutput.length() == 0 || "null".equalsIgnoreCase(consoleOutput)) {
                        return Proxy.NO_PROXY;
                    }
                    StringTokenizer stringTokenizer = new StringTokenizer(consoleOutput, ":");
                    String host = stringTokenizer.nextToken();
                    int port = Integer.parseInt(stringTokenizer.nextToken());
                    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
                }
            };
            proxyCache.put(url.toExternalForm(), callSystemProxyTool(successFunction, "detect", url.toExternalForm()));
        }
        return proxyCache.get(url.toExternalForm());
    }


    public static int pingAddress(URL url, Proxy proxy, String username, String proxyPasswordDecrypted)
            throws SSLHandshakeException, NoRouteToHostException, Exception {

        // For output "407 - Proxy Authentication Required" the lazy group captures "407", and the
        // parser returns 407.
        Function<String, Integer> successfunction = consoleOutput -> {
            // Erwartetes Format: "<Code> - <Text>"
            Matcher matcher = Pattern.compile("(.*?) - .*").matcher(consoleOutput);
            if (matcher.matches()) {
                return Integer.parseInt(matcher.group(1));
            }
            // Any output without " - " after the code is rejected here, before the exception
            // handling below.
            throw new RuntimeException("Unerwartetes Ergebnis: " + consoleOutput);
        };

        try {
            // Masking in the log depends on a non-empty password, so an empty password is logged
            // as is. A RuntimeException from the call is unwrapped and its cause rethrown, so
            // callers can catch, for example, SSLHandshakeException directly.
            return callSystemProxyTool(successfunction,
                                                        !proxyPasswordDecrypted.isEmpty(),
                                                        "connect",
                                                        url.toExternalForm(),
                                                        proxy.toString(),
                                                        username,
                                                        proxyPasswordDecrypted);
        }
        catch (RuntimeException e) {
            // Weiterwerfen der Original-Exception aus der Jar.
            throw (Exception) e.getCause();
        }
    }
}
