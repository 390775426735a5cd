/*
 * Stand-in for the persistence framework's relational API (the framework cannot be had).
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.postgres.ITOMPostgresSQLGenerator;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RelationalAPI {

    private static RelationalAPI instance;

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    /** A new auto-commit connection to the database of conf/database_params.conf (url, username, password); the caller closes it. */
    public Connection getConnection() throws Exception {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(PureUtils.rootDir + "conf" + File.separator + "database_params.conf")) {
            props.load(in);
        }
        return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), props.getProperty("password"));
    }

    /** Runs a select on the given connection; closing the DataSet closes its statement. */
    public DataSet executeQuery(Query query, Connection connection) throws Exception {
        List<Object> values = new ArrayList<Object>();
        PreparedStatement ps = connection.prepareStatement(((SelectQueryImpl) query).getSQL(values));
        QuerySQL.bind(ps, values);
        return new DataSet(ps, ps.executeQuery());
    }

    /** The SELECT text, followed by the values bound to its ? marks. */
    public String getSelectSQL(Query query) throws Exception {
        return query.toString();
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
