/*
 * Turns the bundled JSON resource supported.tokens.json into token objects. The resource is read
 * once and cached in tokenConfig. Each call to getSupportedTokens then runs the factory held in
 * supportedTokensFactory, which by default builds one AbstractToken per entry of the
 * supported_tokens array, keeps those suitable for the detected OS and JVM architecture and keys
 * them by the entry's name. forName looks a token up by that name, and
 * getSupportedTokensForTypeName filters by display type and sorts by name, so token objects are
 * rebuilt on every lookup while the parsed JSON is shared.
 */
package de.norrivia.authenticator.token;

import de.norrivia.authenticator.conf.Config;
import de.norrivia.authenticator.token.exceptions.FailedToLoadTokenConfigException;
import de.norrivia.authenticator.token.exceptions.UnsupportedTokenSubTypeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TokenConfigLoader {

    private static final String UTF8 = "UTF8";
    private static Logger log = LoggerFactory.getLogger(TokenConfigLoader.class);
    /**
     * Lazily filled by getTokenConfig; stays null when loading throws, so the next call tries
     * again.
     */
    private static JSONObject tokenConfig = null;

    /**
     * getSupportedTokens always goes through this function rather than calling
     * defaultSupportedTokensFactory directly.
     */
    private static Function<Config, Map<String, AbstractToken>> supportedTokensFactory = TokenConfigLoader::defaultSupportedTokensFactory;

    /**
     * Key names read from each token entry; DEPRECATED maps to the JSON key shown, not to a key
     * named deprecated.
     */
    private static class JsonKey {
        public static String TYPE = "type";
        public static String SUBTYPE = "subtype";
        public static String DESCRIPTION = "description";
        public static String NAME = "name";
        public static String DRIVERS = "drivers";
        public static String SUPPORTED_TOKENS = "supported_tokens";
        public static String DISPLAY_TYPE = "display_type";
        public static String IMAGE = "image";
        public static String DEPRECATED = "nur-authentisierung";
        public static String HINT = "hint";
    }

    private static JSONObject getTokenConfig() {
        if (tokenConfig == null) {
            tokenConfig = loadTokenConfig();
        }
        return tokenConfig;
    }

    /**
     * Returns null when the name is absent from the map, which includes tokens filtered out as
     * unsuitable; any exception while building the map becomes a RuntimeException.
     */
    public static AbstractToken forName(String tokenName, Config config) {
        try {
            log.info("Konfiguration fuer Token ID [{}] wird geladen.", tokenName);
            return getSupportedTokens(config).get(tokenName);
        } catch (Exception e) {
            throw new RuntimeException("failed to load token configuration: " + e.getMessage(), e);
        }
    }

    /**
     * name, description, display_type and type are required, since getString throws JSONException
     * if one is missing; image and hint default to an empty string and the deprecated flag to
     * false.
     */
    private static AbstractToken getTokenForJson(JSONObject tokenAsJson, Config config) throws JSONException {
        String name = tokenAsJson.getString(JsonKey.NAME);
        String description = tokenAsJson.getString(JsonKey.DESCRIPTION);
        String displayType = tokenAsJson.getString(JsonKey.DISPLAY_TYPE);
        String image = tokenAsJson.optString(JsonKey.IMAGE);
        boolean deprecated = tokenAsJson.optBoolean(JsonKey.DEPRECATED);
        String tokenHint = tokenAsJson.optString(JsonKey.HINT);

        log.debug("Loading data for Token [" + name + "]");

        AbstractToken result;

        // Checks run in this order and the first match wins: soft type, then the GD subtype, then
        // the simulation name, then the external hard type. A non-soft entry without a subtype
        // makes getString throw here, even if the later name check would match.
        if (tokenAsJson.getString(JsonKey.TYPE).equalsIgnoreCase(Token.ELSTERSOFTTOKEN)) {
            File p12 = config.getP12File();
            result = new SoftToken(name, description, p12, displayType);
        } else if (tokenAsJson.getString(JsonKey.SUBTYPE).equalsIgnoreCase("GD_STARSIGN_CRYPTO_USB_TOKEN")) {
            result = new GdStarSignCryptoUsbToken(name, description, new DriverConfiguration(tokenAsJson), displayType,
                    image);
        } else if (name.equalsIgnoreCase("SIGNATURKARTE_SIMULATION")) {
            String pinDialog = config.get(Config.Property.pin_dialog);
            // A missing pin_dialog property defaults to 3; a non-numeric value throws
            // NumberFormatException, which forName turns into a RuntimeException.
            int needsPinDialog = pinDialog != null ? Integer.parseInt(pinDialog) : 3;
            result = new SignaturkarteSimulationToken(description, displayType, needsPinDialog, config);
        } else if (tokenAsJson.getString(JsonKey.TYPE).equalsIgnoreCase(Token.EXTERNHARDTOKEN)) {
            String subTyp = tokenAsJson.getString(JsonKey.SUBTYPE);
            result = new SignaturkarteToken(subTyp, name, description, new DriverConfiguration(tokenAsJson),
                    displayType);
        } else {
            throw new UnsupportedTokenSubTypeException(
                    tokenAsJson.get(JsonKey.TYPE) + "/" + tokenAsJson.get(JsonKey.SUBTYPE));
        }

        result.setDeprecated(deprecated);
        result.setHint(tokenHint);

        String msg = String.format("Unterstütztes Token: [ %-60s] -  [%s]", result.getName(),
                result.getDescription(config));

        log.info(msg);
        return result;

    }

    /**
     * Display types are compared case-sensitively with equals; the result is sorted by token name
     * because the map itself has no order.
     */
    public static List<AbstractToken> getSupportedTokensForTypeName(Config config, String tokenType) {
        log.debug("Retrieving tokens of type " + tokenType);
        Map<String, AbstractToken> all = getSupportedTokens(config);
        List<AbstractToken> result = new ArrayList<>();
        for (AbstractToken t : all.values()) {
            if (t.getDisplayType().equals(tokenType))
                result.add(t);
        }
        Collections.sort(result, new CustomComparator());
        return result;
    }

    /**
     * Orders tokens by name; when either name is null it logs and returns 0, so such a token
     * counts as equal to any other.
     */
    public static class CustomComparator implements Comparator<Token>, Serializable {

        @Override
        public int compare(Token o1, Token o2) {
            String left = o1.getName();
            String right = o2.getName();
            if (left != null && right != null)
                return left.compareTo(right);

            log.error("Fehler in der Token-Beschreibungsdatei. 'Name' eines Tokens ist null.");
            return 0;
        }
    }

    public static Map<String, AbstractToken> getSupportedTokens(Config config) {
        return supportedTokensFactory.apply(config);
    }

    /**
     * A name appearing twice in the JSON keeps only the later suitable entry, because put
     * overwrites the earlier one. OS and JVM architecture are detected anew for every entry.
     */
    public static Map<String, AbstractToken> defaultSupportedTokensFactory(Config config) {
        try {
            Map<String, AbstractToken> supportedTokens = new HashMap<>();
            JSONObject tokenConfig = getTokenConfig();
            JSONArray tokenArray = tokenConfig.getJSONArray(JsonKey.SUPPORTED_TOKENS);
            for (int i = 0; i < tokenArray.length(); i++) {
                JSONObject token = tokenArray.getJSONObject(i);
                AbstractToken nToken = getTokenForJson(token, config);
                String jsonKeyName = token.getString(JsonKey.NAME);

                if (nToken == null || !nToken.isSuitableForOs(OS.detect(), JvmArc.detect())) {
                    log.debug("Token = [" + jsonKeyName + "] nicht unterstützt");
                    continue;
                }

                supportedTokens.put(jsonKeyName, nToken);
            }
            return supportedTokens;
        } catch (JSONException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    private static JSONObject loadTokenConfig() {
        try {
            String jsonString = loadConfigAsString();
            return new JSONObject(jsonString);
        } catch (IOException | JSONException e) {
            throw new FailedToLoadTokenConfigException(e.getMessage(), e);
        }
    }

    /**
     * Reads through the system class loader and joins lines without separators, so line breaks
     * vanish, which JSON parsing does not need.
     */
    private static String loadConfigAsString() throws IOException {
        InputStream in = null;
        BufferedReader br = null;

        try {
            in = ClassLoader.getSystemResourceAsStream("supported.tokens.json");
            InputStreamReader is = new InputStreamReader(in, Charset.forName(UTF8));
            StringBuilder sb = new StringBuilder();
            br = new BufferedReader(is);
            String read = br.readLine();

            while (read != null) {
                sb.append(read);
                read = br.readLine();
            }

            return sb.toString();
        } finally {
            if (in != null) {
                in.close();
            }
            if (br != null) {
                br.close();
            }
        }
    }

}
