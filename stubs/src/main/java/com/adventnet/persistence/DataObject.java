/*
 * Stand-in for the persistence framework's data object: rows grouped by table (the framework cannot be had).
 */
package com.adventnet.persistence;

import java.util.Iterator;

public class DataObject {

    public void addRow(Row row) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public Row getFirstRow(String tableName) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public Row getRow(String tableName) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    public boolean isEmpty() throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void updateRow(Row row) {
        throw new UnsupportedOperationException("[persistence]");
    }
}
