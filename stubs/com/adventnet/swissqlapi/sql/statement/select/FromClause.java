// Stand-in for the service-desk platform's SQL statement model: "FROM tables".
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class FromClause {
    private String fromClause = "FROM";
    private Vector fromItemList = new Vector();

    public void setFromClause(String fromClause) {
        this.fromClause = fromClause;
    }

    public void setFromItemList(Vector fromItemList) {
        this.fromItemList = fromItemList;
    }

    @Override
    public String toString() {
        return fromClause + " " + SelectQueryStatement.join(fromItemList, ", ");
    }
}
