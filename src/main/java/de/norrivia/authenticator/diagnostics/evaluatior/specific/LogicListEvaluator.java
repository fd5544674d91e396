/*
 * Groups key-value lines into one map per block, where blank lines separate the blocks. The
 * caller's regex supplies the key and value, taken from the first and second values it captures.
 * Blocks with no entries are dropped, and a key repeated inside one block gets a numeric suffix.
 */
package de.norrivia.authenticator.diagnostics.evaluatior.specific;

import de.norrivia.authenticator.diagnostics.evaluatior.Evaluator;
import de.norrivia.authenticator.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LogicListEvaluator implements Evaluator<List<Map<String, String>>> {

    public static final String PATTERN_WINDOWS_FO_LIST = "\\s*(.*):\\s+(.+)";
    public static final String PATTERN_LINUX_SHORT = ".:\\s{2}(.+?)=\\s*(.+)";

    private final String pattern;

    public LogicListEvaluator(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public List<Map<String, String>> evaluate(List<String> lines) {
        List<Map<String, String>> result = new ArrayList<>();
        Map<String, String> lineEntries = new HashMap<>();
        for (String line : lines) {
            if (StringUtils.isBlank(line)) {
                // A blank line closes the current block. Runs of blank lines add no empty maps,
                // because a map is added only when it holds entries.
                if (lineEntries.size() > 0) {
                    result.add(lineEntries);
                }
                lineEntries = new HashMap<>();
                continue;
            }
            // Each non-blank line is expected to match the pattern and capture at least two
            // values.
            List<String> groupValues = StringUtils.getGroupValues(line, pattern);
            String key = findUniqueKey(lineEntries, groupValues.get(0), 2);
            String value = groupValues.get(1);
            lineEntries.put(key, value);
        }
        // Flushes the last block when the input does not end with a blank line.
        if (lineEntries.size() > 0) {
            result.add(lineEntries);
        }
        return result;
    }

    // Appends an increasing number to the key until it no longer collides with an existing one.
    private String findUniqueKey(Map<String, ?> lineEntries, String key, int index) {
        if (!lineEntries.containsKey(key))
            return key;
        // The index starts at 2, so a second "Port" is stored as "Port2" and a third as "Port3".
        if (!lineEntries.containsKey(key + index))
            return key + index;
        return findUniqueKey(lineEntries, key, index + 1);
    }

}
