/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public class Criteria {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int IN = 8;

    public Criteria(Column column, Object value, int comparator) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public Criteria and(Criteria other) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public Criteria or(Criteria other) {
        throw new UnsupportedOperationException("[persistence]");
    }
}
