// Stand-in for the service-desk platform's SelectQuery.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Cloneable {
    void addSelectColumn(Column column);

    void addSelectColumn(Column column, int index);

    void removeSelectColumn(Column column);

    List<Column> getSelectColumns();

    void addJoin(Join join);

    List<Join> getJoins();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    List<SortColumn> getSortColumns();

    void setGroupByClause(GroupByClause groupByClause);

    GroupByClause getGroupByClause();

    void addGroupByColumn(Column column);

    void addGroupByColumns(List columns);

    void setRange(Range range);

    Range getRange();

    List<Table> getTableList();

    String getTableNameForTableAlias(String tableAlias);

    Object clone();
}
