// Stand-in for the service-desk platform's SQL statement model: conditions and sub-expressions joined by operators.
package com.adventnet.swissqlapi.sql.statement.select;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class WhereExpression {
    private final Vector whereItems = new Vector();
    private final List<String> operators = new ArrayList<>();
    private String openBrace = "";
    private String closeBrace = "";

    /** The items and sub-expressions, in order. */
    public Vector getWhereItems() {
        return whereItems;
    }

    public void addWhereItem(WhereItem item) {
        whereItems.add(item);
    }

    public void addWhereExpression(WhereExpression expression) {
        whereItems.add(expression);
    }

    /** The operator between the next two parts (the last one given is used for any further parts). */
    public void addOperator(String operator) {
        operators.add(operator);
    }

    public void addOpenBrace(String brace) {
        openBrace = brace;
    }

    public void addCloseBrace(String brace) {
        closeBrace = brace;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(openBrace);
        for (int i = 0; i < whereItems.size(); i++) {
            if (i > 0) {
                String op = operators.isEmpty() ? "AND" : operators.get(Math.min(i - 1, operators.size() - 1));
                s.append(' ').append(op).append(' ');
            }
            s.append(whereItems.get(i));
        }
        return s.append(closeBrace).toString();
    }
}
