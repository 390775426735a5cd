/*
 * Stand-in for the persistence framework's data object: rows grouped by table (the framework cannot be had).
 */
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Rows of one or more tables, kept in the order they were added; DataAccess.add inserts them in that order. */
public class DataObject {

    private final List<Row> rows = new ArrayList<Row>();
    private final Set<Row> updatedRows = new LinkedHashSet<Row>();

    public void addRow(Row row) {
        rows.add(row);
    }

    public Row getFirstRow(String tableName) {
        Iterator<Row> itr = rowsOf(tableName).iterator();
        return itr.hasNext() ? itr.next() : null;
    }

    public Row getRow(String tableName) {
        return getFirstRow(tableName);
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return rowsOf(tableName).iterator();
    }

    public boolean isEmpty() throws DataAccessException {
        return rows.isEmpty();
    }

    /** Marks a row for DataAccess.update(DataObject). */
    public void updateRow(Row row) {
        updatedRows.add(row);
    }

    List<Row> getAllRows() {
        return rows;
    }

    Set<Row> getUpdatedRows() {
        return updatedRows;
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> result = new ArrayList<Row>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(tableName)) {
                result.add(row);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
