/*
 * Routes environment-variable lookups through two static providers that default to System.getenv
 * and can be swapped for a map. injectMap replaces both at once and resetInjection restores them;
 * the static initializer calls resetInjection so lookups work before any injection.
 */
package de.norrivia.authenticator.conf;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

public class PropertiesHelper {

	static private Function<String, String> environmentProvider;
	static private Supplier<Map<String, String>> environmentMapProvider;

	static {
		resetInjection();
	}
	
	public static void injectMap(Map<String, String> envMap) {
		environmentMapProvider = () -> {
			return envMap;
		};
		// Both providers read the same map by reference, so single lookups and the whole-map view
		// agree and later changes to the map show through.
		environmentProvider = envMap::get;
	}
	
	public static void resetInjection() {
		environmentProvider = System.getenv()::get;
		environmentMapProvider = System::getenv;
	}
	
	public static boolean systemKeyMatches(String key, String expectedValue) {
		String actualValue = getenv(key);
		// Case-insensitive and null-safe: an unset key matches only a null expectedValue.
		return StringUtils.equalsIgnoreCase(actualValue, expectedValue);
	}

	//allow injecting a environment provider
	public static String getenv(String key) {
		return environmentProvider.apply(key);
	}

	//allow injecting a map provider
	public static Map<String, String> getenv() {
		return environmentMapProvider.get();
	}
}
