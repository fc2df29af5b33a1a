// Stand-in for the service-desk platform's DerivedTable (a sub-query used as a table).
package com.adventnet.ds.query;

public class DerivedTable extends Table {
    private final SelectQuery subQuery;

    public DerivedTable(String tableAlias, SelectQuery subQuery) {
        super(tableAlias, tableAlias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
