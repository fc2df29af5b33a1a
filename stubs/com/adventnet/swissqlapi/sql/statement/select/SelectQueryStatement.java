// Stand-in for the service-desk platform's SQL statement model: a SELECT statement, written out by toString().
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.Collection;
import java.util.stream.Collectors;

public class SelectQueryStatement {
    private SelectStatement selectStatement;
    private FromClause fromClause;
    private WhereExpression whereExpression;

    public void setSelectStatement(SelectStatement selectStatement) {
        this.selectStatement = selectStatement;
    }

    public void setFromClause(FromClause fromClause) {
        this.fromClause = fromClause;
    }

    public void setWhereExpression(WhereExpression whereExpression) {
        this.whereExpression = whereExpression;
    }

    public WhereExpression getWhereExpression() {
        return whereExpression;
    }

    static String join(Collection<?> parts, String separator) {
        return parts.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }

    @Override
    public String toString() {
        return selectStatement + " " + fromClause
                + (whereExpression == null || whereExpression.getWhereItems().isEmpty() ? "" : " WHERE " + whereExpression);
    }
}
