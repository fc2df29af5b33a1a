// Stand-in for the service-desk platform's Criteria: a condition on a column, or two joined by AND/OR.
package com.adventnet.ds.query;

public class Criteria implements Cloneable {
    private Column column;
    private Object value;
    private int comparator;
    private boolean caseSensitive = true;
    private Criteria left;
    private Criteria right;
    private String operator;
    private boolean negate;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria other) {
        return other == null ? this : new Criteria(this, "AND", other);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    /** Narrows this criteria itself to (this AND other), for callers that keep the object they passed; answers this. */
    public Criteria andInPlace(Criteria other) {
        if (other != null) {
            Criteria copy = (Criteria) clone();
            column = null;
            value = null;
            negate = false;
            left = copy;
            operator = "AND";
            right = other;
        }
        return this;
    }

    public Criteria or(Criteria other) {
        return other == null ? this : new Criteria(this, "OR", other);
    }

    public boolean isNegate() {
        return negate;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public int getComparator() {
        return comparator;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** "AND" or "OR" when this joins two criteria, else null. */
    public String getOperator() {
        return operator;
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
    public String toString() {
        String s = operator != null ? "(" + left + " " + operator + " " + right + ")"
                : column + " " + comparator + " " + (value instanceof Object[] ? java.util.Arrays.toString((Object[]) value) : value);
        return negate ? "NOT " + s : s;
    }
}
