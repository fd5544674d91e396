/*
 * Common base for regex evaluators that keeps a pattern string and its flags.
 */
package de.norrivia.authenticator.diagnostics.evaluatior;

import java.util.regex.Pattern;

public abstract class AbstractRegExEvaluator<T> implements Evaluator<T> {
    private final int flags;
    private final String regex;

    public AbstractRegExEvaluator(String regex, int flags) {
        this.flags = flags;
        this.regex = regex;
    }

    /**
     * Compiles a new Pattern on each call, so per-line callers recompile it for every line.
     */
    public Pattern getPattern() {
        return Pattern.compile(regex, flags);
    }


    @Override
    public String toString() {
        return getClass().getSimpleName() + "{regex=" + regex + ", flags=" + flags + '}';
    }
}
