/*
 * Adapts a table-producing function into the BiConsumer callback that text tasks run. It fetches
 * rows from the data provider, has StringUtils.formatTable write them line by line into the
 * SummaryResult, and records any failure on that same result.
 */
package de.norrivia.authenticator.diagnostics.os;

import de.norrivia.authenticator.diagnostics.utils.ProgressManager;
import de.norrivia.authenticator.diagnostics.utils.SummaryResult;
import de.norrivia.authenticator.utils.StringUtils;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultAdapter implements BiConsumer<SummaryResult, ProgressManager> {

    private static Logger LOGGER = LoggerFactory.getLogger(ResultAdapter.class);

    private final BiFunction<SummaryResult, ProgressManager, List<List<String>>> dataProvider;
    private final boolean sort;
    private final String[] alignments;

    /**
     * Sorting is on by default. Alignments may be an empty array, as both OS providers pass none.
     */
    public ResultAdapter(BiFunction<SummaryResult, ProgressManager, List<List<String>>> dataProvider, String... alignments) {
        this(dataProvider, true, alignments);
    }

    public ResultAdapter(BiFunction<SummaryResult, ProgressManager, List<List<String>>> dataProvider, boolean sort, String... alignments) {
        this.dataProvider = dataProvider;
        this.sort = sort;
        this.alignments = alignments;
    }

    @Override
    public void accept(SummaryResult result, ProgressManager progressManager) {
        // Failures from the data provider and from formatting are both caught here. They are
        // stored with addException on the result instead of reaching whatever runs this callback.
        try {
            StringUtils.formatTable(result::addFormattedLine,
                    dataProvider.apply(result, progressManager),
                    sort ? 0 : null, alignments);
        } catch (Exception e) {
            result.addException(e);
        }
    }
}
