// Stand-in for the service-desk platform's Join (columns of a base table equal to columns of a referenced table).
package com.adventnet.ds.query;

public class Join implements Cloneable {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final Table baseTable;
    private final Table referencedTable;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final Criteria criteria;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this(Table.getTable(baseTable), Table.getTable(referencedTable), baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseTableColumns, String[] referencedTableColumns,
            String baseTableAlias, String referencedTableAlias, int joinType) {
        this(Table.getTable(baseTable, baseTableAlias), Table.getTable(referencedTable, referencedTableAlias),
                baseTableColumns, referencedTableColumns, joinType);
    }

    public Join(Table baseTable, Table referencedTable, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.criteria = null;
        this.joinType = joinType;
    }

    /** A join on a criteria between the two tables' columns. */
    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this.baseTable = Table.getTable(baseTable);
        this.referencedTable = Table.getTable(referencedTable);
        this.baseTableColumns = new String[0];
        this.referencedTableColumns = new String[0];
        this.criteria = criteria;
        this.joinType = joinType;
    }

    public Table getReferencedTable() {
        return referencedTable;
    }

    public String getBaseTableAlias() {
        return baseTable.getTableAlias();
    }

    public String getReferencedTableName() {
        return referencedTable.getTableName();
    }

    public String getReferencedTableAlias() {
        return referencedTable.getTableAlias();
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public int getJoinType() {
        return joinType;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
