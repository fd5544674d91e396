/*
 * Holds an ordered list of columns and derives from it the header titles, one row of cell strings
 * per object, and each column's alignment. All three follow the order in which columns were added,
 * so index i in every result refers to the same column.
 */
package de.norrivia.authenticator.utils.stringtable;

import java.util.ArrayList;
import java.util.List;

public class StringTableModel<BoType> {

    final List<StringColumn<BoType, ?>> columnList = new ArrayList<>();


    /**
     * Duplicates are kept, so adding the same column twice yields two identical cells in every
     * row.
     */
    public void addColumn(final StringColumn<BoType, ?> column) {
        this.columnList.add(column);
    }


    public List<String> createHeaderData() {
        return this.columnList.stream()
                              .map(StringColumn::getTitle)
                              .toList();
    }


    /**
     * Each column extracts and renders its own value from the object, so no cell is null.
     */
    public List<String> createRowData(final BoType bo) {
        return this.columnList.stream()
                              .map(column -> column.render(bo))
                              .toList();
    }


    public String[] getAlignments() {
        return this.columnList.stream()
                              .map(StringColumn::getAlignment)
                              .toArray(String[]::new);
    }

}
