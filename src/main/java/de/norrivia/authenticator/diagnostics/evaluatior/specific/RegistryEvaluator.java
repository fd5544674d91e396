/*
 * Renders registry query output as text tables. Each non-blank line without two leading spaces
 * starts a section titled by that line. Indented lines under it become Name/Typ/Daten rows. A
 * section's table is written when the next section starts or the input ends, with a
 * non-breaking-space line between tables.
 */
package de.norrivia.authenticator.diagnostics.evaluatior.specific;

import de.norrivia.authenticator.diagnostics.evaluatior.Evaluator;
import de.norrivia.authenticator.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public class RegistryEvaluator implements Evaluator<List<String>> {

    @Override
    public List<String> evaluate(List<String> lines) {
        List<String> result = new ArrayList<>();
        List<List<String>> tableData = null;
        String currentEntry = null;
        for (String line : lines) {
            if (!line.isBlank() && !line.startsWith("  ")) {
                if (tableData != null) {
                    StringUtils.formatTable(result::add, currentEntry, tableData, 0, "leftalign", "leftalign", "leftalign");
                    result.add("\u00a0");
                }
                currentEntry = line.trim();
                tableData = StringUtils.createTableData("Name", "Typ", "Daten");
            } else if (!line.isBlank() && tableData != null) {
                // Columns are split on runs of exactly four spaces, so "Path    REG_SZ    C:\x"
                // yields three values.
                List<String> values = Stream.of(line.trim().split(" {4}")).toList();
               tableData.add(values);
            }
        }
        if (tableData != null) {
            StringUtils.formatTable(result::add, currentEntry, tableData, 0, "leftalign", "leftalign", "leftalign");
        }
        return result;
    }

}
