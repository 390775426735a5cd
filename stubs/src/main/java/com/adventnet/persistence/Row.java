/*
 * Stand-in for the persistence framework's row (the framework cannot be had).
 */
package com.adventnet.persistence;

public class Row {

    public Row(String tableName) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void set(String column, Object value) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public Object get(String column) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }
}
