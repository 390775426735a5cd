/*
 * Stand-in for the persistence framework's row (the framework cannot be had).
 */
package com.adventnet.persistence;

import java.util.Map;
import java.util.TreeMap;

/** One row of a table: column values by name, the name matched without regard to case. */
public class Row {

    private final String tableName;
    private final Map<String, Object> values = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public void set(String column, Object value) {
        values.put(column, value);
    }

    /** The value as JDBC gave it (BIGINT as Long, INTEGER as Integer), or null when the row has no such column. */
    public Object get(String column) throws DataAccessException {
        return values.get(column);
    }

    String getTableName() {
        return tableName;
    }

    Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
