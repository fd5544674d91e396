/*
 * Configures how the JVM reaches the network through a proxy, and offers small probes of proxies
 * and hosts. applyProxyToVirtualMachine turns a Proxy and the Config flags into JVM-wide proxy
 * system properties and a default Authenticator, which then apply to later URL connections in the
 * process. getProxyInfo supplies its log text. The getHost overloads turn a URL or Proxy into an
 * HttpHost for the reachability and socket probes, which all share the same ten-second timeout.
 */
package de.norrivia.authenticator.conf;

import java.io.IOException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;

import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyHelper {

    /**
     * Milliseconds; used as the connect and read timeout, as the isReachable limit and as the
     * socket connect limit.
     */
    private static final int TIMEOUT = 10000;

    public static final Logger LOGGER = LoggerFactory.getLogger(ProxyHelper.class);


    static {
        // Runs once when the class is loaded; the called method writes a debug line.
        disableAuthCache();
    }

    /**
     * Lesbarer String für einen Proxy - für Debug- und Error-Zwecke.
     */
    public static String getProxyInfo(Proxy proxy) {
        // Yields "null", "noProxy" or the type name plus host and port; an HTTP proxy on host p at
        // port 3128 gives "HTTP (p:3128)".
        StringBuilder sB = new StringBuilder();

        if (proxy == null) {
            sB.append("null");
        }
        else {
            if (proxy == Proxy.NO_PROXY) {
                sB.append("noProxy");
            }
            else {
                sB.append(proxy.type().name());
                // The cast assumes the proxy address is an InetSocketAddress; a null address just
                // leaves the host part off.
                InetSocketAddress address = (InetSocketAddress) proxy.address();
                if (address != null) {
                    sB.append(" (" + address.getHostName() + ":" + address.getPort() + ")");
                }
            }
        }
        return sB.toString();
    }

    /**
     * Setzt den übergebenen Proxy und den Java-Authenticator auf der JVM-Ebene.
     */
    public static void applyProxyToVirtualMachine(Proxy proxy, Config config) {
        LOGGER.debug("Setze zu verwendenden Proxy: " + getProxyInfo(proxy));
        // Real proxies are written into the properties only when proxy authentication is on. With
        // authentication off, the existing properties are left untouched, while a null proxy or
        // NO_PROXY clears them.
        if (proxy != null && proxy != Proxy.NO_PROXY) {
            if (config.isUseProxyAuthentication()) {
                InetSocketAddress addr = (InetSocketAddress) proxy.address();
                if (addr != null) {
                    String hostName = addr.getHostName();
                    String port = String.valueOf(addr.getPort());

                    System.setProperty("http.proxyHost", hostName);
                    System.setProperty("http.proxyPort", port);
                    System.setProperty("https.proxyHost", hostName);
                    System.setProperty("https.proxyPort", port);

                    // An empty list lifts the JDK's default ban on Basic authentication for HTTPS
                    // tunnels, so the Authenticator below can also serve CONNECT requests.
                    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                }
                else {
                    clearProxyProperties();
                }
            }
        }
        else {
            clearProxyProperties();
        }

        // The Authenticator is installed process-wide, so every later credentials challenge the
        // JDK handles gets the same username and password.
        if (config.isUseProxyAuthentication()) {

            String proxy_pw = config.get(Config.Property.proxy_password);

            final String username = config.get(Config.Property.proxy_username);
            // Decrypted once here and captured by the anonymous class, so a changed config
            // password takes effect only after this method runs again.
            final String proxyPasswordDecrypted = new EasySymmetricCryptHelper().decrypt(proxy_pw);

            LOGGER.debug("Proxy Authentication ist aktiviert. Setze Username und Password...");
            LOGGER.debug("Proxy Username: " + username);
            LOGGER.debug("Proxy Password: **** (wird nicht geloggt)");

            Authenticator.setDefault(new Authenticator() {
                                         @Override
                                         protected PasswordAuthentication getPasswordAuthentication() {
                                             return new PasswordAuthentication(username,
                                                                               proxyPasswordDecrypted.toCharArray());
                                         }
                                     }
            );
        }
        else {
            LOGGER.debug("Proxy Authentication ist deaktiviert.");
            // Removes any Authenticator an earlier call installed.
            Authenticator.setDefault(null);
        }
    }

    /**
     * Removes both the http and https host and port keys that applyProxyToVirtualMachine sets.
     */
    private static void clearProxyProperties() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /**
     * Holt einen {@link HttpHost} aus einer {@link URL}.
     */
    public static HttpHost getHost(URL url) {
        if (url == null) {
            return null;
        }
        // url.getPort() is -1 when the URL names no port; that -1 is passed on unchanged, with the
        // protocol as scheme.
        return new HttpHost(url.getHost(), url.getPort(), url.getProtocol());
    }

    /**
     * Holt einen {@link HttpHost} aus einem {@link Proxy}.
     */
    public static HttpHost getHost(Proxy proxy) {
        // A missing proxy, NO_PROXY, a DIRECT proxy or a proxy without address all give null,
        // which callers must handle.
        if (proxy == null || proxy == Proxy.NO_PROXY || proxy.type() == Proxy.Type.DIRECT) {
            return null;
        }
        InetSocketAddress addr = (InetSocketAddress) proxy.address();
        if (addr == null) {
            return null;
        }
        // No scheme is passed, so the HttpHost gets the library's default http scheme.
        return new HttpHost(addr.getHostName(), addr.getPort());
    }

    public static void disableAuthCache() {
        LOGGER.debug("AuthCache dekativiert.");
    }

    /**
     * Sends a HEAD request and prints to standard output whether the reply was exactly 200.
     * IOExceptions, including timeouts after TIMEOUT ms, are only printed as stack traces.
     */
    public static void anotherTest(URL url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();

            if (responseCode != 200) {
                System.out.println("Hell no!");
            }
            else {
                System.out.println("YEAH!");
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Testet mittels {@link InetAddress#isReachable(int)}, ob der übergebene Host
     * erreichbar ist.
     */
    public static boolean isReachable(HttpHost host) throws IOException {
        // The name is resolved first, so a DNS failure throws UnknownHostException before any
        // probe. InetAddress.isReachable then uses ICMP or a TCP echo attempt, depending on
        // privileges.
        InetAddress inetAddress = InetAddress.getByName(host.getHostName());
        return inetAddress.isReachable(TIMEOUT);
    }

    /**
     * Returns normally only when a TCP connection to host and port opens within TIMEOUT; a failure
     * or timeout surfaces as IOException.
     */
    public static void trySocketConnect(HttpHost host) throws IOException {
        InetSocketAddress isa = new InetSocketAddress(host.getHostName(), host.getPort());
        Socket s = new Socket();
        s.connect(isa, TIMEOUT);
        s.close();
    }

    public static boolean isReachable(Proxy proxy) throws IOException {
        // NO_PROXY counts as reachable without any network probe. Other proxies are checked by
        // pinging their host; their port is not tried.
        if (proxy == Proxy.NO_PROXY) {
            return true;
        }
        return isReachable(getHost(proxy));
    }
}
