/*
 * Contract for turning captured output lines into a typed result.
 */
package de.norrivia.authenticator.diagnostics.evaluatior;

import java.util.List;

public interface Evaluator<Result> {

    Result evaluate(List<String> lines);
}
