/*
 * Returns the lines joined with newline characters as one text block.
 */
package de.norrivia.authenticator.diagnostics.evaluatior;

import java.util.Collections;
import java.util.List;

public class PlainEvaluator implements Evaluator<String> {
    @Override
    public String evaluate(List<String> lines) {
        return String.join("\n", Collections.unmodifiableList(lines));
    }
}
