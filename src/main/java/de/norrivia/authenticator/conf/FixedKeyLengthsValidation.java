/*
 * Accepts a key length only when it equals one of the bit lengths given at construction.
 */
package de.norrivia.authenticator.conf;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixedKeyLengthsValidation extends AbstractKeyLengthValidation {

    private static final Logger LOGGER = LoggerFactory.getLogger(FixedKeyLengthsValidation.class);
    final List<Integer> values;

    public FixedKeyLengthsValidation(String name, Integer... values) {
        super(name);
        Objects.requireNonNull(values);
        // A null array fails in requireNonNull and an empty one here, so the list always holds at
        // least one length.
        if (values.length == 0) {
            throw new IllegalArgumentException("Must not submit empty array");
        }
        this.values = List.of(values);
    }

    @Override
    boolean isValid(int actualLength) {
        String possibleValues = values.stream().map(Object::toString).collect(Collectors.joining(", "));
        LOGGER.debug("expected key lengths: {}", possibleValues);
        // Exact membership only: with values 128 and 192, a length of 160 returns false.
        return values.contains(actualLength);
    }

}
