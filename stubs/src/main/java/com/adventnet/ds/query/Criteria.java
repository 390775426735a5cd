/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

import java.util.List;

public class Criteria {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int IN = 8;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final String operator;

    /** Comparators: 0 equal, 1 not equal, 8 in (the value is an array). */
    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null, null);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right, String operator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public Criteria and(Criteria other) {
        return new Criteria(null, null, -1, this, other, "AND");
    }

    public Criteria or(Criteria other) {
        return new Criteria(null, null, -1, this, other, "OR");
    }

    /** Appends the condition with ? for each value, and the values in the same order. */
    void appendTo(StringBuilder sql, List<Object> values) {
        if (operator != null) {
            sql.append('(');
            left.appendTo(sql, values);
            sql.append(' ').append(operator).append(' ');
            right.appendTo(sql, values);
            sql.append(')');
            return;
        }
        sql.append(column.toSQL(false));
        switch (comparator) {
            case EQUAL:
                sql.append(" = ?");
                values.add(value);
                break;
            case NOT_EQUAL:
                sql.append(" <> ?");
                values.add(value);
                break;
            case IN:
                Object[] items = (Object[]) value;
                sql.append(" IN (");
                for (int i = 0; i < items.length; i++) {
                    sql.append(i == 0 ? "?" : ", ?");
                    values.add(items[i]);
                }
                sql.append(')');
                break;
            default:
                // Only equal, not-equal and in are rendered here, and every other comparator
                // throws, whereas the framework's Criteria also accepts others, such as like and
                // the greater-than and less-than comparisons.
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }
}
