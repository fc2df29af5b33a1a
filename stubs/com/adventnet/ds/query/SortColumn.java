// Stand-in for the service-desk platform's SortColumn.
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
