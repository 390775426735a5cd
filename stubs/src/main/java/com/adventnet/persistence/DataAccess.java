/*
 * Stand-in for the persistence framework's data access (the framework cannot be had).
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

public class DataAccess {

    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        throw new UnsupportedOperationException("[persistence]");
    }

    public static void add(DataObject dataObject) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    public static void update(DataObject dataObject) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    public static void delete(Row row) throws DataAccessException {
        throw new UnsupportedOperationException("[persistence]");
    }

    /** Runs the query's DDL unless it was made TD-only with setIsExecutable(false), and changes the TD. */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        AlterTableSupport.alterTable(query);
    }
}
