/*
 * Stand-in for the persistence framework's data access (the framework cannot be had).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QuerySQL;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Real SQL over JDBC on the database of conf/database_params.conf; each call uses a connection of its own. */
public class DataAccess {

    private DataAccess() {
    }

    public static DataObject constructDataObject() {
        return new DataObject();
    }

    /** Inserts every row in the order added, in one transaction; the values the database fills in go back into the rows. */
    public static void add(DataObject dataObject) throws DataAccessException {
        try (Connection conn = connect()) {
            conn.setAutoCommit(false);
            try {
                for (Row row : dataObject.getAllRows()) {
                    insert(conn, row);
                }
                conn.commit();
            } catch (SQLException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Could not add " + dataObject, e);
        }
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQueryImpl query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Each result row's columns are grouped by their table into a Row of that table; equal rows of a table are kept once. */
    public static DataObject get(SelectQuery query) throws DataAccessException {
        SelectQueryImpl select = (SelectQueryImpl) query;
        List<Object> values = new ArrayList<Object>();
        String sql = select.getSQL(values);
        List<String> tables = select.getTableNames();
        DataObject dataObject = new DataObject();
        Map<String, Set<List<Object>>> seen = new HashMap<String, Set<List<Object>>>();
        try (Connection conn = connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
            QuerySQL.bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                String[] columnTables = new String[md.getColumnCount() + 1];
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columnTables[i] = tables.get(0);
                    for (String table : tables) {
                        if (table.equalsIgnoreCase(md.getTableName(i))) {
                            columnTables[i] = table;
                        }
                    }
                }
                while (rs.next()) {
                    Map<String, Row> rowsByTable = new LinkedHashMap<String, Row>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        rowsByTable.computeIfAbsent(columnTables[i], Row::new).set(md.getColumnLabel(i), rs.getObject(i));
                    }
                    for (Row row : rowsByTable.values()) {
                        List<Object> key = new ArrayList<Object>(row.getValues().values());
                        if (seen.computeIfAbsent(row.getTableName(), t -> new HashSet<List<Object>>()).add(key)) {
                            dataObject.addRow(row);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Could not run " + query, e);
        }
        return dataObject;
    }

    public static void update(UpdateQuery query) throws DataAccessException {
        List<Object> values = new ArrayList<Object>();
        String sql = ((UpdateQueryImpl) query).getSQL(values);
        try (Connection conn = connect()) {
            execute(conn, sql, values);
        } catch (SQLException e) {
            throw new DataAccessException("Could not run " + query, e);
        }
    }

    /** Writes the rows marked with DataObject.updateRow, each by its table's primary key, in one transaction. */
    public static void update(DataObject dataObject) throws DataAccessException {
        try (Connection conn = connect()) {
            conn.setAutoCommit(false);
            try {
                for (Row row : dataObject.getUpdatedRows()) {
                    List<String> primaryKey = getPrimaryKey(conn, row.getTableName());
                    Set<String> keyColumns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                    keyColumns.addAll(primaryKey);
                    UpdateQueryImpl query = new UpdateQueryImpl(row.getTableName());
                    for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
                        if (!keyColumns.contains(entry.getKey())) {
                            query.setUpdateColumn(entry.getKey(), entry.getValue());
                        }
                    }
                    query.setCriteria(byPrimaryKey(row, primaryKey));
                    List<Object> values = new ArrayList<Object>();
                    execute(conn, query.getSQL(values), values);
                }
                conn.commit();
            } catch (SQLException | DataAccessException e) {
                conn.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw new DataAccessException("Could not update " + dataObject.getUpdatedRows(), e);
        }
    }

    public static void delete(DeleteQuery query) throws DataAccessException {
        List<Object> values = new ArrayList<Object>();
        String sql = ((DeleteQueryImpl) query).getSQL(values);
        try (Connection conn = connect()) {
            execute(conn, sql, values);
        } catch (SQLException e) {
            throw new DataAccessException("Could not run " + query, e);
        }
    }

    /** Deletes the row by its table's primary key. */
    public static void delete(Row row) throws DataAccessException {
        try (Connection conn = connect()) {
            DeleteQueryImpl query = new DeleteQueryImpl(row.getTableName());
            query.setCriteria(byPrimaryKey(row, getPrimaryKey(conn, row.getTableName())));
            List<Object> values = new ArrayList<Object>();
            execute(conn, query.getSQL(values), values);
        } catch (SQLException e) {
            throw new DataAccessException("Could not delete " + row, e);
        }
    }

    /** Runs the query's DDL unless it was made TD-only with setIsExecutable(false), and changes the TD. */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        AlterTableSupport.alterTable(query);
    }

    private static Connection connect() throws DataAccessException {
        try {
            return RelationalAPI.getInstance().getConnection();
        } catch (Exception e) {
            throw new DataAccessException("Could not connect to the database", e);
        }
    }

    private static void insert(Connection conn, Row row) throws SQLException {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            columns.append(values.isEmpty() ? "" : ", ").append(QuerySQL.ident(entry.getKey()));
            marks.append(values.isEmpty() ? "?" : ", ?");
            values.add(entry.getValue());
        }
        String sql = "INSERT INTO " + QuerySQL.ident(row.getTableName())
                + (values.isEmpty() ? " DEFAULT VALUES" : " (" + columns + ") VALUES (" + marks + ")") + " RETURNING *";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            QuerySQL.bind(ps, values);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.set(md.getColumnLabel(i), rs.getObject(i));
                }
            }
        }
    }

    private static void execute(Connection conn, String sql, List<Object> values) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            QuerySQL.bind(ps, values);
            ps.executeUpdate();
        }
    }

    /** The table's primary key columns, from the database catalog. */
    private static List<String> getPrimaryKey(Connection conn, String tableName) throws SQLException, DataAccessException {
        List<String> columns = new ArrayList<String>();
        try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, conn.getSchema(), QuerySQL.catalogName(tableName))) {
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME"));
            }
        }
        if (columns.isEmpty()) {
            throw new DataAccessException("Table " + tableName + " has no primary key");
        }
        return columns;
    }

    private static Criteria byPrimaryKey(Row row, List<String> primaryKey) {
        Criteria criteria = null;
        for (String column : primaryKey) {
            Criteria equal = new Criteria(new Column(row.getTableName(), column), row.getValues().get(column), 0);
            criteria = criteria == null ? equal : criteria.and(equal);
        }
        return criteria;
    }
}
