/*
 * Parses lines that start with a bracketed prefix into an optional Kategorie, which ends at a
 * colon, and an optional Name.
 */
package de.norrivia.authenticator.diagnostics.evaluatior.specific;

import de.norrivia.authenticator.diagnostics.evaluatior.LineBasedRegExEvaluator;

public class DmesgEvaluator extends LineBasedRegExEvaluator {

    public DmesgEvaluator() {
        super("^\\[.+?\\](\\s+(?<Kategorie>.+?)\\:)?(\\s+(?<Name>.+))?$", 40, "Kategorie", "Name");
    }

}
