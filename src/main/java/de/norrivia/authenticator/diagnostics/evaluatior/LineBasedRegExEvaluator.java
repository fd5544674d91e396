/*
 * Parses lines into a table using a regex with named groups for the given columns. evaluate
 * returns the column-name row and then one row per matching line, while evaluateBase streams
 * matched rows to a consumer without that row; skipHeader drops the input's first line in both.
 */
package de.norrivia.authenticator.diagnostics.evaluatior;

import de.norrivia.authenticator.utils.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class LineBasedRegExEvaluator extends AbstractRegExEvaluator<List<List<String>>> {
    private boolean skipHeader;
    private final String[] colNames;

    /**
     * @param skipHeader if true, the first line of the input is treated as a header and left out of the result
     */
    public LineBasedRegExEvaluator(String pattern, boolean skipHeader, String... colNames) {
        this(pattern, 0, skipHeader, colNames);
    }


    public LineBasedRegExEvaluator(String pattern, String... colNames) {
        this(pattern, false, colNames);
    }

    public LineBasedRegExEvaluator(String pattern, int flags, String... colNames) {
        this(pattern, flags, false, colNames);
    }

    public LineBasedRegExEvaluator(String regex, int flags, boolean skipHeader, String... colNames) {
        super(regex, flags);
        this.skipHeader = skipHeader;
        this.colNames = Objects.requireNonNull(colNames);
    }


    @Override
    public List<List<String>> evaluate(List<String> lines) {
        List<List<String>> result = StringUtils.createTableData(colNames);
        // evaluate each line
        boolean first = true;
        // Tracks whether the first input line produced a row, so skipHeader removes a row only
        // when that header line actually matched.
        boolean headerMatched = false;
        for (String line : lines) {
            int rows = result.size();
            StringUtils.matchNames(line, getPattern(), result::add, false, colNames);
            if (first) {
                headerMatched = result.size() > rows;
                first = false;
            }
        }

        if (skipHeader && headerMatched) {
            // row 0 holds the column names, row 1 the matched header line of the input -> remove it
            result.remove(1);
        }
        // Null cells become empty strings.
        StringUtils.setForNull(result, "");
        return result;
    }

    public void evaluateBase(List<String> lines, Consumer<List<String>> consumer) {
        //evaluate each line
        for (String line : lines.subList(Math.min(skipHeader ? 1 : 0, lines.size()), lines.size())) {
            StringUtils.matchNames(line, getPattern(), consumer, false, colNames);
        }
    }

    public static LineBasedRegExEvaluator createForColumnNames(String separator, String... colNames) {
        // Needs at least one column name, since with none subList(0, -1) throws; the separator
        // goes into the regex unescaped, and the built evaluator always skips the header.
        List<String> firstCols = Arrays.asList(colNames).subList(0, colNames.length - 1);
        String lastCol = colNames[colNames.length - 1];

        String pattern = "\\s*" + StringUtils.join(separator, firstCols, (cn) -> createColPattern(cn, false)) + separator + createColPattern(lastCol, true) + "\\s*";
        return new LineBasedRegExEvaluator(pattern, true, colNames);
    }

    private static String createColPattern(String colName, boolean isLast) {
        // Whitespace is removed because group names cannot contain it: ("Process Id", false) gives
        // "(?<ProcessId>.+?)?" and ("Name", true) gives "(?<Name>.+)?", so earlier columns match
        // lazily, the last takes the rest, and any may be absent.
        return "(?<" + colName.replaceAll("\\s", "") + ">" + ".+" + (isLast ? "" : "?") + ")" + "?";
    }
}
