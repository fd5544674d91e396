/*
 * Accepts a key length when it lies in an inclusive range given at construction.
 */
package de.norrivia.authenticator.conf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableKeyLengthValidation extends AbstractKeyLengthValidation {

    private static final Logger LOGGER = LoggerFactory.getLogger(VariableKeyLengthValidation.class);

    private final int lowerInc;
    private final int upperInc;

    public VariableKeyLengthValidation(String name, int lowerInc, int upperInc) {
        super(name);
        this.lowerInc = lowerInc;
        this.upperInc = upperInc;
    }

    @Override
    boolean isValid(int actualLength) {
        LOGGER.debug("expected key length: {} - {}", lowerInc, upperInc);
        // Both bounds count: with 128 and 256, the lengths 128 and 256 pass, while 127 and 257
        // fail.
        return actualLength >= lowerInc && actualLength <= upperInc;
    }
}
