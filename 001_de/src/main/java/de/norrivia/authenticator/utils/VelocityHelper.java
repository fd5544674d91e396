package de.norrivia.authenticator.utils;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Wertet die Befehlsvorlagen der Systemprozesse mit Apache Velocity aus ($name bzw. ${name}).
 * Referenzen ohne Wert (z.B. PowerShell-Variablen) bleiben unverändert stehen.
 */
public final class VelocityHelper {

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$!?\\{?([A-Za-z][A-Za-z0-9_-]*)");
	private static final VelocityEngine ENGINE = new VelocityEngine();

	static {
		ENGINE.init();
	}

	private VelocityHelper() {
	}

	public static Set<String> extractPlaceholders(String template) {
		Matcher matcher = PLACEHOLDER.matcher(template);
		return matcher.results().map(result -> result.group(1)).collect(Collectors.toSet());
	}

	@SafeVarargs
	public static String evaluateVelocityString(String template, Map.Entry<String, ?>... context) {
		VelocityContext velocityContext = new VelocityContext();
		for (Map.Entry<String, ?> entry : context) {
			velocityContext.put(entry.getKey(), entry.getValue());
		}
		StringWriter writer = new StringWriter();
		ENGINE.evaluate(velocityContext, writer, VelocityHelper.class.getSimpleName(), template);
		return writer.toString();
	}
}
