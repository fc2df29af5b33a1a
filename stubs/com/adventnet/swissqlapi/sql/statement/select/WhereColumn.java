// Stand-in for the service-desk platform's SQL statement model: one side of a condition, made of expression parts.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class WhereColumn {
    private Vector columnExpression = new Vector();

    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    @Override
    public String toString() {
        return SelectQueryStatement.join(columnExpression, " ");
    }
}
