// Stand-in for the service-desk platform's SelectQueryImpl.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private List<Table> tables = new ArrayList<>();
    private List<Column> selectColumns = new ArrayList<>();
    private List<Join> joins = new ArrayList<>();
    private List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private GroupByClause groupByClause;
    private Range range;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addSelectColumn(Column column, int index) {
        selectColumns.add(Math.max(0, Math.min(index, selectColumns.size())), column);
    }

    public void removeSelectColumn(Column column) {
        selectColumns.remove(column);
    }

    public List<Column> getSelectColumns() {
        return new ArrayList<>(selectColumns);
    }

    public void addJoin(Join join) {
        joins.add(join);
        tables.add(join.getReferencedTable());
    }

    public List<Join> getJoins() {
        return new ArrayList<>(joins);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<SortColumn> getSortColumns() {
        return new ArrayList<>(sortColumns);
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }

    public void addGroupByColumn(Column column) {
        List<Column> cols = new ArrayList<>(groupByClause == null ? List.of() : groupByClause.getGroupByColumns());
        cols.add(column);
        groupByClause = new GroupByClause(cols, groupByClause == null ? null : groupByClause.getCriteriaForHavingClause());
    }

    public void addGroupByColumns(List columns) {
        for (Object c : columns) {
            addGroupByColumn((Column) c);
        }
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    public List<Table> getTableList() {
        return new ArrayList<>(tables);
    }

    public String getTableNameForTableAlias(String tableAlias) {
        for (Table t : tables) {
            if (t.getTableAlias().equalsIgnoreCase(tableAlias)) {
                return t.getTableName();
            }
        }
        return null;
    }

    @Override
    public Object clone() {
        try {
            SelectQueryImpl q = (SelectQueryImpl) super.clone();
            q.tables = new ArrayList<>(tables);
            q.selectColumns = new ArrayList<>(selectColumns);
            q.joins = new ArrayList<>(joins);
            q.sortColumns = new ArrayList<>(sortColumns);
            return q;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return com.adventnet.db.api.RelationalAPI.getInstance().getSelectSQL(this);
    }
}
