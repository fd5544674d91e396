/*
 * Splits fixed-width tabular text into cells using column positions found in the first line. A
 * header regex with one group per column gives each column's start; evaluate slices every later
 * non-blank line at those offsets, trims the cells, and keeps the layout for getHeader.
 */
package de.norrivia.authenticator.diagnostics.evaluatior;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleColDetectEvaluator implements Evaluator<List<List<String>>> {
    private List<ColDef> colDefList;
    private final String headerPattern;

    public SimpleColDetectEvaluator(String headerPattern) {
        this.headerPattern = headerPattern;
    }

    static class ColDef {
        String name;
        int startIndex;
        int endIndex;

        public ColDef(String name, int startIndex, int endIndex) {
            this.name = name;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
        }

        @Override
        public String toString() {
            return "ColDef{" +
                    "name='" + name + '\'' +
                    ", startIndex=" + startIndex +
                    ", endIndex=" + endIndex +
                    '}';
        }

        public String getValue(String input) {
            if (input == null) {
                return "";
            }
            // An endIndex of -1 means the line end; Math.min yields "" when a line ends before the
            // column starts, e.g. start 10 on "abc" gives substring(3, 3).
            int end = endIndex < 0 ? input.length() : endIndex;
            return input.substring(Math.min(startIndex, end), end).trim();
        }
    }


    @Override
    public List<List<String>> evaluate(List<String> lines) {
        if (lines.isEmpty()) {
            return Collections.emptyList();
        }
        List<List<String>> result = new ArrayList<>();

        colDefList = findColDef(headerPattern, lines.get(0));
        // The header line is not part of the result; a line shorter than a fixed column end makes
        // substring throw, and that row is printed and dropped.
        lines.subList(1, lines.size()).stream().filter(line -> line != null && line.trim().length() > 0).forEach(line -> {
            try {
                result.add(colDefList.stream().map(c -> c.getValue(line)).toList());
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        return result;
    }

    static List<ColDef> findColDef(String headerPattern, String line) {
        List<ColDef> colDefList = new ArrayList<>();
        Matcher matcher = Pattern.compile(headerPattern, Pattern.DOTALL).matcher(line);
        if (matcher.find()) {
            for (int g = 1; g <= matcher.groupCount(); g++) {
                String colName = matcher.group(g);
                int colStartIndex = matcher.start(g);
                // A column ends one character before the next group starts: "Name      PID
                // State" with "(\\S+)\\s+(\\S+)\\s+(\\S+)" gives columns [0,9), [10,15) and
                // [16,end).
                int colEndIndex = g < matcher.groupCount() ? matcher.start(g + 1) - 1 : -1;
                colDefList.add(new ColDef(colName, colStartIndex, colEndIndex));
            }
        } else {
            // Thrown outside the per-row try, so an unmatched header aborts evaluate.
            throw new IllegalArgumentException("Unable to parse header " + headerPattern + " from line:\n" + line);
        }
        return colDefList;
    }

    /**
     * Usable only after evaluate has set colDefList.
     */
    public List<ColDef> getHeader() {
        return Collections.unmodifiableList(colDefList);
    }


}
