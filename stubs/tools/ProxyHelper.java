/*
 * ERSATZ für das externe System-Proxy-Werkzeug "systemproxytool" (tools.ProxyHelper), das hier nicht verfügbar ist.
 * Der Authenticator startet es über ExternalJarHelper in einer eigenen JVM:
 *   detect <url>                          gibt "host:port" des System-Proxys für die URL aus, sonst "null"
 *   connect <url> <proxy> <user> <pwd>    ruft die URL über den Proxy (Proxy.toString()) auf und gibt "<code> - <text>" aus
 * Die Proxy-Erkennung nutzt die ProxySelector-Auswahl des JDK (java.net.useSystemProxies).
 */
package tools;

import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;

public final class ProxyHelper {

    private ProxyHelper() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length >= 2 && "detect".equals(args[0])) {
            System.out.print(detect(args[1]));
        } else if (args.length >= 3 && "connect".equals(args[0])) {
            System.out.print(connect(new URL(args[1]), parseProxy(args[2]), args.length > 3 ? args[3] : "", args.length > 4 ? args[4] : ""));
        } else {
            System.err.println("Aufruf: detect <url> | connect <url> <proxy> [<user> <password>]");
            System.exit(2);
        }
    }

    static String detect(String url) {
        System.setProperty("java.net.useSystemProxies", "true");
        for (Proxy proxy : ProxySelector.getDefault().select(URI.create(url))) {
            if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress address) {
                return address.getHostString() + ":" + address.getPort();
            }
        }
        return "null";
    }

    /**
     * @param proxy Text von java.net.Proxy.toString(): "DIRECT" oder "HTTP @ host/ip:port"
     */
    static Proxy parseProxy(String proxy) {
        int at = proxy.indexOf('@');
        if (at < 0) {
            return Proxy.NO_PROXY;
        }
        String address = proxy.substring(at + 1).trim();
        int colon = address.lastIndexOf(':');
        String host = address.substring(0, colon);
        if (host.contains("/")) {
            host = host.substring(0, host.indexOf('/'));
        }
        return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, Integer.parseInt(address.substring(colon + 1))));
    }

    static String connect(URL url, Proxy proxy, String user, String password) throws Exception {
        if (!user.isEmpty()) {
            System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user, password.toCharArray());
                }
            });
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection(proxy);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try {
            return connection.getResponseCode() + " - " + connection.getResponseMessage();
        } finally {
            connection.disconnect();
        }
    }
}
