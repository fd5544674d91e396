/*
 * Central configuration holder: fixed portal paths, request and session parameter names, timeouts
 * and validation patterns, plus a few mutable static settings with getters and setters. When the
 * class is initialised, the static block builds one UserPortal per portal ("EOP", "BOP") from the
 * current base URLs and resolves the per-user data directory. Everything is static and shared
 * JVM-wide. Base URLs are read once during that initialisation, so later changes to them do not
 * reach the portal map.
 */
package de.norrivia.authenticator.conf;

import de.norrivia.authenticator.utils.Bitness;
import de.norrivia.authenticator.utils.FileHelper;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {

	/**
	 * Die URL
	 * <a href="https://www.norrivia.de">https://www.norrivia.de</a>.
	 */
	public static final String HTTPS_WWW_NORRIVIA_DE = "https://www.norrivia.de";
    
    public static final String EPORTAL_PATH = "/eportal";
    public static final String BPORTAL_PATH = "/bportal";
    public static final String EKONA_PATH = "/ekona";
    
    public static final String VERSION_TXT = "Version.txt";
    public static final String VERSION_TXT_EOP = "https://download.norrivia.de/download/authenticator/Version.txt";

    public static final Bitness EA_BITNESS = Bitness.Bitness64;
    
    /**
     * Public, non-final and static, so any caller can change this delay for the whole JVM.
     */
    public static long userdelay = 3_000;

    /**
     * minimum duration in milliseconds a button stays disabled
     */
    public static long buttonMinDisabledDuration = 1_000;

    /**
     * Used only by getPIN_CHACHE_TIMEOUT_MS to report an unparsable timeout value.
     */
    private static Logger log = LoggerFactory.getLogger(Constants.class);
    
    public static final Charset ENCODING = Charset.forName("UTF-8");

    /**
     * Kann mit {@link #setHTTPS_WWW_NORRIVIA_DE_EOP(java.lang.String)} überschrieben werden.
     */
    public static String HTTPS_WWW_NORRIVIA_DE_EOP = "https://www.norrivia.de/eportal";

    /**
     * Kann mit {@link #setHTTPS_WWW_NORRIVIA_DE_BOP(java.lang.String)} überschrieben werden.
     */
    public static String HTTPS_WWW_NORRIVIA_DE_BOP = "https://www.norrivia.de/bportal";
    
    // for each portal an instance of UserPortal contains portal-dependent
    // url-parameter values, e.g. redirect after account activation
    private static final Map<String, UserPortal> PORTALE = new HashMap<>();

    static {
        // Static fields are initialised in textual order, so the two base URL fields already hold
        // their declared values here. Any setter call would run this block first, so the URLs
        // built below always come from the initial base URLs.
        UserPortal EOP = new UserPortal("Mein NORRIVIA");
        EOP.setLoginUrl(HTTPS_WWW_NORRIVIA_DE_EOP + "/login/");
        EOP.setRegistrierungUrl(HTTPS_WWW_NORRIVIA_DE_EOP + "/registrierung");
        EOP.setNorriviaFitUrl(HTTPS_WWW_NORRIVIA_DE_EOP + "/elsterauthenticator/elsterfit_anforderungen");
        EOP.setFaqUrl(HTTPS_WWW_NORRIVIA_DE_EOP + "/helpGlobal?themaGlobal=help_eop#c9550");
        EOP.setKontoAktivierungUrl(HTTPS_WWW_NORRIVIA_DE_EOP + "/infoseite/benutzerkonto_aktivieren");
        EOP.setSignaturkartenUnterstuetzungUrl(HTTPS_WWW_NORRIVIA_DE_EOP + "/unterstuetztesignaturkarten");
        EOP.setZertifikatwechselUrl(HTTPS_WWW_NORRIVIA_DE_EOP + "/zertifikatswechsel/optionen");
        EOP.setProxyTestTargetUrl(HTTPS_WWW_NORRIVIA_DE_EOP);
        EOP.validate();
        // The keys "EOP" and "BOP" are the lookup keys callers must use with getPORTALE().
        PORTALE.put("EOP", EOP);
        UserPortal BOP = new UserPortal("BZSt");
        BOP.setLoginUrl(HTTPS_WWW_NORRIVIA_DE_BOP + "/login/");
        BOP.setRegistrierungUrl(HTTPS_WWW_NORRIVIA_DE_BOP + "/registrierung");
        BOP.setNorriviaFitUrl(HTTPS_WWW_NORRIVIA_DE_BOP + "/elsterauthenticator/elsterfit_anforderungen");
        BOP.setFaqUrl(HTTPS_WWW_NORRIVIA_DE_BOP + "/start?themaGlobal=help_eop#c9550");
        BOP.setKontoAktivierungUrl(HTTPS_WWW_NORRIVIA_DE_BOP + "/infoseite/benutzerkonto_aktivieren_bop");
        BOP.setSignaturkartenUnterstuetzungUrl(HTTPS_WWW_NORRIVIA_DE_BOP + "/unterstuetztesignaturkarten");
        BOP.setZertifikatwechselUrl(HTTPS_WWW_NORRIVIA_DE_BOP + "/zertifikatswechsel/optionen");
        BOP.setProxyTestTargetUrl(HTTPS_WWW_NORRIVIA_DE_BOP);
        BOP.validate();
        PORTALE.put("BOP", BOP);
        // A blank final may be assigned only once, in a static initializer; this is that single
        // assignment.
        USER_DATA_DIR = FileHelper.getNorriviaAuthenticatorUserDirectory().getAbsolutePath();
    }

    /**
     * @return map of {@link UserPortal}s for each applicable portal
     * (EOP, BOP)
     */
    public static Map<String, UserPortal> getPORTALE() {
        // Returns the shared map itself, not a copy, so callers that modify it affect every other
        // user of the portal configuration.
        return PORTALE;
    }
    
    /**
     * These relative fragments repeat the suffixes used when building the portal URLs above;
     * changing one here does not change the stored UserPortal URLs.
     */
    public static final String zertifikatswechselURL = "/zertifikatswechsel/optionen";
    
    public static final String benutzerkonto_aktivieren = "/infoseite/benutzerkonto_aktivieren";
    
    public static final String elsterfit_anforderungen = "/elsterauthenticator/elsterfit_anforderungen";
    
    public static final String unterstuetztesignaturkarten = "/unterstuetztesignaturkarten";

    public static final String registrierung_auswahl = "/registrierung";
    
    public static final String login = "/login/";
    
    /**
     * REDIRECT_URL_HTTP_PARAM and StageProperties.REDIRECT_URL share the value "redirectURL", and
     * JSON_HTTP_PARAM and JSON_SESSION_PARAM share "json"; they stay separate constants so each
     * use can change independently.
     */
    public static final String REDIRECT_URL_HTTP_PARAM = "redirectURL";
    public static final String JSON_HTTP_PARAM = "json";
    public static final String JSON_SESSION_PARAM = "json";
    public static final String ERROR_SESSION_PARAM = "error";
    public static final String ERROR_CODE_JSON_KEY = "authenticatorErrorCode";
    public static final String ERROR_MESSAGE_JSON_KEY = "authenticatorErrorMessage";
    public static final String MIN_VERSION_HTTP_PARAM = "minVersion";
    public static final String MIN_APLLET_VERSION_HTTP_PARAM = "minAppletVersion";
    public static final String REQUEST_TOKEN_HTTP_PARAM = "requestToken";

    public static final String CHALLENGE_JSON_KEY = "trustedRandom";
    public static final String SIGNED_CHALLENGE_JSON_KEY = "signedTrustedRandom";

    /**
     * Both timeouts are 10 000 ms, meaning 10 seconds each for connecting and for reading.
     */
    public static final int HTTP_CONNECT_TIMEOUT_MS = 10_000;
    public static final int HTTP_READ_TIMEOUT_MS = 10_000;
    
    /**
     * The default range runs from 24000 up to 65535, the highest valid TCP port.
     */
    private static int WTS_PORT_FROM = 24000;
    private static int WTS_PORT_TO = 65535;

    /**
     * Three groups of exactly four uppercase letters or digits joined by hyphens, e.g.
     * "AB12-CD34-EF56"; lowercase letters do not match.
     */
    public static final String activationCode_regex = "[A-Z0-9]{4,4}-[A-Z0-9]{4,4}-[A-Z0-9]{4,4}";
    /**
     * Between 15 and 25 decimal digits; a 14-digit value does not match.
     */
    public static final String activationId_regex = "\\d{15,25}";

    /**
     * 15 * 60 gives 900 seconds.
     */
    public static final int SESSION_BETWEEN_BROWSER_AND_AUTH_MAX_AGE_SECONDS = 15 * 60;
    
    /**
     * Key names for JSON payloads.
     */
    public static class JsonKey {
        public static final String RETURNCODE = "returnCode";
        public static final String MESSAGE = "message";
        public static final String ERRORMESSAGE = "errorMessage";
        public static final String ABBRUCH = "abbruch";
    };

    /**
     * Attribute and session key names as string constants.
     */
    public static class StageProperties {
        public static final String SESSION_ID = "sessionId";
        public static final String REDIRECT_URL = "redirectURL";
        public static final String REQUEST_TOKEN = "requestToken";
        public static final String SERVLET_THREAD = "servletThread";
        public static final String JSON_LOGIN_DATA_SESSION_ATTRIBUTE = "jsonLoginData";
        public static final String JSON_ELSTERXML_SIGNATURE_SESSION_ATTRIBUTE = "jsonNorriviaXmlSignature";
        public static final String JSON_LADE_AUFGABE_SESSION_ATTRIBUTE = "ladeAufgabeSessionAttribute";
        public static final String JSON_ELSTERFIT_SESSION_ATTRIBUTE = "elsterfit";
        public static final String JSON_BEANTRAGE_ZERTIFIKATE_PERSONALAUSWEIS_SESSION_ATTRIBUTE = "jsonBeantrageZertifikatePersonalausweis";
    }

    public static int getWTS_PORT_FROM() {
        return WTS_PORT_FROM;
    }

    /**
     * Stores the value unchecked, so a lower bound above the upper bound or outside 0..65535 is
     * kept as given.
     */
    public static void setWTS_PORT_FROM(int WTS_PORT_FROM) {
        Constants.WTS_PORT_FROM = WTS_PORT_FROM;
    }

    public static int getWTS_PORT_TO() {
        return WTS_PORT_TO;
    }

    public static void setWTS_PORT_TO(int WTS_PORT_TO) {
        Constants.WTS_PORT_TO = WTS_PORT_TO;
    }    

    public static final long DELAY_BEFORE_HIDE_MS = 0L;

    /**
     * Das Verzeichnis, in dem die benutzerspezifischen Daten gespeichert werden,
     * siehe {@link FileHelper#getNorriviaAuthenticatorUserDirectory()}.
     */
    public static final String USER_DATA_DIR;

    /**
     * Setter fuer den String der server-url
     * @param new_target_host neue URL des Portals
     */
    public static final void setHTTPS_WWW_NORRIVIA_DE_EOP(String new_target_host){
        // Changes only this field; the "EOP" UserPortal keeps the URLs built during class
        // initialisation.
        HTTPS_WWW_NORRIVIA_DE_EOP = new_target_host;
    }

    public static final void setHTTPS_WWW_NORRIVIA_DE_BOP(String new_target_host){
        HTTPS_WWW_NORRIVIA_DE_BOP = new_target_host;
    }

    /**
     * Liefert den Pin-Caching-Timeout in Millisekunden; ist der Wert nicht
     * parsebar, wird der Default von 30 Minuten verwendet.
     */
    public static int getPIN_CHACHE_TIMEOUT_MS(String pin_caching_timeout) {
        // 1800000 ms equals 30 minutes (30 * 60 * 1000) and is returned when the argument is null
        // or unparsable.
        int PIN_CHACHE_TIMEOUT_MS = 1800000;
        if (pin_caching_timeout != null) {
            try {
                // Integer.parseInt does not trim, so " 600000" fails and yields the default while
                // "600000" yields 600000. Negative numbers and zero parse successfully and are
                // returned unchanged.
                int x = Integer.parseInt(pin_caching_timeout);
                PIN_CHACHE_TIMEOUT_MS = x;
            } catch (Throwable ex) {
                // The message includes the default that will be used, e.g. 1800000, along with the
                // parse error text.
                log.error("Pin-Caching-Timeout-Konfigurationswert konnte nicht geparsed werden, verwende default: "
                        + PIN_CHACHE_TIMEOUT_MS + ": " + ex.getMessage(), ex);
            }
        }
        return PIN_CHACHE_TIMEOUT_MS;
    }

    public static String getHumanReadableReturnCodeMessage(String returnCode) {
        // A missing return code is treated as success.
        if (returnCode == null) {
            return "OK";
        }
        // A code that forValue does not recognise produces the fixed fallback text instead of an
        // exception.
        return NorriviaReturnCode.forValue(returnCode).map(NorriviaReturnCode::getHumanReadable)
                .orElse("Unbekannter NorriviaReturnCode");
    }
    
    /**
     * Servlet paths in ServletPathSpec are relative to this context path, e.g.
     * "/NorriviaAuthenticator/Login".
     */
    public static final String CONTEXT_PATH = "/NorriviaAuthenticator";
    
    /**
     * Pfade der vom Authenticator bereitgestellten Servlets.
     */
    public interface ServletPathSpec {

        String LOGIN = "/Login";

        String LOGOUT = "/Logout";

        String REQUEST_CERTIFICATES = "/BeantrageZertifikate";

        String BEANTRAGE_ZERTIFIKATE_PERSONALAUSWEIS = "/BeantrageZertifikatePersonalausweis";
        
        String IMPORTIERE_ZERTIFIKATE_PERSONALAUSWEIS = "/ImportiereZertifikatePersonalausweis";
        
        String RENEW_CERTIFICATES = "/VerlaengereZertifikate";

        String REGISTER_CERTIFICATES = "/RegistriereZertifikate";

        String DECRYPT_DOCUMENTS = "/EntschluesseleDokumente";

        String LOAD_TASKS = "/LadeAufgabe";

        String SIGN_XML = "/SigniereNorriviaXml";

        String NORRIVIA_FIT = "/NorriviaFit";

        String MAIN = "/MainScreen";

        String EVERYTHING_ELSE = "/*";
        
        String GET_ENCRYPTION_CERT = "/Zertifikate/Verschluesselung";
    }

    public enum Error {

        /**
         * Codes are kept as strings, so the full "506001000" is compared and sent as text.
         */
        UNGUELTIGER_REQUEST("506001000");

        /**
         * Der NorriviaAuthenticator-Error-Code
         */
        public final String code;

        Error(String code) {
            this.code = code;
        }
    }
}
