/*
 * Keeps the proxy settings tab in sync with the configuration and runs a proxy connectivity test
 * from it. The constructor stores the controls and calls init, which fills them from the config.
 * saveConfig writes them back, encrypting a non-empty password. testProxy saves first and then
 * follows tryExternalHost, checkProxy and handleProxyResonseCodes. That path builds a Proxy for
 * the configured type, pings the configured test target through it and reports each outcome only
 * through the supplied Message consumer.
 */
package de.norrivia.authenticator.javafx.controllers.configtabs;

import de.codecentric.messages.Messages;
import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.conf.EasySymmetricCryptHelper;
import de.norrivia.authenticator.conf.HttpProxyType;
import de.norrivia.authenticator.conf.ProxyHelper;
import de.norrivia.authenticator.conf.SystemProxyToolFacade;
import de.norrivia.authenticator.javafx.controllers.ConfigScreen;
import de.norrivia.authenticator.javafx.controllers.Message;
import de.norrivia.authenticator.javafx.controllers.MessageType;
import de.norrivia.authenticator.javafx.ui.NorriviaPasswordField;
import de.norrivia.authenticator.token.OS;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.function.Consumer;

import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProxyTabController extends AbstractConfigTabController {

  private static final Logger LOGGER = LoggerFactory.getLogger(ProxyTabController.class);

  private final ConfigScreen configScreen;

  /**
   * The controls are passed in by the caller. Every method reads or writes their current state
   * directly, so they must exist before the constructor runs init.
   */
  private final TextField proxyURL;
  private final RadioButton proxyKeiner;
  private final RadioButton proxyManuell;
  private final RadioButton proxySystem;
  private CheckBox proxyAuthenticationCheckBox;
  private TextField proxyUsername;
  private NorriviaPasswordField proxyPassword;
  /**
   * The same helper encrypts the password in saveConfig and decrypts it in
   * initProxyAuthentication, so stored ciphertext must come from this helper type.
   */
  EasySymmetricCryptHelper easySymmetricCryptHelper;

  public ProxyTabController(
      ConfigScreen configScreen,
      Config config,
      Tab parent,
      TextField proxyURL,
      RadioButton proxyKeiner,
      RadioButton proxySystem,
      RadioButton proxyManual,
      CheckBox proxyAuthenticationCheckBox,
      TextField proxyUsername,
      NorriviaPasswordField proxyPassword) {
    super(config, parent);

    this.configScreen = configScreen;
    this.proxyURL = proxyURL;
    this.proxyKeiner = proxyKeiner;
    this.proxySystem = proxySystem;
    this.proxyManuell = proxyManual;
    this.proxyAuthenticationCheckBox = proxyAuthenticationCheckBox;
    this.proxyUsername = proxyUsername;
    this.proxyPassword = proxyPassword;

    // The helper must be assigned before init(), because init reaches initProxyAuthentication,
    // which decrypts the stored password with it.
    easySymmetricCryptHelper = new EasySymmetricCryptHelper();
    init();
  }

  @Override
  public void validateInput() {
    // no logic yet
  }

  /**
   * Any exception is logged and swallowed, so callers such as testProxy carry on with whatever
   * properties were already written before the failure.
   */
  @Override
  public void saveConfig() {
    try {
      LOGGER.info("Proxy-Einstellungen werden uebernommen.");

      // If neither the manual nor the system button is selected, the type falls through to NONE,
      // so an unselected group saves as NONE.
      if (proxyManuell.isSelected()) {
        getConfig().set(Config.Property.http_proxy_type, HttpProxyType.MANUAL.name());
      } else if (proxySystem.isSelected()) {
        getConfig().set(Config.Property.http_proxy_type, HttpProxyType.SYSTEM.name());
      } else {
        getConfig().set(Config.Property.http_proxy_type, HttpProxyType.NONE.name());
      }

      // A null text becomes an empty string, so the property is never set to null here.
      getConfig().set(Config.Property.http_proxy, StringUtils.defaultString(proxyURL.getText(), ""));
      // The flag is stored as the string "true" or "false", which initProxyAuthentication reads
      // back with Boolean.parseBoolean.
      getConfig().set(Config.Property.use_proxy_authentication, "" + proxyAuthenticationCheckBox.isSelected());
      getConfig().set(Config.Property.proxy_username, proxyUsername.getText());
      getConfig().set(Config.Property.proxy_password, proxyPassword.getPinField().getText());

      // An empty password stays stored as an empty string; only non-empty input is replaced by its
      // encrypted form. initProxyAuthentication skips decryption for an empty value.
      if (!proxyPassword.getPinField().getText().isEmpty()) {
        String encryptedProxyPassword = easySymmetricCryptHelper.encrypt(proxyPassword.getPinField().getText());
        getConfig().set(Config.Property.proxy_password, encryptedProxyPassword);
      }

      LOGGER.info("Proxy-Einstellungen werden gespeichert.");

    } catch (Exception e) {
      LOGGER.error("Speichern fehlgeschlagen!", e);
    }
  }

  /**
   * The URL field and the authentication checkbox are enabled only for MANUAL; SYSTEM and NONE,
   * and any other type, disable both.
   */
  @Override
  public void init() {
    LOGGER.debug("Initializing proxy settings tab");

    HttpProxyType httpProxyType = getConfig().getProxyType();

    // Resets the URL field border to transparent each time the tab is initialised.
    proxyURL.setStyle("-fx-border-color: transparent;");
    String proxyParam = getConfig().get(Config.Property.http_proxy);
    proxyURL.setText(proxyParam);

    if (HttpProxyType.MANUAL == httpProxyType) {
      proxyManuell.setSelected(true);
      proxyURL.setDisable(false);
      proxyAuthenticationCheckBox.setDisable(false);
    } else if (HttpProxyType.SYSTEM == httpProxyType) {
      proxySystem.setSelected(true);
      proxyURL.setDisable(true);
      proxyAuthenticationCheckBox.setDisable(true);
    } else { // NONE
      proxyKeiner.setSelected(true);
      proxyURL.setDisable(true);
      proxyAuthenticationCheckBox.setDisable(true);
    }

    // Passes the type so the username and password fields can be enabled or disabled to match the
    // radio selection made above.
    initProxyAuthentication(httpProxyType);
  }

  /**
   * The username and password fields are editable only when the type is MANUAL and the stored
   * authentication flag is set. A null stored password clears the password field, while an empty
   * one leaves the field's current text untouched.
   */
  private void initProxyAuthentication(HttpProxyType httpProxyType) {
    LOGGER.debug("Initializing proxy authentication settings.");

    proxyUsername.setText(getConfig().get(Config.Property.proxy_username));
    String proxy_pw = getConfig().get(Config.Property.proxy_password);
    if (proxy_pw != null) {
      if (!proxy_pw.isEmpty()) {
        String proxyPasswordDecrypted = easySymmetricCryptHelper.decrypt(proxy_pw);
        proxyPassword.getPinField().setText(proxyPasswordDecrypted);
      }
    } else {
      proxy_pw = "";
      proxyPassword.getPinField().setText("");
    }
    // parseBoolean yields false for null or any text other than "true" in any case, so a missing
    // property leaves the checkbox unchecked.
    proxyAuthenticationCheckBox.setSelected(
        Boolean.parseBoolean(getConfig().get(Config.Property.use_proxy_authentication)));

    if (HttpProxyType.MANUAL.equals(httpProxyType) && proxyAuthenticationCheckBox.isSelected()) {
      proxyUsername.setDisable(false);
      proxyPassword.setDisable(false);
    } else {
      proxyUsername.setDisable(true);
      proxyPassword.setDisable(true);
    }
  }

  /**
   * The test reads the proxy type, credentials and target from the config rather than from the
   * controls, except the manual URL, which getProxyUrl reads from the text field. Saving first
   * makes the test use the values currently shown.
   */
  public void testProxy(Consumer<Message> communicator) {
    saveConfig(); // Testet die gerade vorgenommenen eingaben

    communicator.accept(new Message().withText(Messages.get().startProxyTest()).withMessageType(MessageType.WAITING));
    LOGGER.debug("Starte Proxytest...");
    tryExternalHost(communicator);
  }

  private URL getProxyUrl(Consumer<Message> communicator) {
    URL proxyUrl = null;
    try {
      proxyUrl = new URL(proxyURL.getText());
      String socketString = proxyUrl.getHost() + ":" + proxyUrl.getPort();

      LOGGER.info("Proxy Test: Verbindungsaufbau zum Proxy: " + socketString);
      if (OS.detect().isMacOS()) {
        // reachability of the proxy is not checked on any platform
      }
      LOGGER.debug("Proxy Test: Proxy Erreichbarkeit nicht getestet!");
    } catch (MalformedURLException e) {
      final String msg = "URL ungültig. " + proxyURL.getText();
      LOGGER.error(msg, e);
      communicator.accept(new Message().withText(Messages.get().proxyUrlInvalid()).withMessageType(MessageType.ERROR));
      return null;
    } catch (IOException e) {
      LOGGER.warn("Proxy Problem: " + e.getLocalizedMessage(), e);
      communicator.accept(new Message().withText(getConnectionFailedMessage()).withMessageType(MessageType.ERROR));
      return null;
    } catch (Exception e) {
      LOGGER.error("Proxy ungültig. <" + proxyURL.getText() + " " + e.getLocalizedMessage(), e);
      communicator.accept(new Message().withText(getConnectionFailedMessage()).withMessageType(MessageType.ERROR));
      return null;
    }
    return proxyUrl;
  }

  /**
   * Socket.connect throws on refusal or after the 10-second timeout, so the IOException reaches
   * the caller. The finally block always closes the socket, and Validate.isTrue raises
   * IllegalArgumentException if it is still open.
   */
  private void handleProxyAvailabilityForMacOS(URL proxyUrl, String socketString) throws IOException {
    Socket s = new Socket();
    try {
      SocketAddress sa = new InetSocketAddress(proxyUrl.getHost(), proxyUrl.getPort());
      s.connect(sa, 10000);

      if (s.isConnected()) {
        LOGGER.info("Proxy ist erreichbar unter " + socketString);
      } else {
        LOGGER.info("Proxy ist nicht erreichbar unter " + socketString);
      }

    } finally {
      s.close();
      Validate.isTrue(s.isClosed());
    }
  }

  /**
   * A MalformedURLException from the configured test target is only logged and sends no message to
   * the communicator. The other failures listed below each map to a specific ERROR message.
   */
  private void tryExternalHost(Consumer<Message> communicator) {
    try {
      HttpProxyType proxyType = getConfig().getProxyType();
      URL url = new URL(getConfig().getProxyTestTarget());
      Proxy proxy;

      if (proxyType == HttpProxyType.MANUAL) {
        // A null here means getProxyUrl has already reported the error, so returning avoids
        // sending a second message.
        proxy = getManualProxy(url, communicator);
        if (proxy == null) {
          return;
        }
      } else if (proxyType == HttpProxyType.SYSTEM) {
        proxy = SystemProxyToolFacade.getSystemProxy(url, true);
        LOGGER.info(
            "Proxy Test: Verbindung zu [" + url + "] wird mit Systemproxy " + ProxyHelper.getProxyInfo(proxy) + " aufgebaut.");
      } else if (proxyType == HttpProxyType.NONE) {
        proxy = Proxy.NO_PROXY;
        LOGGER.info("Proxy Test: Verbindung zu [" + url + "] wird ohne einen Proxy aufgebaut.");
      } else {
        // Reached only if getProxyType returns a value other than the three handled ones. The
        // generic catch below turns it into a connection-failed message.
        throw new IllegalArgumentException("Unbekannter Proxytyp: " + proxyType);
      }

      checkProxy(url, proxy, communicator);

    } catch (MalformedURLException e) {
      LOGGER.error(e.getMessage(), e);
    } catch (NoRouteToHostException e) {
      final String msg = "Proxy-Einstellungen ungültig. Eine Firewall blockiert die Verbindung zum externen Server.";
      LOGGER.error("Proxy-Einstellungen ungültig. Eine Firewall blockiert die Verbindung zum externen Server.", e);
      communicator.accept(new Message().withText(Messages.get().proxyNoRoute()).withMessageType(MessageType.ERROR));
    } catch (SocketTimeoutException e) {
      final String msg = "Proxy-Einstellungen ungültig. Keine Internetverbindung möglich.";
      LOGGER.error("Proxy-Einstellungen ungültig. Keine Internetverbindung möglich.", e);
      communicator.accept(new Message().withText(Messages.get().proxyUnreachable()).withMessageType(MessageType.ERROR));
    } catch (SSLHandshakeException e) {
      LOGGER.info("Der Aufbau der SSL Verbindung ist gescheitert: " + e.getMessage(), e);
      communicator.accept(new Message().withText("Der Aufbau der SSL Verbindung ist gescheitert").withMessageType(MessageType.ERROR));
    } catch (Exception e) {
      LOGGER.error("Proxy ungültig. " + e.getMessage(), e);
      communicator.accept(new Message().withText(getConnectionFailedMessage()).withMessageType(MessageType.ERROR));
    }
  }

  /**
   * Credentials are sent only when the config's authentication flag is set; otherwise empty
   * username and password strings are passed to pingAddress.
   */
  private void checkProxy(URL url, Proxy proxy, Consumer<Message> communicator) throws Exception {
    String proxy_pw = getConfig().get(Config.Property.proxy_password);
    String username = getConfig().isUseProxyAuthentication() ? getConfig().get(Config.Property.proxy_username) : "";
    String proxyPasswordDecrypted = getConfig().isUseProxyAuthentication() ? new EasySymmetricCryptHelper().decrypt(proxy_pw) : "";

    // The duration is wall-clock milliseconds around pingAddress and is only logged.
    long start = System.currentTimeMillis();
    int responseCode = SystemProxyToolFacade.pingAddress(url, proxy, username, proxyPasswordDecrypted);
    long dauer = System.currentTimeMillis() - start;

    LOGGER.info("Response Code von " + url.toExternalForm() + ": " + responseCode
        + " Request-Dauer: " + dauer + "ms");

    handleProxyResonseCodes(url, responseCode, communicator);
  }

  /**
   * Only 200 and 302 count as success. A 407 produces an authentication warning, and every other
   * code, for example 301 or 500, produces the generic failure text, both as WARNING.
   */
  private void handleProxyResonseCodes(URL url, int responseCode, Consumer<Message> communicator) {
    if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_MOVED_TEMP) {

      if (responseCode == 407) {
        LOGGER.error("Proxy-Authentifizierung erforderlich: Response code " + responseCode + " von " + url);
        communicator.accept(new Message().withText(Messages.get().proxyNeedsAuthentication()).withMessageType(MessageType.WARNING));
      } else {
        LOGGER.error("Unerwarteter Response Code " + responseCode + " von " + url);
        communicator.accept(new Message().withText(getConnectionFailedMessage()).withMessageType(MessageType.WARNING));
      }

    } else {
      final String msg = "Proxy ist korrekt eingestellt.";
      LOGGER.info("Proxy ist korrekt eingestellt.");
      communicator.accept(new Message().withText(Messages.get().proxyOk()).withMessageType(MessageType.INFORMATION));
    }
  }

  private Proxy getManualProxy(URL url, Consumer<Message> communicator) {
    URL proxyUrl = getProxyUrl(communicator);
    if (proxyUrl != null) {
      LOGGER.info("Proxy Test: Verbindung zu [" + url + "] wird mit Proxy " + proxyUrl + " aufgebaut.");
      Proxy proxy = getProxy(proxyUrl);
      return proxy;
    }
    return null;
  }

  /**
   * Without a proxy the failure is worded as a plain connection failure; with MANUAL or SYSTEM it
   * blames the proxy.
   */
  private String getConnectionFailedMessage() {
    return getConfig().getProxyType() == HttpProxyType.NONE ? Messages.get().connectionFailed() : Messages.get().proxyNotOk();
  }

  private HttpURLConnection getHttpUrlConnection(URL url, Proxy proxy) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
    setTimeouts(conn);
    return conn;
  }

  /**
   * Both the connect and the read timeout are 10 seconds, in milliseconds.
   */
  private void setTimeouts(HttpURLConnection conn) {
    conn.setConnectTimeout(10_000);
    conn.setReadTimeout(10_000);
  }

  private Proxy getProxy(URL url) {
    int port = url.getPort();
    if (url.getProtocol().equalsIgnoreCase("http") && port < 0) {
      port = 80;
    } else if (url.getProtocol().equalsIgnoreCase("https") && port < 0) {
      port = 443;
    }

    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), port));
  }
}
