// Stand-in for the service-desk platform's SQL statement model: a condition "left operator right".
package com.adventnet.swissqlapi.sql.statement.select;

public class WhereItem {
    private WhereColumn left;
    private String operator;
    private Object right;

    public void setLeftWhereExp(WhereColumn left) {
        this.left = left;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setRightWhereExp(WhereColumn right) {
        this.right = right;
    }

    public void setRightWhereSubQuery(SelectQueryStatement subQuery) {
        this.right = subQuery;
    }

    @Override
    public String toString() {
        return left + " " + operator + " " + (right instanceof SelectQueryStatement ? "(" + right + ")" : String.valueOf(right));
    }
}
