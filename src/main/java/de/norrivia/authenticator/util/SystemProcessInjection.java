/*
 * Describes a canned result for a simulated command, matched against the command text by a
 * predicate given at construction. The base getters supply nothing, so a plain injection makes
 * SystemProcess report empty output and exit code 0.
 */
package de.norrivia.authenticator.util;

import java.io.File;
import java.util.Objects;
import java.util.function.BiPredicate;

import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemProcessInjection implements Predicate<String> {
    private static Logger LOGGER = LoggerFactory.getLogger(SystemProcessInjection.class);
    private final String callPattern;
    private final BiPredicate<String, String> matcher;

    public SystemProcessInjection(String callPattern) {
        // Default matching is exact, null-safe string equality between the call text and the
        // pattern.
        this(callPattern, StringUtils::equals);
    }

    public SystemProcessInjection(String callPattern, BiPredicate<String, String> matcher) {
        this.callPattern = Objects.requireNonNull(callPattern);
        this.matcher = matcher;
    }

    @Override
    public boolean evaluate(String call) {
        // A null call never matches, so the matcher never receives null as its first argument.
        if (call == null) {
            return false;
        }
        return matcher.test(call, callPattern);
    }

    public String getStandardOutput() {
        return null;
    }

    public String getErrorOutput() {
        return null;
    }

    public File getTempFile() {
        return null;
    }

    public Exception getException() {
        return null;
    }

    @Override
    public String toString() {
        return "SystemProcessInjection{callPattern='" + callPattern + "'}";
    }
}
