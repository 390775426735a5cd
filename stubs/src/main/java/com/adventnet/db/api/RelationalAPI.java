/*
 * Stand-in for the persistence framework's relational API (the framework cannot be had).
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;

import java.sql.Connection;

public class RelationalAPI {

    private static RelationalAPI instance;

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    public Connection getConnection() throws Exception {
        throw new UnsupportedOperationException("[persistence]");
    }

    public DataSet executeQuery(Query query, Connection connection) throws Exception {
        throw new UnsupportedOperationException("[persistence]");
    }

    public String getSelectSQL(Query query) throws Exception {
        throw new UnsupportedOperationException("[persistence]");
    }

    public DBAdapter getDBAdapter() {
        return DBAdapter.POSTGRES;
    }

    /** The database adapter; the stand-ins speak PostgreSQL only. */
    public static final class DBAdapter {

        static final DBAdapter POSTGRES = new DBAdapter();

        private final ITOMPostgresSQLGenerator generator = new ITOMPostgresSQLGenerator();

        private DBAdapter() {
        }

        public ITOMPostgresSQLGenerator getSQLGenerator() {
            return generator;
        }
    }
}
