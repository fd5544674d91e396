/*
 * Builds a text table from a list of row objects once, during construction. The model supplies the
 * header titles and turns each object into a row of cell strings, after an optional sort. Printing
 * hands the stored title, rows and the model's per-column alignments to one of two formatting
 * routines. Rows are fixed at construction, but alignments are read from the model on every print,
 * so columns added to the model later change the alignments but not the rows.
 */
package de.norrivia.authenticator.utils.stringtable;

import de.norrivia.authenticator.utils.StringUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class StringTable<BoType> {

    /**
     * The model is kept so that alignments can be read again at print time.
     */
    StringTableModel<BoType> stringTableModel;
    private final String title;
    private final List<List<String>> tableData;


    public StringTable(final StringTableModel<BoType> stringTableModel,
                       final List<BoType> objects) {
        this(stringTableModel, objects, null);
    }


    public StringTable(final StringTableModel<BoType> stringTableModel,
                       final List<BoType> objects,
                       final Comparator<BoType> sorter) {
        this(stringTableModel, objects, sorter, null);
    }


    public StringTable(final StringTableModel<BoType> stringTableModel,
                       final List<BoType> objects,
                       final Comparator<BoType> sorter,
                       final String title) {

        this.stringTableModel = stringTableModel;

        this.title = title;
        final List<String> headerData = stringTableModel.createHeaderData();

        this.tableData = StringUtils.createTableData(headerData);

        // Sorts a copy, so the caller's list keeps its order; with a null sorter the rows keep the
        // input order.
        final List<BoType> boList = new ArrayList<>(objects);
        if (sorter != null) {
            boList.sort(sorter);
        }
        // Appends one list of cell strings per object after whatever createTableData built from
        // the header.
        this.tableData.addAll(boList.stream()
                                    .map(stringTableModel::createRowData)
                                    .toList());
    }




    @Override
    public String toString() {
        return StringUtils.formatTable(this.title, this.tableData, null, this.stringTableModel.getAlignments());
    }

    /**
     * Passes the same title, rows and alignments as toString; only the formatting routine differs.
     */
    public String toString2() {
        return StringUtils.formatTable2(this.title, this.tableData, null, this.stringTableModel.getAlignments());
    }



}
