/*
 * Joins the lines with newlines and collects regex matches into a map of lists keyed by one group
 * value, using DOTALL by default.
 */
package de.norrivia.authenticator.diagnostics.evaluatior;

import de.norrivia.authenticator.util.LazyMap;
import de.norrivia.authenticator.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class MapRegExEvaluator extends AbstractRegExEvaluator<Map<String, List<String>>> {
    /**
     * Replaced by each evaluate call and filled by handleMatchingGroup, so one instance must not
     * evaluate concurrently.
     */
    private Map<String, List<String>> result;
    private int keyIndex;

    public MapRegExEvaluator(String pattern) {
        super(pattern, Pattern.DOTALL);
    }

    public MapRegExEvaluator(String pattern, int flags, int keyIndex) {
        super(pattern, flags);
        this.keyIndex = keyIndex;
    }

    private void handleMatchingGroup(List<String> group) {
        // The element at keyIndex is the key and element 1 is appended; the one-argument
        // constructor leaves keyIndex at 0.
        result.get(group.get(keyIndex)).add(group.get(1));
    }


    @Override
    public Map<String, List<String>> evaluate(List<String> lines) {
        String text = String.join("\n", lines);
        result = new LazyMap<>(String.class, ArrayList::new);
        StringUtils.match(text, this.getPattern(), (this::handleMatchingGroup));
        return result;

    }

}
