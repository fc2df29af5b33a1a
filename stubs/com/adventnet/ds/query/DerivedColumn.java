// Stand-in for the service-desk platform's DerivedColumn (a sub-query used as a column, e.g. in "IN").
package com.adventnet.ds.query;

public class DerivedColumn extends Column {
    private final SelectQuery subQuery;

    public DerivedColumn(String columnAlias, SelectQuery subQuery) {
        super(null, columnAlias, columnAlias);
        this.subQuery = subQuery;
    }

    public SelectQuery getSubQuery() {
        return subQuery;
    }
}
