// Stand-in for the service-desk platform's GroupByClause.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    private final List<Column> groupByColumns;
    private final Criteria havingCriteria;

    public GroupByClause(List groupByColumns) {
        this(groupByColumns, null);
    }

    public GroupByClause(List groupByColumns, Criteria havingCriteria) {
        this.groupByColumns = new ArrayList<>(groupByColumns);
        this.havingCriteria = havingCriteria;
    }

    public List<Column> getGroupByColumns() {
        return groupByColumns;
    }

    public Criteria getCriteriaForHavingClause() {
        return havingCriteria;
    }
}
