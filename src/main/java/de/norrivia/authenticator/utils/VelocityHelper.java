/*
 * Builds a Velocity template in which only references to the supplied names stay live and all
 * other text sits inside #[[...]]# literal blocks. It then renders that template with one engine,
 * which all calls share and which is initialised once when the class loads.
 */
package de.norrivia.authenticator.utils;

import java.io.StringWriter;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Wertet die Befehlsvorlagen der Systemprozesse mit Apache Velocity aus ($name bzw. ${name}).
 * Nur die übergebenen Namen werden ersetzt; der übrige Text (z.B. PowerShell-Variablen oder dpkg-Formate wie
 * ${binary:Package}) geht als Velocity-Literal #[[...]]# unverändert durch.
 */
public final class VelocityHelper {

	/**
	 * Group 1 is the name after $, $! or ${; for ${binary:Package} it yields binary.
	 */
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
		String names = Stream.of(context).map(entry -> Pattern.quote(entry.getKey())).collect(Collectors.joining("|"));
		// Braced names need their closing brace, and bare names must not be followed by a name
		// character, so with the name id the text $idx stays literal.
		Matcher references = Pattern.compile("\\$!?(\\{(" + names + ")\\}|(" + names + ")(?![A-Za-z0-9_-]))").matcher(template);
		StringBuilder velocityTemplate = new StringBuilder();
		int literalStart = 0;
		while (references.find()) {
			// For 'echo $id; $x' with the name id this builds #[[echo ]]#$id#[[; $x]]#, so only
			// $id is substituted.
			velocityTemplate.append("#[[").append(template, literalStart, references.start()).append("]]#").append(references.group());
			literalStart = references.end();
		}
		// The tail after the last reference, even when empty, is wrapped too.
		velocityTemplate.append("#[[").append(template.substring(literalStart)).append("]]#");
		StringWriter writer = new StringWriter();
		ENGINE.evaluate(velocityContext, writer, VelocityHelper.class.getSimpleName(), velocityTemplate.toString());
		return writer.toString();
	}
}
