// Stand-in for the service-desk platform's SQL statement model: a table in a FROM clause.
package com.adventnet.swissqlapi.sql.statement.select;

public class FromTable {
    private String tableName;

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    @Override
    public String toString() {
        return tableName;
    }
}
