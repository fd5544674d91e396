/*
 * Runs one regex over all lines joined by StringUtils.SEP and appends each match as a row, after a
 * row of column names when names were given. DOTALL is the default, so "." can cross line breaks.
 */
package de.norrivia.authenticator.diagnostics.evaluatior;

import de.norrivia.authenticator.utils.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiMatchRegExEvaluator extends AbstractRegExEvaluator<List<List<String>>> {
    private static Logger LOGGER = LoggerFactory.getLogger(MultiMatchRegExEvaluator.class);
    private final String[] colNames;


    public MultiMatchRegExEvaluator(String regExp, String... colNames) {
        this(regExp, Pattern.DOTALL, colNames);
    }

    public MultiMatchRegExEvaluator(String pattern, int flags, String... colNames) {
        super(pattern, flags);
        this.colNames = colNames;
    }

    @Override
    public List<List<String>> evaluate(List<String> lines) {
        List<List<String>> result = new ArrayList<>();
        // With null colNames the result holds match rows only.
        if(colNames!=null) {
            result.add(Arrays.asList(colNames));
        }
        String text = String.join(StringUtils.SEP, lines);
        StringUtils.match(text, this.getPattern(), result::add);
        return result;
    }
}
