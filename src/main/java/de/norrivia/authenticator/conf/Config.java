/*
 * Keeps the application settings as one Properties map and gives typed, defaulted access to them.
 * loadConfiguration picks the source: a file named by a JVM system property, the user config file,
 * or a bundled default resource. On the user-file path it migrates and fills in settings and saves
 * when something changed; the default resource is written to the user file at once. All writes go
 * through put into props, and save writes that map to the user config file. lastSaved records the
 * last written state, so the parameter log shows only values changed since then. Internal build
 * properties are loaded lazily and supply version data and fallback defaults, while proxy and
 * portal-URL helpers read the same map.
 */
package de.norrivia.authenticator.conf;

import de.norrivia.authenticator.token.AbstractToken;
import de.norrivia.authenticator.token.OS;
import de.norrivia.authenticator.token.TokenConfigLoader;
import de.norrivia.authenticator.util.ThrowingFunction;
import de.norrivia.authenticator.utils.FileHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.time.Duration;
import java.util.Enumeration;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Config {
	/**
	 * JVM system property key; when it is set, loadConfiguration reads the file at that path
	 * instead of the user config file.
	 */
	public static final String SYSTEM_PROPERTY_NAME = "app.properties";
	/**
	 * Classpath resource behind getInternalProps, which supplies version data and fallback values
	 * for defaults.
	 */
	public static final String INTERNAL_PROPFILE_NAME = "/conf/intern.properties";
	/**
	 * Created on the first getAutostartManager call and reused after that.
	 */
	private AutostartManager autostartManager;

	/**
	 * The implementation depends on the OS: the Windows family gets a WindowsAutostartManager
	 * bound to this config, and every other OS gets a no-op manager.
	 */
	public AutostartManager getAutostartManager() {
		if (autostartManager == null) {
			if (OS.detect().isWindowsFamily()) {
				autostartManager = new WindowsAutostartManager(this);
			} else {
				autostartManager = new NoOpAutostartManager();
			}
		}
		return autostartManager;
	}

	public boolean isThrowInitializationException() {
		// The last argument false suppresses the info log that getBoolean writes when the key is
		// absent.
		return getBoolean(Property.throw_initialization_exception, false, false);
	}

	public boolean isStartMultiSessionNotificationServer() {
		// The default is true, so the server runs unless the value is exactly true or false (case
		// ignored) and false. Any other value is rewritten to true and saved by getBoolean.
		boolean useNotificationServer = getBoolean(Property.startMultiSessionNotificationServer, true, false);

		if (!useNotificationServer) {
			log.debug("Der Benachrichtigungs-Server für Multi-Session-Systeme wurde per Property deaktiviert.");
		}

		return useNotificationServer;
	}

	public boolean isSimulatedPinCachingSupport() {
		// The two-argument overload logs, so an absent key writes an info line on every call.
		return getBoolean(Property.simulated_pin_caching_support, false);
	}

	/**
	 * Liefert Prozess-Timeout-Zeit entsprechend Konfiguration (Parameter {@code system_process_timeout}).
	 *
	 * @param defaultIfnull Default-Wert, welcher verwendet wird, wenn keine Konfiguration hinsichtlich des Timeouts
	 *                      vorliegt.
	 * @return Prozess-Timeout-Zeit entsprechend Konfiguration. Kann {@code null} sein, wenn er {@code null} als
	 * defaultIfnull übergeben wurde oder kein (sinnvoller) Wert konfiguriert wurde (ungültiges Timeout).
	 * <br>Hinweis: D.<wbr>h. ggf. muss der Rückgabewert noch geprüft werden, ob er gesetzt ist! (also: non-null)
	 */
	public Duration getSystemProcessTimeout(Duration defaultIfnull) {
		// The parser reads whole seconds, and any negative number means no timeout. For example
		// "-1" gives null and "30" gives 30 seconds. getObject handles absent, blank, DEFAULT and
		// NULL before this parser runs.
		Duration duration = getObject(Property.system_process_timeout, (String secondsString) -> {
			int seconds = Integer.parseInt(secondsString);
			if (seconds < 0) { // -1 entspricht "unendlicher" Timeout
				return null;
			}
			return Duration.ofSeconds(seconds);
		}, defaultIfnull);

		// The caller's default skips the parser, so a negative default is caught here and turned
		// into null as well.
		if (duration != null && duration.isNegative()) {
			return null;
		}

		return duration;
	}

	/**
	 * Resolves a raw value in a fixed order: a missing key, a blank value or the word DEFAULT
	 * returns the default, and the word NULL returns null. Anything else goes to the parser, and a
	 * parser exception is logged and also returns the default. For example, "abc" for a Long
	 * parser logs an error and returns the default.
	 */
	private <E> E getObject(Property property, ThrowingFunction<String, E, Exception> function, E defaultIfNullOrInvalid) {
		if (!props.containsKey(property.name())) {
			return defaultIfNullOrInvalid;
		}
		// The value is trimmed so that surrounding spaces don't stop the keyword checks or the
		// parser from matching.
		String objectString = get(property).trim();
		if (StringUtils.isBlank(objectString)) {
			return defaultIfNullOrInvalid;
		}
		// Both keywords are compared case-insensitively, so "default" and "null" behave like the
		// upper-case forms.
		if ("DEFAULT".equalsIgnoreCase(objectString)) {
			return defaultIfNullOrInvalid;
		}
		if ("NULL".equalsIgnoreCase(objectString)) {
			return null;
		}
		try {
			return function.apply(objectString);
		} catch (Exception e) {
			log.error("Ungültiger Wert für Parameter '{}': {}", property.name(), objectString, e);
			return defaultIfNullOrInvalid;
		}
	}

	public Duration getStreamTestDelay() {
		// The default of -1 means no delay. For example "5" gives 5 ms, while "0", a negative
		// number, a blank value or an unparsable value gives Duration.ZERO.
		Long object = getObject(Property.streamTestDelay, Long::valueOf, -1L);
		if (object > 0) {
			return Duration.ofMillis(object);
		}
		return Duration.ZERO;
	}

	/**
	 * Runtime-only switch that is never written to the file; it can only add to the persisted
	 * disablePowerShellUsage setting.
	 */
	private boolean powerShellDisabledTemp = false;

	public void setPowerShellDisabledTemp(boolean powerShellDisabledTemp) {
		this.powerShellDisabledTemp = powerShellDisabledTemp;
	}

	public boolean isPowerShellDisabledTemp() {
		return powerShellDisabledTemp;
	}

	public boolean isPowerShellDisabled() {
		// Either source disables PowerShell. Clearing the runtime flag can't override a persisted
		// true.
		return powerShellDisabledTemp || getBoolean(Property.disablePowerShellUsage, false, false);
	}

	private static final String DEFAULT_CONFIG_DIR = Constants.USER_DATA_DIR;
	/**
	 * Log folder under the user data directory; getUserConfigFilePath creates it on every call.
	 */
	public static final String LOG_DIR = DEFAULT_CONFIG_DIR + "/Logs";

	/**
	 * Static so that the static helpers createFolder and setWTS_Portrange can log too.
	 */
	private static Logger log = LoggerFactory.getLogger(Config.class);

	@Deprecated
	public Config(Properties properties) {
		props = properties;
	}

	/**
	 * Loading through load also normalises pin_caching. Because lastSaved is still empty, the
	 * following log lists every key.
	 */
	public Config(InputStream streamToProperties) throws FailedToLoadConfigurationException {
		try {
			log.info("Konfiguration wird geladen.");
			props = load(streamToProperties);
			printParametersToLog();
		} catch (IOException e) {
			// Only IOException is wrapped here; a FailedToLoadConfigurationException from load
			// (for example a null stream) passes through unchanged.
			throw new FailedToLoadConfigurationException(e);
		}
	}

	/**
	 * Returns the live map, so changes made through it bypass put but are still written by the
	 * next save.
	 */
	public Properties getProps() {
		return props;
	}

	public String getSavePath() {
		return get(Property.savepath, "");
	}

	public void setSavePath(String savepath) {
		set(Property.savepath, savepath);
	}

	/**
	 * Resolved lazily, and only when token_name exists. Legacy names are migrated before the
	 * lookup so that an old stored name matches a current key. An unknown name leaves the cache
	 * null, so the lookup runs again on the next call.
	 */
	public AbstractToken getCurrentToken() {
		if (currentToken == null && props.containsKey(Property.token_name.name())) {
			Map<String, AbstractToken> all = TokenConfigLoader.getSupportedTokens(this);
			updateDeprecatedTokenProperties();
			currentToken = all.get(get(Property.token_name));
		}

		return currentToken;
	}

	/**
	 * Drops the cached token so that the next getCurrentToken call resolves token_name again, for
	 * example after it has changed.
	 */
	public void clearCachedToken() {
		log.debug("Token-Cache verworfen: {}", currentToken);
		currentToken = null;
	}


	/**
	 * Each call maps one legacy token name to its current name. A stored value that matches none
	 * of them is left alone.
	 */
	void updateDeprecatedTokenProperties() {

		updateDeprecatedProperty(Property.token_name, "StarSign Crypto USB Token mit SmartCafeExpert 6.0 Chip",
				"StarSign Crypto USB Token S");
		updateDeprecatedProperty(Property.token_name, "StarSign Token USB 500 mit SmartCafeExpert 3.1 Chip",
				"StarSign USB Token");
		updateDeprecatedProperty(Property.token_name, "D-Trust qualified 2048Bit (D-TRUST)", "D-Trust card (D-TRUST)");
		updateDeprecatedProperty(Property.token_name, "StarSign Crypto USB Token (S)", "StarSign Crypto USB Token S");

	}

	/**
	 * The match ignores case, and an absent value never matches because equalsIgnoreCase(null) is
	 * false. A match is saved at once, so the migration persists even if later steps fail.
	 */
	private void updateDeprecatedProperty(Property key, String oldValue, String newValue) {
		String currentValue = get(key);

		if (oldValue.equalsIgnoreCase(currentValue)) {
			log.info("Migration: Parameter für [" + key.name() + "] wird von [" + oldValue + "] auf [" + newValue
					+ "] gesetzt");
			put(key, newValue);
			save();
		}
	}

	/**
	 * null removes the key, and any other file is stored as an absolute path. Nothing is saved
	 * until save is called.
	 */
	public void setP12File(File p12File) {
		if (p12File == null) {
			props.remove(Property.p12_file.name());
		} else {
			props.setProperty(Property.p12_file.name(), p12File.getAbsolutePath());
		}
	}

	/**
	 * Existence is not checked; the method returns null, with an error log, only when the key is
	 * missing.
	 */
	public File getP12File() {

		String pFile = props.getProperty(Property.p12_file.name());
		if (pFile != null) {
			File f = new File(pFile);
			return f;
		}
		log.error("Paramater [p12_file] nicht in der Konfigurationsdatei gefunden");
		return null;
	}

	/**
	 * Only loadConfiguration sets the source; configs built directly through a constructor return
	 * null.
	 */
	public Source getConfigSource() {
		return source;
	}

	/**
	 * Keys whose value equals the last saved snapshot are skipped. After the first save only new
	 * or changed keys are logged; before it every key is logged.
	 */
	private void printParametersToLog() {
		log.debug("Aktuelle Konfigurationsparameter:");
		Enumeration<?> en = props.propertyNames();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();
			if (lastSaved != null && lastSaved.containsKey(key)) {
				if (Objects.equals(lastSaved.getProperty(key), props.getProperty(key))) {
					continue;
				}
			}
			// Proxy-Passwort nicht ins Log schreiben
			String value = Property.proxy_password.name().equals(key) ? "***" : props.getProperty(key);
			log.debug("Parameter: " + key + " = " + value);
		}

	}

	/**
	 * Creates the user directory and its Logs subfolder when they are missing. A failed creation
	 * is only logged, and the directory is returned anyway.
	 */
	public File getConfigurationDirectory() {
		File dir = FileHelper.getNorriviaAuthenticatorUserDirectory();
		File dir_logs = new File(FileHelper.getNorriviaAuthenticatorUserDirectory(), "Logs");

		createFolder(dir);
		createFolder(dir_logs);

		return dir;
	}

	/**
	 * mkdirs also creates missing parent folders. A failure is logged at warn level and doesn't
	 * throw, so callers may get a path that doesn't exist.
	 */
	private static void createFolder(File dir) {
		if (!dir.exists()) {
			if (dir.mkdirs()) {
				log.debug("Verzeichnis [{}] erstellt", dir.getAbsolutePath());
			} else {
				log.warn("Verzeichnis [{}] wurde nicht erstellt", dir.getAbsolutePath());
			}
		}
	}

	public File getUpdaterDirectory() {
		// Builds the updater folder inside the configuration directory, creating both the parent
		// and the folder if needed.
		File d = new File(getConfigurationDirectory(), "updater");
		createFolder(d);
		return d;
	}

	public boolean getMinimizeAfterTask() {
		return getBoolean(Property.minimize_after_task, true);
	}

	public boolean isMinimizeInsteadOfClose() {
		return getBoolean(Property.minimize_to_tray, false);
	}

	/**
	 * Changes only the in-memory value; call save to persist it.
	 */
	public void setDoAutoUpdates(boolean update) {
		setBoolean(Property.do_auto_updates, update);
	}

	public boolean getDoAutoUpdates() {
		return getBoolean(Property.do_auto_updates, true);
	}

	/**
	 * Returns milliseconds. An absent or blank value gives 3600000 (1 h), while an unparsable
	 * value gives 360000 (6 min) and a warning. The value isn't trimmed, so " 5000" fails to parse
	 * and gives 360000. Negative numbers are returned as they are.
	 */
	public int getUpdateIntervall() {

		String update_intervall = get(Property.update_intervall);

		// Fallback
		String intervall = "";

		// Keine Eintrag, Standard-Intervall
		if (update_intervall == null) {
			intervall = "3600000"; // 1h

			// ungültig, Standard-Intervall
		} else if (StringUtils.isBlank(update_intervall)) {
			intervall = "3600000"; // 1h

		} else {
			intervall = update_intervall;
		}

		int i = 0;

		try {
			i = Integer.parseInt(intervall);

		} catch (NumberFormatException ex) {
			// zur Sicherheit
			i = 360000; // 6min
			log.warn("update_intervall auf einen falschen Wert gesetzt: " + ex.getLocalizedMessage(), ex);
		}

		return i;
	}

	/**
	 * An absent or empty value returns the built-in version-file URL; any other stored text is
	 * returned unchanged.
	 */
	public String getUpdateUrl() {

		String update_url = get(Property.update_url);

		// Fallback
		String eopURL = "";

		// Kein Eintrag, Standard-URL
		if (update_url == null) {

			eopURL = "https://download.norrivia.de/download/authenticator/Version.txt";

			// leer, Standard-URL
		} else if (update_url.isEmpty()) {

			eopURL = "https://download.norrivia.de/download/authenticator/Version.txt";

		} else {
			eopURL = update_url;
		}

		return eopURL;
	}

	/**
	 * Trims the value and returns true only for "true", ignoring case; anything else is false.
	 * Unlike getBoolean, an odd value is never rewritten or saved.
	 */
	public boolean getEmpty_all_fingreprints() {

		String empty_all_fingreprints = get(Property.empty_all_fingreprints);

		// Fallback
		boolean emtyAllFinger = false;

		// Kein Eintrag, Standardwert
		if (empty_all_fingreprints == null) {
			emtyAllFinger = false;

			// leer, Standardwert
		} else if (StringUtils.isBlank(empty_all_fingreprints)) {

			emtyAllFinger = false;

		} else {
			emtyAllFinger = empty_all_fingreprints.trim().equalsIgnoreCase("true") ? true : false;
		}

		return emtyAllFinger;
	}

	/**
	 * Parses "from-to" into the global port bounds in Constants, for example "24000-24010" gives
	 * 24000 and 24010. The method is static and synchronized because it changes shared static
	 * state. If the text doesn't split into exactly two parts, or a part isn't numeric, an error
	 * is logged and the existing bounds stay.
	 */
	private static synchronized void setWTS_Portrange(String portrange) {

		// Wenn Leer oder null verwende defaults
		if (portrange != null) {

			// Splitting on "-" means a negative number adds an extra part and is rejected. Spaces
			// around a number make parseInt fail.
			String[] parts = portrange.split("-");

			if (parts.length == 2) {

				String from = parts[0];
				String to = parts[1];

				try {
					int from_i = Integer.parseInt(from);
					int to_i = Integer.parseInt(to);

					Constants.setWTS_PORT_FROM(from_i);
					Constants.setWTS_PORT_TO(to_i);

				} catch (NumberFormatException er) {
					log.error(
							"Konfigurationsfehler: wts_portrange ist auf einen ungültogen Wert [" + portrange + "] gesetzt");
				}
			} else {
				log.error("Konfigurationsfehler: wts_portrange ist auf einen ungültogen Wert [" + portrange
						+ "] gesetzt. Es werden die Default Werte übernommen.");
			}
		}
	}

	public String getApplicationID() {
		return get(Property.applicationID, "");
	}

	/**
	 * Not saved; it only updates the in-memory map.
	 */
	public void putApplicationID(String applet) {
		put(Property.applicationID, applet);
	}

	public String getAppletVersion() {
		return get(Property.appletVersion, "");
	}

	public void putAppletVersion(String appletVersion) {
		put(Property.appletVersion, appletVersion);
	}

	public String getUpdateZielversion() {
		// null when the key is absent.
		String string = get(Property.update_zielversion);

		return string;
	}

	public String getProxyTestTarget() {
		// A blank or absent setting falls back to the proxy test URL of the selected portal.
		return StringUtils.defaultIfBlank(get(Property.proxy_test_target), getSelectedPortal().getProxyTestTargetUrl());
	}

	public String getUpdateInstallerPath() {
		String string = get(Property.update_installer_path);

		return string;
	}

	public void putUpdateZielversion(String zielVersion) {
		put(Property.update_zielversion, zielVersion);
	}

	public void putUpdateInstallerPath(String installerPath) {
		put(Property.update_installer_path, installerPath);
	}

	private static final String CONFIG_FILE_NAME = "app.properties";

	/**
	 * Classpath copy of the config used when no user file exists yet; loadConfiguration then saves
	 * it as the user file.
	 */
	private static String DEFAULT_CONF_FILE_PATH = "/conf/" + CONFIG_FILE_NAME;

	/**
	 * Stays null only when the String constructor gets a null path; every accessor reads it
	 * directly.
	 */
	private Properties props = null;
	/**
	 * Set only by loadConfiguration after it picks a branch.
	 */
	private Source source = null; // Herkunft der Konfiguration

	/**
	 * Decrypts the stored proxy password when credentials are built.
	 */
	private final EasySymmetricCryptHelper easySymmetricCryptHelper = new EasySymmetricCryptHelper();
	private AbstractToken currentToken = null;
	/**
	 * Cycles 0, 1, 2 across saves, so parameters are logged on the first save and then on every
	 * third one.
	 */
	int print_ctr = 0;
	/**
	 * Snapshot of props taken at the end of each save, which printParametersToLog compares
	 * against.
	 */
	Properties lastSaved = new Properties();

	/**
	 * Properties review and default creator.
	 */
	public static boolean createDefaultProperties(Config result) {

		boolean doSave = false;

		// Proxy
		if (StringUtils.isBlank(result.get(Property.use_proxy_authentication))) {
			result.set(Property.use_proxy_authentication,
					result.getInternalProps().getProperty(Property.use_proxy_authentication.name(), "false"));
		}
		if (StringUtils.isBlank(result.get(Property.proxy_username))) {
			result.set(Property.proxy_username, result.getInternalProps().getProperty(Property.proxy_username.name(), ""));
		}
		if (StringUtils.isBlank(result.get(Property.proxy_password))) {
			result.set(Property.proxy_password, result.getInternalProps().getProperty(Property.proxy_password.name(), ""));
		}

		// Auto Updates
		if (StringUtils.isBlank(result.get(Property.do_auto_updates))) {
			result.set(Property.do_auto_updates, result.getInternalProps().getProperty(Property.do_auto_updates.name(), "true"));
			doSave = true;
		}
		if (StringUtils.isBlank(result.get(Property.update_zielversion))) {
			result.set(Property.update_zielversion, result.getInternalProps().getProperty(Property.update_zielversion.name(), ""));
		}
		if (StringUtils.isBlank(result.get(Property.update_installer_path))) {
			result.set(Property.update_installer_path,
					result.getInternalProps().getProperty(Property.update_installer_path.name(), ""));
		}

		return doSave;
	}

	/**
	 * Rules for properties update and migration.
	 */
	private static boolean updateProperties(Config result) {
		boolean doSave = false;

		return doSave;
	}

	/**
	 * Synchronized and static so that two loads can't write the user file at the same time. The
	 * order is: system-property path, then an existing user file, then the bundled default. Only
	 * the last two branches may save.
	 */
	public static synchronized Config loadConfiguration() throws ConfigNotFoundException, FailedToLoadConfigurationException {


		try {
			String configFile = System.getProperty(SYSTEM_PROPERTY_NAME);
			Config result;
			if (configFile != null) {
				log.info("Konfigurationsdatei wurde als System Property festgelegt: " + configFile);
				// The file named here is never written back: save always targets the user config
				// file.
				result = new Config(new FileInputStream(configFile));
				result.source = Source.SYSTEM_PROPERTY;

				updateProperties(result);
			} else {
				if (getUserConfigFile().exists()) {
					boolean doSave = false;
					result = new Config(getUserConfigFile());

					// server_port is deprecated; finding it removes it and forces a save.
					if (!StringUtils.isBlank(result.get(Property.server_port))) {
						result.remove(Property.server_port);
						doSave = true;
					}

					if (StringUtils.isBlank(result.get(Property.http_port))) {
						// The fallback comes from the internal key httpPort, which is spelled
						// differently from the config key http_port.
						result.set(Property.http_port, result.getInternalProps().getProperty("httpPort"));
						doSave = true;

					}

					// Standard Konfigurations-Parameter prüfen
					doSave |= createDefaultProperties(result);

					// Portrange Setzen, wenn gesetzt
					if (!StringUtils.isBlank(result.get(Property.wts_portrange))) {
						setWTS_Portrange(result.get(Property.wts_portrange));
					}

					if (StringUtils.isBlank(result.get(Property.target_host))) {
						Constants.setHTTPS_WWW_NORRIVIA_DE_BOP(result.get(Property.wts_portrange));
						Constants.setHTTPS_WWW_NORRIVIA_DE_EOP(result.get(Property.wts_portrange));
						doSave = true;
					}

					// With ||, updateProperties runs only when no earlier step asked for a save.
					doSave = doSave || updateProperties(result);

					if (doSave) {
						// One save at the end writes all migrations and filled-in defaults
						// together.
						result.save();
					}
					result.source = Source.EXISTING_USER_CONFIG;
				} else {
					log.info(
							"Keine Konfigurationsdatei gefunden.  Default-Konfiguration wird verwendet. " + DEFAULT_CONF_FILE_PATH);
					// A missing resource gives a null stream, which load rejects with
					// FailedToLoadConfigurationException.
					result = new Config(Config.class.getResourceAsStream(DEFAULT_CONF_FILE_PATH));
					result.source = Source.DEFAULT_CONFIG;

					// Writing the defaults out means the next start takes the existing-user-file
					// branch.
					result.save();
				}
			}

			return result;

		} catch (FileNotFoundException e) {
			throw new ConfigNotFoundException(e);
		}
	}

	/**
	 * On a null path the object is built with props still null and must not be used for lookups.
	 */
	public Config(String filepath) throws FailedToLoadConfigurationException {
		if (filepath == null) {
			log.warn("Pfad zur Konfigurationsdatei ist null.");
			return;
		}
		File f = new File(filepath);
		props = loadFromFile(f);
	}

	/**
	 * Unlike the stream constructor, the file constructors don't log the loaded parameters.
	 */
	public Config(File file) throws FailedToLoadConfigurationException {
		props = loadFromFile(file);
	}

	/**
	 * Every failure, including a missing file, becomes a FailedToLoadConfigurationException whose
	 * message contains the absolute path.
	 */
	private synchronized Properties loadFromFile(File file) throws FailedToLoadConfigurationException {
		try {
			log.info("Konfiguration wird geladen: " + file.getAbsolutePath());
			return load(new FileInputStream(file));
		} catch (Exception e) {
			String msg = "Konfigurationsdatei konnte nicht geladen werden: " + file.getAbsolutePath() + ": "
					+ e.getMessage();
			log.error(msg, e);
			throw new FailedToLoadConfigurationException(msg, e);
		}
	}

	public String get(Property property) {
		// null when the key is absent.
		return props.getProperty(property.name());
	}

	public String get(Property property, String defaultValue) {
		return props.getProperty(property.name(), defaultValue);
	}

	public boolean getBoolean(Property property) {
		// The default is false, and an absent key is logged.
		return getBoolean(property, false);
	}

	public boolean getBoolean(Property property, boolean defaultIfNull) {
		return getBoolean(property, defaultIfNull, true);
	}

	/**
	 * Liefert einen Experimental-Features konfigurierten Wert.
	 */
	public <E> E getExperimentalFeatureValue(ExperimentalFeature<E> experimental) {
		// An absent key passes null to parseString, so the feature decides the default.
		String stringValue = props.getProperty(experimental.getKey());
		return experimental.parseString(stringValue);
	}

	/**
	 * An absent key gives an empty Optional without calling parseString. A present value whose
	 * parse result is null is also empty.
	 */
	public <E> Optional<E> getOptionalExperimentalFeatureValue(ExperimentalFeature<E> experimental) {
		if (props.containsKey(experimental.getKey())) {
			String stringValue = props.getProperty(experimental.getKey());
			return Optional.ofNullable(experimental.parseString(stringValue));
		} else {
			return Optional.empty();
		}
	}

	public boolean getBoolean(Property property, boolean defaultIfNull, boolean logUsage) {
		return getBoolean(property.name(), defaultIfNull, logUsage);
	}

	/**
	 * An absent key returns the default, with an optional info log. A value other than true or
	 * false (case and surrounding spaces ignored) is replaced by the default and saved at once,
	 * whether or not logUsage is set. For example "yes" with default true writes "true" and
	 * returns true. A read can therefore write the user file, and it throws if that save fails.
	 */
	public boolean getBoolean(String propertyName, boolean defaultIfNull, boolean logUsage) {
		String value = props.getProperty(propertyName);
		if (value == null) {
			if (logUsage) {
				log.info("Parameter " + propertyName + " nicht gesetzt.  Defaultwert: " + defaultIfNull);
			}
			return defaultIfNull;
		}

		if (!value.trim().equalsIgnoreCase("true") && !value.trim().equalsIgnoreCase("false")) {
			if (logUsage) {
				log.warn("Parameter [" + propertyName + "] hat einen ungültigen Wert=[" + value + "]. Parameter ["
						+ propertyName + "] wird auf einen Defaultwert=[" + defaultIfNull + "] gesetzt");
			}
			setBoolean(propertyName, defaultIfNull);
			save();
			return defaultIfNull;
		}

		return Boolean.parseBoolean(value.trim());
	}

	/**
	 * Changes only the in-memory value; call save to persist it.
	 */
	public void setBoolean(Property property, boolean value) {
		set(property, String.valueOf(value));
	}

	public void setBoolean(String propertyName, boolean value) {
		put(propertyName, String.valueOf(value));
	}

	/**
	 * Removes the key in memory only.
	 */
	public void remove(Property property) {
		props.remove(property.name());
	}

	/**
	 * Same as put; the two names do the same thing.
	 */
	public void set(Property property, String value) {
		put(property, value);
	}

	public void put(Property property, String value) {
		put(property.name(), value);
	}

	/**
	 * props is a Hashtable, so a null name or value throws NullPointerException.
	 */
	public void put(String propertyName, String value) {
		props.put(propertyName, value);
	}

	/**
	 * Writes the user config file, whatever the config was loaded from. Any failure becomes
	 * FailedToSaveConfigurationException. The stream is flushed and closed in finally, where a
	 * close error is only logged.
	 */
	public synchronized void save() {
		FileOutputStream fos = null;
		try {
			String configfile = getUserConfigFilePath();
			File f = new File(configfile);
			fos = new FileOutputStream(f);
			this.save(fos, configfile);
		} catch (Exception e) {
			throw new FailedToSaveConfigurationException(e);
		} finally {
			if (fos != null) {
				try {
					fos.flush();
					fos.close();
				} catch (IOException e) {
					log.error("Fehler beim Schreiben der Konfiguration: " + e.getMessage(), e);
				}
			}
		}
	}

	/**
	 * Writes a SortedProperties copy of the map with a fixed header, leaving the stream open for
	 * the caller. The parameters are logged before lastSaved is refreshed, so the log shows keys
	 * changed since the previous save.
	 */
	public synchronized void save(OutputStream out, String configFilePath) throws IOException {
		final String comments = "Norrivia-Authenticator Konfigurationsparameter";
		SortedProperties sortedProperties = new SortedProperties();
		sortedProperties.putAll(props);
		sortedProperties.store(out, comments);
		// With print_ctr moving 0, 1, 2, 0, the logging branch runs on saves 1, 4, 7 and so on.
		if (print_ctr == 0) {
			log.debug("Konfiguration wird gespeichert unter: " + configFilePath);
			printParametersToLog();
			print_ctr += 1;
		} else {
			if (print_ctr >= 2) {
				print_ctr = 0;
			} else {
				print_ctr += 1;
			}
		}

		// The snapshot is refreshed on every save, including those that don't log.
		lastSaved.clear();
		lastSaved.putAll(props);
	}

	/**
	 * Existence is not checked; the returned File may point to a file that doesn't exist yet.
	 */
	public static File getUserConfigFile() {
		File f = new File(getUserConfigFilePath());
		return f;
	}

	/**
	 * Calling this creates the user directory and the log folder as a side effect, before the path
	 * of app.properties inside the user directory is built.
	 */
	public static String getUserConfigFilePath() {
		File d = FileHelper.getNorriviaAuthenticatorUserDirectory();
		createFolder(d);
		createFolder(new File(LOG_DIR));
		return new File(d, CONFIG_FILE_NAME).getAbsolutePath();
	}

	private Properties internalProps = null;

	/**
	 * Loaded once and cached. A load failure becomes an unchecked RuntimeException here.
	 */
	public Properties getInternalProps() {

		if (internalProps == null)
			internalProps = loadInternalProps();

		return internalProps;
	}

	public String getAppVersion() {
		return getInternalProps().getProperty("version");
	}

	public String getAppVersionWithVersionInfo() {
		// A non-blank versionInfo is appended in parentheses; for example version "1.2" with
		// versionInfo "beta" gives "1.2 (beta)".
		if (isNotFinalVersion()) {
			return getInternalProps().getProperty("version") + " (" + getVersionInfo() + ")";
		}
		return getInternalProps().getProperty("version");
	}

	public String getVersionInfo() {
		return getInternalProps().getProperty("versionInfo");
	}

	public boolean isNotFinalVersion() {
		return StringUtils.isNotBlank(getInternalProps().getProperty("versionInfo"));
	}

	public String getEaReleaseCandidate() {
		String buildversion = getInternalProps().getProperty("release_candidate", "");
		// Removes the literal ${release_candidate} placeholder, so a value that still holds only
		// the placeholder becomes blank, and the method returns null.
		buildversion = buildversion.replaceAll("\\$\\{release_candidate\\}", "");
		if (StringUtils.isNotBlank(buildversion)) {
			return buildversion;
		}
		return null;
	}

	public String getEopReferenceVersion() throws IOException {
		// null when the internal properties lack this key.
		String eopRef = getInternalProps().getProperty("eopReferenceVersion");
		return eopRef;
	}

	private Properties loadInternalProps() {

		// A missing resource gives null here, and load turns that into
		// FailedToLoadConfigurationException, which is wrapped below.
		InputStream in = this.getClass().getResourceAsStream(INTERNAL_PROPFILE_NAME);
		try {
			return load(in);
		} catch (IOException | FailedToLoadConfigurationException e) {
			throw new RuntimeException(e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				log.error("Failed to close inputstream: " + e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Rejects a null stream, reads it, then closes it, so the caller's stream is already closed on
	 * return. Finally it normalises the known properties.
	 */
	private Properties load(InputStream in) throws IOException, FailedToLoadConfigurationException {
		if (in == null) {
			throw new FailedToLoadConfigurationException("InputStream is null!");
		}
		Properties p = new Properties();
		p.load(in);
		in.close();
		validateProperties(p);

		return p;
	}

	static void validateProperties(Properties p) {
		// Only pin_caching is checked; after this it always holds a true or false value, ignoring
		// case.
		validateProperty(p, Property.pin_caching, "true|false", "false");
	}

	/**
	 * A missing key, or a value that doesn't fully match the pattern after trimming, ignoring
	 * case, is set to the default. For example " TRUE " is kept as it is and "yes" becomes
	 * "false".
	 */
	static void validateProperty(Properties properties, Property property, String patternToMatch, String defaultValue) {
		if (!properties.containsKey(property.name())) {
			properties.setProperty(property.name(), defaultValue);
		} else {
			String currentValue = properties.getProperty(property.name());
			if (currentValue == null || !currentValue.trim().matches("(?i)" + patternToMatch)) {
				properties.setProperty(property.name(), defaultValue);
			}
		}
	}

	public HttpHost getProxyHost(URL targetUrl) {
		// Uses the cached system-proxy result, because ignoreCache is false.
		return ProxyHelper.getHost(getProxy(targetUrl, false));
	}

	/**
	 * An absent value means SYSTEM. valueOf is case-sensitive, so an unknown name such as "manual"
	 * falls back to NONE with a warning.
	 */
	public HttpProxyType getProxyType() {
		String configValue = get(Property.http_proxy_type);
		HttpProxyType httpProxyType;
		if (configValue == null) {
			httpProxyType = HttpProxyType.SYSTEM;
		} else {
			try {
				httpProxyType = HttpProxyType.valueOf(configValue);
			} catch (IllegalArgumentException e) {
				log.warn(String.format("Proxy-Wert %s ungültig, wird auf NONE gesetzt", configValue));
				httpProxyType = HttpProxyType.NONE;
			}
		}
		return httpProxyType;
	}

	/**
	 * Liefert einen neuen CredentialsProvider, welcher dem Proxy die Credentials
	 * zur Verfügung stellt.
	 *
	 * @param proxyHost zu behandelnder Proxy-Host
	 * @return CredentialsProvider für gegebenen Host, i.d.R. mit
	 * BasicCredentialsProvider
	 */
	public CredentialsProvider getCredentialsProvider(HttpHost proxyHost) {

		CredentialsProvider provider = null;

		// Auslesen, ob Proxy-Authentisierung genutzt werden soll
		boolean useProxyAuthentication = isUseProxyAuthentication();

		String proxyUsername = props.getProperty(Property.proxy_username.name(), "");
		String proxyPassword = easySymmetricCryptHelper.decrypt(props.getProperty(Property.proxy_password.name(), ""));

		if (proxyHost != null && useProxyAuthentication) {
			provider = new BasicCredentialsProvider();
			// The credentials apply only to this host and port, for any realm, and only to the
			// Basic scheme.
			AuthScope basicAuthScope = new AuthScope(proxyHost.getHostName(), proxyHost.getPort(),
					AuthScope.ANY_REALM, "Basic");
			provider.setCredentials(basicAuthScope,
					new UsernamePasswordCredentials(proxyUsername, proxyPassword));

			log.debug(
					"Configure CredentialsProvider with Username " + proxyUsername + " and AuthScope " + basicAuthScope.toString());
		}

		return provider;
	}

	public boolean isUseProxyAuthentication() {
		boolean useProxyAuthentication = getBoolean(Property.use_proxy_authentication, false);
		// Authentication applies only to MANUAL proxies; with SYSTEM or NONE the flag has no
		// effect.
		boolean manualProxy = getProxyType() == HttpProxyType.MANUAL;
		return manualProxy && useProxyAuthentication;
	}

	/**
	 * MANUAL with a non-blank URL builds an HTTP proxy, while a malformed URL is logged and leaves
	 * NO_PROXY. SYSTEM asks the system-proxy facade. Any other case gives NO_PROXY. The result is
	 * applied to the JVM on every call, not only returned.
	 */
	public Proxy getProxy(URL targetUrl, boolean ignoreCache) {
		HttpProxyType proxyType = getProxyType();
		String proxyString = props.getProperty(Property.http_proxy.name());
		Proxy proxy = Proxy.NO_PROXY;
		if (proxyType == HttpProxyType.MANUAL && proxyString != null && !proxyString.trim().equals("")) {
			try {
				URL url = new URL(proxyString);
				int port = getProxyPort(url);
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(url.getHost(), port));
			} catch (MalformedURLException e) {
				log.error("Bad proxy URL " + proxyString + ": " + e.getMessage(), e);
			}
		} else if (proxyType == HttpProxyType.SYSTEM) {
			proxy = SystemProxyToolFacade.getSystemProxy(targetUrl, ignoreCache);
		}

		ProxyHelper.applyProxyToVirtualMachine(proxy, this);

		log.debug("Proxy type: " + ProxyHelper.getProxyInfo(proxy));
		log.debug("Proxy URL: " + proxyString);
		log.debug("Ermittelter Proxy: " + proxy);

		return proxy;
	}

	// Standard-Port je Protokoll, falls in der URL keiner angegeben ist
	private int getProxyPort(URL url) {
		// getPort returns -1 when the URL has no port. For protocols other than http and https
		// that -1 is returned unchanged.
		int port = url.getPort();
		if (url.getProtocol().equalsIgnoreCase("http") && port < 0) {
			port = 80;
		} else if (url.getProtocol().equalsIgnoreCase("https") && port < 0) {
			port = 443;
		}
		return port;
	}

	public boolean isPinCachingEnabled() {
		// Loaded configs always hold a normalised pin_caching value after validateProperties, so
		// this default matters only for maps passed directly to the constructor.
		return getBoolean(Property.pin_caching, false);
	}

	public boolean isDeveloperMode() {
		return getBoolean(Property.developer_mode);
	}

	public UserPortal getSelectedPortal() {
		// The name is upper-cased before the lookup, so "eop" and "EOP" find the same entry. An
		// unknown name logs an error and returns the EOP entry.
		String portalName = get(Property.selected_portal, "EOP");
		UserPortal userPortal = Constants.getPORTALE().get(portalName.toUpperCase());
		if (userPortal != null) {
			return userPortal;
		} else {
			log.error("Unbekanntes UserPortal konfiguriert: " + portalName + ", liefere das EOP zurück");
			return Constants.getPORTALE().get("EOP");
		}
	}

	/**
	 * Matches by identity and sets the key of every matching entry. A portal not in the map
	 * changes nothing, and nothing is saved.
	 */
	public void setSelectedPortal(UserPortal newValue) {
		for (Map.Entry<String, UserPortal> entry : Constants.getPORTALE().entrySet()) {
			if (entry.getValue() == newValue) {
				set(Property.selected_portal, entry.getKey());
			}
		}
	}

	public String getLoginUrl() {
		if (isTargetHostSet()) {
			return getTargetHost() + "/login/";
		} else {
			return getSelectedPortal().getLoginUrl();
		}
	}

	public String getNorriviaFitUrl() {
		if (isTargetHostSet()) {
			return getTargetHost() + "/elsterauthenticator/elsterfit_anforderungen";
		} else {
			return getSelectedPortal().getNorriviaFitUrl();
		}
	}

	public String getRegistrierungUrl() {
		if (isTargetHostSet()) {
			return getTargetHost() + "/registrierung";
		} else {
			return getSelectedPortal().getRegistrierungUrl();
		}
	}

	/**
	 * stripEnd removes every trailing slash and leaves null unchanged.
	 */
	private String trimTrailingSlash(String targetHost) {
		return StringUtils.stripEnd(targetHost, "/");
	}

	public String getKontoAktivierungUrl() {
		if (isTargetHostSet()) {
			return getTargetHost() + "/infoseite/benutzerkonto_aktivieren";
		} else {
			return getSelectedPortal().getKontoAktivierungUrl();
		}
	}

	/**
	 * This variant is keyed on wts_url, whereas getZertifikatwechselUrl uses target_host.
	 */
	public String getZertwechselUrl() {
		if (istWtsUrlSet()) {
			return getWtsUrl() + "/zertifikatswechsel/optionen";
		} else {
			return getSelectedPortal().getZertifikatwechselUrl();
		}
	}

	public String getZertifikatwechselUrl() {
		if (isTargetHostSet()) {
			return getTargetHost() + "/zertifikatswechsel/optionen";
		} else {
			return getSelectedPortal().getZertifikatwechselUrl();
		}

	}

	public String getFaqUrl() {
		if (isTargetHostSet()) {
			return getTargetHost() + "/start?themaGlobal=help_eop#c9550";
		} else {
			return getSelectedPortal().getFaqUrl();
		}
	}

	/* -------------- experimental features ---------------- */

	public boolean isSingleThreadTokenAccessEnabled() {
		// The value comes from the feature's own parser, which is given null when the key is
		// absent.
		return getExperimentalFeatureValue(ExperimentalFeature.singleThreadTokenAccess);
	}

	public ExperimentalFeature.ValidationMode getInputValidationMode() {
		return getExperimentalFeatureValue(ExperimentalFeature.inputValidation);
	}

	public String getZertifikatUnterstuetzungUrl() {
		if (isTargetHostSet()) {
			return getTargetHost() + "/unterstuetztesignaturkarten";
		} else {
			return getSelectedPortal().getSignaturkartenUnterstuetzungUrl();
		}
	}

	private boolean isTargetHostSet() {
		// An absent or blank target_host means the portal defaults apply.
		return StringUtils.isNotBlank(getTargetHost());
	}

	private String getTargetHost() {
		return trimTrailingSlash(get(Property.target_host));
	}

	/* WTS-URL einschließlich Hilfsprocs */

	public boolean istWtsUrlSet() {
		// Blank or absent wts_url counts as not set.
		return StringUtils.isNotBlank(getWtsUrl());
	}

	public String getWtsUrl() {
		return trimTrailingSlash(get(Property.wts_url));
	}

	public String getSimulatedPinStatus() {
		// The default is the numeric value of statusNone as a string.
		return get(Property.simulated_pin_status,
							 "" + de.norrivia.client.shared.Constants.PinState.statusNone.getValue());
	}

	/**
	 * Unlike most setters this one saves at once, so the simulated status can be changed while the
	 * program runs and still persist.
	 */
	public void setSimulatedPinStatus(String pinStatus) {
		set(Property.simulated_pin_status, pinStatus);

		this.save();
	}

	/**
	 * Kopiert Dateiinhalt der Input-Streams in eine Datei - nach "klassischer" Manier.
	 *
	 * @param is   Input-Stream
	 * @param file Ziel-Datei
	 * @throws IOException bei Lese- oder Schreibfehlern
	 */
	public static void convertInputStreamToFileCommonWay(InputStream is, File file) throws IOException {

		OutputStream outputStream = null;

		try {

			outputStream = new FileOutputStream(file);

			int read = 0;
			byte[] bytes = new byte[1024];

			while ((read = is.read(bytes)) != -1) {
				outputStream.write(bytes, 0, read);
			}

		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
		}
	}

	public File getBenutzerhandbuch() {
		return getDocument("NorriviaAuthenticator-Benutzerhandbuch.pdf");
	}

	public File getVersionshistorie() {
		return getDocument("NorriviaAuthenticator-Versionshistorie.pdf");
	}

	/**
	 * Onboard / "interne" Dokumentation (PDFs) - unliebsamerweise lokationsabhängig
	 * (und damit auch Betriebssystem-abhängig)
	 */
	private File getDocument(String filename) {

		File installationDirectory = FileHelper.getInstallationDirectory();
		String installationDir = (installationDirectory == null) ? null : installationDirectory.getAbsolutePath();

		log.debug("install4J.appDir=" + installationDir);

		// Standard-Pfad: Unterverzeichnis "doc" im Installationsverzeichnis
		String filePath = installationDir + "\\doc\\" + filename;
		log.debug("filePath=" + filePath);
		File f = new File(filePath);

		// A missing file is never a directory, so in practice this branch runs whenever the first
		// path doesn't exist.
		if (!f.exists() && !f.isDirectory()) {

			log.error("Datei nicht gefunden im Standard-Pfad: " + filePath);

			// Ersatzweise im Unterverzeichnis "doc" des aktuellen Arbeitsverzeichnisses suchen
			String currentDir = System.getProperty("user.dir");

			// On an OS that is neither Windows, Linux nor macOS the first path is kept.
			if (OS.detect().isWindowsFamily()) {
				filePath = currentDir + "\\doc\\" + filename;
			} else if (OS.detect().isLinux() || OS.detect().isMacOS()) {
				filePath = currentDir + "//doc//" + filename;
			}

			File f2 = new File(filePath);

			if (!f2.exists() && !f2.isDirectory()) {
				log.error(filename + " nicht gefunden im Aktuellen Verzeichnis: " + filePath);
			} else {
				log.info(filename + " gefunden unter: " + filePath);
			}

		} else {
			log.debug("Öffnen von " + filename + " unter " + filePath);
		}

		return new File(filePath);
	}

	/**
	 * Runtime retention on fields lets the Property constants' documentation be read through
	 * reflection. isRegular has no default, so every use must set it.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface PropertyDoc {
		String desc() default "";

		String possibleValuesString() default "";

		String[] possibleValuesList() default {};

		String defaultValueString() default "";

		boolean isRegular();
	}

	/**
	 * Each constant's name() is used directly as the key in the properties file. Renaming a
	 * constant changes the key and leaves previously stored values unread.
	 */
	public enum Property {
		@PropertyDoc(isRegular = true,
				desc = "Der Parameter `http_port` definiert den Port, auf dem der EA regulär auf Anfragen aus dem EOP wartet.\n\n*Hinweis 1:* Wenn der `http_port` angepasst wird, scheitern sämtliche Anfragen aus dem EOP, da dieses die Anfragen stets an den Port 24848 sendet.\n\n*Hinweis 2:* Für Windows Server Systeme ist das Pendant der Parameter `wts_portrange`",
				possibleValuesString = "Nummer eines beliebigen, freien Ports",
				defaultValueString = "`24848`")
		http_port,
		/**
		 * loadConfiguration removes this key from user files and saves.
		 */
		@Deprecated
		server_port,
		@PropertyDoc(isRegular = false,
				desc = "Der absolute Pfad zu einer *.p12-Zertifikatsdatei, die über das EOP erzeugt wurde.",
				possibleValuesString = "Pfad im Format `C\\:\\\\Users\\\\mein.username\\\\desktop\\\\meine_Zertifikatsdatei.p12`")
		p12_file,
		version,
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"MANUAL", "SYSTEM", "NONE"},
				defaultValueString = "`NONE`",
				desc = "Gibt an, welche Art Proxy der EA für die Verbindung zum Portal verweden soll.")
		http_proxy_type,
		@PropertyDoc(isRegular = true,
				possibleValuesString = "`<URL>`",
				desc = "Die Adresse des Proxies, sofern ein manueller Proxy konfiguriert ist (siehe auch `http_proxy_type`)")
		http_proxy,
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"SOFTPSE", "SIGNATURKARTE_SIMULATION", "StarSign Crypto USB Token S",
						"DATEV SmartCard classic 2048Bit (DATEV)", "DATEV mIDentity (DATEV)",
						"Mitgliedsausweis einer Steuerberaterkammer (DATEV)",
						"DATEV SmartCard classic für Berufsträger (DATEV)", "D-Trust card (D-TRUST)"},
				desc = "Der Name des aktuell konfigurierten Tokens\n\n*Hinweis:* Diese Liste der erlaubten Werte ist nicht \"endgültig\" und unterliegt einer gewissen Dynamik (z.B. werden bestimmte Token nach einer Weile abgekündigt, so z. B. der SUT)")
		token_name,
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"SOFTPSE", "GD_STARSIGN_CRYPTO_USB_TOKEN", "SIGNATURKARTE"},
				desc = "SOFTPSE kommt nur bei SoftPSE und \"Simulierter Signaturkarte\" vor - alles andere (abgesehen vom CUT-S) ist immer Signaturkarte.")
		token_sub_type,
		@PropertyDoc(isRegular = false,
				possibleValuesString = "0: EA-PIN Dialog wird nicht benötigt\n\n1: EA-PIN Dialog wird für Signatur benötigt\n\n2: EA-PIN Dialog wird für Entschlüsselung benötigt\n\n3: EA-PIN Dialog wird für Signatur und Entschlüsselung benötigt",
				defaultValueString = "3",
				desc = "Gibt an, ob bei simulierten Signaturkarten die PIN-Eingabe im EA intern durch Anzeige entsprechender Eingabefelder (z. B. Wert: `3`) oder extern durch das Kartenlesegerät erfolgt (Wert: `0`).")
		pin_dialog,
		@PropertyDoc(isRegular = true,
				desc = "Schaltet das Logging im Debug-Level ein",
				possibleValuesList = {"true", "false"},
				defaultValueString = "`false`")
		debug_logging,
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"true", "false"},
				defaultValueString = "`true`",
				desc = "Dieser Parameter gibt an, ob der EA nach erfolgreicher Ausführung einer Aktion (z. B. Login) minimiert werden soll (siehe auch: `minimize_to_tray`).")
		minimize_after_task,
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"true", "false"},
				defaultValueString = "`false`",
				desc = "Dieser Parameter gibt an, ob der EA eine einmal eingegebene PIN zwischenspeichern soll, solange der EA ausgeführt wird. Die PIN selbst wird nicht gespeichert und muss nach einem Neustart des EAs erneut einmalig eingegeben werden.")
		pin_caching,
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"true", "false"},
				defaultValueString = "`true`",
				desc = "Dieser Parameter gibt an, ob der EA statt in die Taskleiste in den Infobereich minimiert werden soll (siehe auch: `minimize_after_task`).")
		minimize_to_tray,
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"true", "false"},
				defaultValueString = "`false`",
				desc = "Dieser Parameter gibt an, ob der EA bei der Verwendung des konfigurierten Proxies eine Authentisierung durchführen soll (siehe auch: `proxy_username` und `proxy_password`).")
		use_proxy_authentication,
		proxy_password,
		proxy_username,
		@PropertyDoc(isRegular = false,
				desc = "Timeout, nach dem eine gecachte Pin verfällt.",
				possibleValuesString = "<Dauer in Millisekunden>",
				defaultValueString = "`1800000`")
		pin_caching_timeout,
		window_pos_x,
		windows_pos_y,
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"true", "false"},
				defaultValueString = "`false`")
		do_auto_updates,
		@PropertyDoc(isRegular = false,
				desc = "Intervall, in dem der EA regelmäßig nach Updates sucht.",
				possibleValuesString = "<Dauer in Millisekunden>",
				defaultValueString = "`3600000`")
		update_intervall,
		@PropertyDoc(isRegular = false,
				desc = "Verzögerung für Stream-Operationen, insbesondere für 'synthetische Downloads'. Ein Wert von 1 oder 2 bewirkt schon eine deutliche Verzögerung. Es ist jedoch nicht möglich, mit einem streamTestDelay einen TimeOut zu provozieren.",
				possibleValuesString = "<Verzögerung in Millisekunden je Block-Operation>",
				defaultValueString = "`-1`")
		streamTestDelay,
		@PropertyDoc(isRegular = false,
				desc = "Parameter, der angibt, wo nach neuen Informationen zu Updates gesucht werden soll. Normalerweise ist dies die URL vom EOP, zum Testen kann es aber auch z. B. eine lokale Adresse sein\n\n*Hinweis:* Endet der konfigurierte Wert von `update_url` nicht mit einem Slash `/`, wird er intern ergänzt",
				defaultValueString = "`https://download.norrivia.de/download/authenticator/Version.txt`")
		update_url,
		update_zielversion,
		update_installer_path,
		/**
		 * The key is stored under exactly this spelling, so it must stay unchanged.
		 */
		@PropertyDoc(isRegular = true,
				possibleValuesList = {"true", "false"},
				defaultValueString = "`false`",
				desc = "*ACHTUNG*: Bitte den Schreibfehler im Property-Namen beachten!!!\n\nAlle \"angepinnten\" Prüfsummen (\"Fingerprints\") der Server-Zertifikate werden in der Testversion geleert (die konfigurierten URLs bleiben hiervon aber unangetastet!).\n\nDer Effekt ist, dass der EA hierdurch eine (auch gültige!) Serverzertifikats-Prüfsumme beim Versuch des Aufbaus einer Kommunikation \"ablehnt\" und nach einer (ggf. aufgrund eines Serverzertifikat-Wechsels vorhandenen) Fingerprint-Datei sucht.\n\nDie Fingerprint-Datei muss mit dem internen Kommunikations-Zertifikat des EAs (wird je Hauptversion geändert!) verschlüsselt werden und im Dateinamen die Form\n\n`NorriviaAuthenticator_<MajorVersion>_<MinorVersion>`\n\nhaben (z. B. `NorriviaAuthenticator_54.0.0`).\n\nDiese wiederum kann:\n\n1. lokal in das EA-Installationsverzeichnis gelegt werden (dies simuliert einen bereits erfolgten, erfolgreichen Download)\n2. auf einen (lokalen) Server gelegt werden (siehe Property `update_url`).\n\n*ACHTUNG!* Die Update-URL wird ja auch verwendet, um die Existens einer ggf. vorhandenen, neuen EA-Version anzuzeigen! Diese enthält jedoch in Tests üblicherweise den vollen Pfad (inkl. des Dateinamens \"version.txt\"!). Dieser Dateiname muss in diesem Szenario ENTFERNT werden, der EA ergänzt ihn intern selbst, entsprechend des obigen Dateinamensmusters!")
		empty_all_fingreprints,
		@PropertyDoc(isRegular = false,
				possibleValuesString = "`<URL>`",
				desc = "Dieser Parameter ist quasi eine Alternative zum Parameter `target_host`.\n\nEr unterscheidet sich allerdings dadurch, dass bei `wts_url` stets die komplette URL angegeben werden muss (also inkl. einem zu verwendenden Funktionsaufruf, z.B. /login/ o. ä.), während bei target_host nur eine Art \"Basis\"-URL angegeben wird.\n\n*ACHTUNG:* Die mittels `target_host` zusammengesetzten URLs werden ggf. durch den Parameter `wts_url` überschrieben!\n\nWird verwendet für:\n\n- Zertifikatswechsel\n- Login\n- Konto-Aktivierung\n- NORRIVIA-fit\n- FAQ-Aufrufe\n\nHier zeigt sich, dass stets nur EINE bestimmte Funktion gleichzeitig getestet werden kann, da dieselbe URL für alle Anwendungsfälle verwendet wird!\n\nDieser Parameter mutet nur auf den ersten Blich redundant an, dient aber dazu, obwohl beim TPE die Adressen mittels `target_host` auf ein bestimmtes Testsystem umgeleitet werden, doch auch lokale Adressen für bestimmte Szenarien adressieren zu können.\n\nIm Zweifel ist es besser, in Tests den Parameter `target_host` zu verwenden!\n")
		wts_url,
		@PropertyDoc(isRegular = true,
				possibleValuesString = "`24000-65535`",
				defaultValueString = "Zufallszahl zwischen `24000` und `65535`",
				desc = "Der EA startet bei Anwendungsstart einen Mini-Server auf localhost, damit Login-Anfragen aus dem EOP angenommen werden können. Diese Mini-Server belegen bei Ausführung des NorriviaAuthenticators genau einen Port. Dieser wird zufällig im Port-Bereich 24000 bis 65535 ermittelt. Dieser Port-Bereich kann jedoch durch den Parameter `wts_portrange` angepasst werden:\n\n`wts_portrange=<von>-<bis>`\n\nalso z. B.\n\n`wts_portrange=24000-65535`\n\nDa dies jedoch anwenderspezifisch ist, muss die Anpassung auch bei jedem Anwender in der Datei `app.properties` konfiguriert werden. Hierdurch ist es möglich, Anwendern \"persönliche\" Ports zuzuweisen, indem deren Port-Bereich entsprechend auf einen möglichen Port begrenzt wird (`von`-Wert = `bis`-Wert).")
		wts_portrange,
		wts_url_bop,
		@PropertyDoc(isRegular = false,
				possibleValuesList = {"https://www.norrivia.de/eportal", "https://www.norrivia.de/bportal"},
				defaultValueString = "`https://www.norrivia.de/eportal`",
				desc = "")
		proxy_test_target,
		@PropertyDoc(isRegular = false,
				possibleValuesList = {"true", "false"},
				defaultValueString = "`false`",
				desc = "Der Developer-Mode erleichtert die schnellere Eingabe der Daten einer Zertifikatsbeantragung, indem die Felder mit Standard-Werten vorbelegt werden.")
		developer_mode,
		appletVersion,
		applicationID,
		savepath,
		selected_portal,
		@PropertyDoc(isRegular = false,
				possibleValuesString = "target_host=https\\://test-portal.example/eportal")
		target_host,
		@PropertyDoc(isRegular = false,
				possibleValuesString = "`0` ungesperrt\n\n`1` gesperrt\n\n`2` letzte Eingabe falsch\n\n`3` Sperrung bei nächster Fehleingabe\n",
				defaultValueString = "`0`",
				desc = "Der simulierte PIN-Status dient dazu, bei Verwendung einer SoftPSE oder simulierten Signaturkarte eine (ggf. anstehende) Sperre zu simulieren.\n\n*HINWEIS 1:* Der Parameter `simulated_pin_status` muss bereits *vor dem Anwendungsstart* des EAs gesetzt sein (ggf. mit 0), da dieser ansonsten wieder entfernt wird. Dafür kann er dann zur Laufzeit des Programms verändert werden, um bestimmte Testszenarien auszuführen.\n\n*HINWEIS 2:* Der `simulated_pin_status` hat den PUK `123456789012345`. Da der EA jedoch nicht das Passwort in *.p12-Dateien verändern kann, bleibt ein \"neu vergebenes\" Passwort ohne Wirkung, lediglich der Sperrstatus wird auf 0 zurückgesetzt.")
		simulated_pin_status,
		@PropertyDoc(isRegular = false,
				possibleValuesList = "true, false",
				defaultValueString = "`false`",
				desc = "Dieser Parameter dient dazu, bei Verwendung einer SoftPSE oder simulierten Signaturkarte eine fehlschlagende Initialisierung zu simulieren.")
		throw_initialization_exception,
		@PropertyDoc(isRegular = false,
				possibleValuesList = "true, false",
				defaultValueString = "`false`",
				desc = "Dieser Parameter dient dazu, unter Microsoft Windows die Verwendung von PowerShell gezielt zu deaktivieren.")
		disablePowerShellUsage,
		@PropertyDoc(isRegular = false,
				possibleValuesString = "Komma-separierte Schlüsselliste",
				defaultValueString = "`false`",
				desc = "Dieser Parameter dient dazu, zu vermerken, welche mittels Schlüssel benannten Benachrichtigungen dem Anwender nicht mehr angezeigt werden sollen.")
		messageKeyBlackList,
		osName,
		osVersion,
		@PropertyDoc(isRegular = false,
				possibleValuesList = "true, false",
				defaultValueString = "`true`",
				desc = "Dieser Parameter dient dazu, den Benachrichtigungs-Server für MultiSession-Betriebssysteme (z. B. Windows Server) zu deaktivieren. Dieser dient dazu, den Anwender auf Fehlbedienungen (Login durch EOP gestartet statt durch den EA) hinzuweisen.")
		startMultiSessionNotificationServer,
		@PropertyDoc(isRegular = false,
				possibleValuesList = "true, false",
				defaultValueString = "`false`",
				desc = "Dieser Parameter dient dazu, die Möglichkeit des PinCachings für SoftPSE zu erzwingen.")
		simulated_pin_caching_support,
		/**
		 * Holds seconds, read by getSystemProcessTimeout, where a negative value means no timeout.
		 */
		system_process_timeout
	}

	/**
	 * Records which of the three loadConfiguration branches produced the config.
	 */
	public enum Source {
		SYSTEM_PROPERTY, EXISTING_USER_CONFIG, DEFAULT_CONFIG;
	}
}
