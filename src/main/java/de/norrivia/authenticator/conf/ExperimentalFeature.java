/*
 * Describes a configurable feature switch: a key, a default value and a parser that turns a
 * configuration string into the typed value, falling back to the default when the string is
 * missing or cannot be parsed. The public static instances define the known switches, and
 * extendedBy derives dotted sub-keys that share default and parser.
 */
package de.norrivia.authenticator.conf;

import de.norrivia.authenticator.util.Cache;
import de.norrivia.authenticator.utils.EaFeatures;

import java.nio.file.Path;
import java.util.Objects;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Experimentelles Feature mit Standard-Wert, der per Config überschrieben werden kann.
 * @param <E> Typ des Features
 */
public class ExperimentalFeature<E> {
    private static Logger LOGGER = LoggerFactory.getLogger(ExperimentalFeature.class);

    private final String key;
    private final E defaultValue;
    private final Function<String, E> parser;

    ExperimentalFeature(String key, E defaultValue, Function<String, E> parser) {
        // The key must not be null; the default may be, as several switches below show.
        this.key = Objects.requireNonNull(key);
        this.defaultValue = defaultValue;
        this.parser = parser;
    }

    public String getKey() {
        return key;
    }

    public E getDefaultValue() {
        return defaultValue;
    }

    public E parseString(String stringValue) {
        // A missing setting yields the default without any logging.
        if (stringValue == null) {
            return getDefaultValue();
        }
        try {
            E value = parser.apply(stringValue);
            // Compares by reference: Boolean.valueOf and enum valueOf return shared instances, so
            // a configured value equal to the default is not logged, while a parser that builds
            // new objects, like the Path one, logs every configured value.
            if (getDefaultValue() != value) {
                LOGGER.warn("Experimentelles Feature \"{}\" per Config überschrieben: {}", getKey(), value);
            }
            return value;
        } catch (Exception e) {
            LOGGER.error("Experimentelles Feature \"{}\" hat einen ungültigen konfigurierten Wert (\"{}\"), verwende Standard-Wert: {}", getKey(), stringValue, getDefaultValue(), e);
            return getDefaultValue();
        }
    }

    /**
     * Liefert ein Feature mit verschachteltem Schlüssel in Punkt-Notation
     * für eine näher spezifizierte Subkomponente.
     *
     * @param extensionName Namen subkomponente
     */
    public ExperimentalFeature<E> extendedBy(final String extensionName) {
        // For example "caching" extended by "tokens" gives "caching.tokens", with the same default
        // and parser.
        return new ExperimentalFeature<>(getKey() + "." + extensionName, defaultValue, parser);
    }

    public static ExperimentalFeature<Boolean> singleThreadTokenAccess = new ExperimentalFeature<>("singleThreadTokenAccess", true, Boolean::valueOf);
    public static ExperimentalFeature<ValidationMode> inputValidation = new ExperimentalFeature<>("inputValidation", ValidationMode.full, ValidationMode::valueOf);
    public static ExperimentalFeature<Boolean> keyLengthValidation = new ExperimentalFeature<>("keyLengthValidation", false, Boolean::valueOf);
    public static ExperimentalFeature<Cache.CachingMode> cachingMode = new ExperimentalFeature<>("caching", Cache.CachingMode.DISABLED, Cache.CachingMode::valueOf);
    public static ExperimentalFeature<EaFeatures.MinimizeMode> minimizeMode = new ExperimentalFeature<>("minimizeMode", null, EaFeatures.MinimizeMode::valueOf);
    public static ExperimentalFeature<Integer> tokenErrorCounter = new ExperimentalFeature<>("tokenErrorCounter", 0, Integer::valueOf);
    /**
     * Instantiates the named class through its no-argument constructor; any failure, including a
     * class that is not an Exception, is rethrown and so becomes the default null in parseString.
     */
    public static ExperimentalFeature<Exception> initialException = new ExperimentalFeature<>("initialException", null, classname -> {
    	try {
	    	return (Exception) Class
	    			.forName(classname)
			    	.getDeclaredConstructor()
			    	.newInstance();
    	} catch (Exception e) { throw new RuntimeException(e); }
    });
    /**
     * Switch to custom path to powershell (or powershell.exe)
     */
    public static ExperimentalFeature<Path> powerShellCustomPath = new ExperimentalFeature<>("powershellCustomPath", null, pathString -> {
        try {
            return Path.of(pathString);
        } catch (Exception e) { throw new RuntimeException(e); }
    });

    public enum ValidationMode {
        full,
        minimal,
        disabled,
    }
}
