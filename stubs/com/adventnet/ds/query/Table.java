// Stand-in for the service-desk platform's Table (a table of a query, with its alias).
package com.adventnet.ds.query;

public class Table implements Cloneable {
    private String tableName;
    private String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    public Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = tableAlias == null ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Table)) {
            return false;
        }
        Table t = (Table) o;
        return String.valueOf(tableName).equalsIgnoreCase(String.valueOf(t.tableName))
                && String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(t.tableAlias));
    }

    @Override
    public int hashCode() {
        return String.valueOf(tableAlias).toUpperCase().hashCode();
    }

    @Override
    public Object clone() {
        return new Table(tableName, tableAlias);
    }

    @Override
    public String toString() {
        return tableName.equals(tableAlias) ? tableName : tableName + " " + tableAlias;
    }
}
