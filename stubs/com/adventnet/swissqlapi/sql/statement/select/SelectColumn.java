// Stand-in for the service-desk platform's SQL statement model: a selected column made of expression parts.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectColumn {
    private Vector columnExpression = new Vector();

    public void setColumnExpression(Vector columnExpression) {
        this.columnExpression = columnExpression;
    }

    @Override
    public String toString() {
        return SelectQueryStatement.join(columnExpression, " ");
    }
}
