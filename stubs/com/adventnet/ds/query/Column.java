// Stand-in for the service-desk platform's Column (a table column, a function over columns, or "*").
package com.adventnet.ds.query;

public class Column implements Cloneable {
    private String tableAlias;
    private String columnName;
    private String columnAlias;
    private String dataType;
    private int type = java.sql.Types.OTHER;
    private String function;
    private Object[] functionArgs;
    private String columnExpression;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public Column(String tableAlias, String columnName, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.columnAlias = columnAlias;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, columnAlias);
    }

    /** A SQL function over columns and values, e.g. createFunction("SUM", new Object[]{col}). */
    public static Column createFunction(String function, Object[] args) {
        Column c = new Column(null, null);
        c.function = function;
        c.functionArgs = args;
        return c;
    }

    public static Column createOperation(Operation.operationType type, Object left, Object right) {
        return new Operation(type, left, right);
    }

    public Column count() {
        return aggregate("COUNT");
    }

    public Column summation() {
        return aggregate("SUM");
    }

    public Column maximum() {
        return aggregate("MAX");
    }

    public Column average() {
        return aggregate("AVG");
    }

    public Column distinct() {
        return aggregate("DISTINCT");
    }

    private Column aggregate(String fn) {
        Column c = createFunction(fn, new Object[] {this});
        c.tableAlias = tableAlias;
        c.columnName = columnName;
        return c;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public void setTableAlias(String tableAlias) {
        this.tableAlias = tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnAlias() {
        return columnAlias != null ? columnAlias : columnName;
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFunction() {
        return function;
    }

    public Object[] getFunctionArgs() {
        return functionArgs;
    }

    /** Plain SQL text standing for the column, when set. */
    public String getColumnExpression() {
        return columnExpression;
    }

    public void setColumnExpression(String columnExpression) {
        this.columnExpression = columnExpression;
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Column) || o.getClass() != getClass()) {
            return false;
        }
        Column c = (Column) o;
        return function == null && c.function == null && String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(c.tableAlias))
                && String.valueOf(columnName).equalsIgnoreCase(String.valueOf(c.columnName))
                && String.valueOf(getColumnAlias()).equalsIgnoreCase(String.valueOf(c.getColumnAlias()));
    }

    @Override
    public int hashCode() {
        return String.valueOf(columnName).toUpperCase().hashCode();
    }

    @Override
    public String toString() {
        return (function != null ? function + "(" : "") + tableAlias + "." + columnName + (function != null ? ")" : "");
    }
}
