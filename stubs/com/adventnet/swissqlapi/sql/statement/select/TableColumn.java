// Stand-in for the service-desk platform's SQL statement model: a column, written "table.column".
package com.adventnet.swissqlapi.sql.statement.select;

public class TableColumn {
    private String tableName;
    private String columnName;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    @Override
    public String toString() {
        return tableName == null ? columnName : tableName + "." + columnName;
    }
}
