// Stand-in for the service-desk platform's SQL statement model: "SELECT items".
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Vector;

public class SelectStatement {
    private String selectClause = "SELECT";
    private Vector selectItemList = new Vector();

    public void setSelectClause(String selectClause) {
        this.selectClause = selectClause;
    }

    public void setSelectItemList(Vector selectItemList) {
        this.selectItemList = selectItemList;
    }

    @Override
    public String toString() {
        return selectClause + " " + SelectQueryStatement.join(selectItemList, ", ");
    }
}
