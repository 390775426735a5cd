/*
 * Reads the live database's table layout into TableDefinition objects stored in the caller's map,
 * and fills two static DBAnalyzerUtil maps along the way. getTablesDetailsFromDB first puts one
 * empty definition per wanted base table into the map; each later read step runs one catalog query
 * for the current schema and looks every row's table up in that map, skipping rows whose table is
 * absent, so the tables step must come first. Key, foreign key and index rows are grouped by
 * carrying the current definition from row to row, which depends on each query's ORDER BY keeping
 * the rows of one constraint or index together and in column order.
 */
package jdbc.dbanalyze;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the live database's table layout (DB) for the analyzer.
 * Tables, columns and keys come from INFORMATION_SCHEMA, which PostgreSQL and SQL Server both
 * have; indexes, and SQL Server's foreign key column pairs, come from each database's own
 * catalog. Names are kept as the catalog has them (lower case for unquoted identifiers on
 * PostgreSQL); the map is keyed without regard to case.
 */
public class DatabaseReader {

    /**
     * Only base tables are listed, so views in the schema never get a definition.
     */
    private static final String TABLES_SQL = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_TYPE = 'BASE TABLE'";

    /**
     * Ordering by ORDINAL_POSITION adds the columns to each definition in their declared order.
     * CHARACTER_MAXIMUM_LENGTH is null for types without a character length.
     */
    private static final String COLUMNS_SQL = "SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, IS_NULLABLE"
            + " FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME, ORDINAL_POSITION";

    /**
     * Joining on schema, constraint name and table ties each key column to its own constraint, and
     * the ORDER BY keeps all columns of one constraint adjacent and in key order, which readKeys
     * needs to group them.
     */
    private static final String KEYS_SQL = "SELECT tc.TABLE_NAME, tc.CONSTRAINT_NAME, tc.CONSTRAINT_TYPE, kcu.COLUMN_NAME"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE kcu"
            + " ON kcu.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND kcu.CONSTRAINT_NAME = tc.CONSTRAINT_NAME AND kcu.TABLE_NAME = tc.TABLE_NAME"
            + " WHERE tc.TABLE_SCHEMA = ? AND tc.CONSTRAINT_TYPE IN ('PRIMARY KEY', 'UNIQUE')"
            + " ORDER BY tc.TABLE_NAME, tc.CONSTRAINT_NAME, kcu.ORDINAL_POSITION";

    /**
     * PostgreSQL pairs each foreign key column with the referenced one by POSITION_IN_UNIQUE_CONSTRAINT.
     */
    private static final String PG_FOREIGN_KEYS_SQL = "SELECT fk.TABLE_NAME, fk.CONSTRAINT_NAME, fk.COLUMN_NAME, pk.TABLE_NAME AS REF_TABLE,"
            + " pk.COLUMN_NAME AS REF_COLUMN, rc.DELETE_RULE"
            + " FROM INFORMATION_SCHEMA.REFERENTIAL_CONSTRAINTS rc"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE fk ON fk.CONSTRAINT_SCHEMA = rc.CONSTRAINT_SCHEMA AND fk.CONSTRAINT_NAME = rc.CONSTRAINT_NAME"
            + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE pk ON pk.CONSTRAINT_SCHEMA = rc.UNIQUE_CONSTRAINT_SCHEMA"
            + " AND pk.CONSTRAINT_NAME = rc.UNIQUE_CONSTRAINT_NAME AND pk.ORDINAL_POSITION = fk.POSITION_IN_UNIQUE_CONSTRAINT"
            + " WHERE rc.CONSTRAINT_SCHEMA = ? ORDER BY fk.TABLE_NAME, fk.CONSTRAINT_NAME, fk.ORDINAL_POSITION";

    /**
     * SQL Server's KEY_COLUMN_USAGE lacks POSITION_IN_UNIQUE_CONSTRAINT, so its own catalog pairs
     * the columns; the delete rule comes as NO_ACTION, CASCADE, SET_NULL or SET_DEFAULT.
     */
    private static final String MSSQL_FOREIGN_KEYS_SQL = "SELECT OBJECT_NAME(fk.parent_object_id), fk.name, pc.name, OBJECT_NAME(fk.referenced_object_id),"
            + " rc.name, fk.delete_referential_action_desc"
            + " FROM sys.foreign_keys fk JOIN sys.foreign_key_columns fkc ON fkc.constraint_object_id = fk.object_id"
            + " JOIN sys.columns pc ON pc.object_id = fkc.parent_object_id AND pc.column_id = fkc.parent_column_id"
            + " JOIN sys.columns rc ON rc.object_id = fkc.referenced_object_id AND rc.column_id = fkc.referenced_column_id"
            + " WHERE SCHEMA_NAME(fk.schema_id) = ? ORDER BY OBJECT_NAME(fk.parent_object_id), fk.name, fkc.constraint_column_id";

    /**
     * One row per check constraint of the schema; readCheckConstraints searches each CHECK_CLAUSE
     * for a length limit.
     */
    private static final String CHECKS_SQL = "SELECT tc.TABLE_NAME, cc.CONSTRAINT_NAME, cc.CHECK_CLAUSE"
            + " FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS tc JOIN INFORMATION_SCHEMA.CHECK_CONSTRAINTS cc"
            + " ON cc.CONSTRAINT_SCHEMA = tc.CONSTRAINT_SCHEMA AND cc.CONSTRAINT_NAME = tc.CONSTRAINT_NAME"
            + " WHERE tc.TABLE_SCHEMA = ? AND tc.CONSTRAINT_TYPE = 'CHECK'";

    /**
     * The indexes that back no primary key or unique constraint, one row per column in key order.
     */
    private static final String PG_INDEXES_SQL = "SELECT i.tablename, i.indexname, a.attname"
            + " FROM pg_indexes i JOIN pg_namespace n ON n.nspname = i.schemaname"
            + " JOIN pg_class c ON c.relname = i.indexname AND c.relnamespace = n.oid"
            + " JOIN pg_index x ON x.indexrelid = c.oid"
            + " JOIN pg_attribute a ON a.attrelid = x.indrelid AND a.attnum = ANY(x.indkey)"
            + " WHERE i.schemaname = ? AND NOT EXISTS (SELECT 1 FROM pg_constraint k WHERE k.conindid = x.indexrelid AND k.contype IN ('p', 'u'))"
            + " ORDER BY i.tablename, i.indexname, array_position(x.indkey::int2[], a.attnum)";

    /**
     * type > 0 drops heaps, which have no index columns. Indexes backing a primary key or unique
     * constraint are left out because readKeys already covers them, and included columns are left
     * out because they are not part of the index key.
     */
    private static final String MSSQL_INDEXES_SQL = "SELECT t.name, i.name, c.name"
            + " FROM sys.indexes i JOIN sys.tables t ON t.object_id = i.object_id"
            + " JOIN sys.index_columns ic ON ic.object_id = i.object_id AND ic.index_id = i.index_id"
            + " JOIN sys.columns c ON c.object_id = ic.object_id AND c.column_id = ic.column_id"
            + " WHERE SCHEMA_NAME(t.schema_id) = ? AND i.type > 0 AND i.is_primary_key = 0 AND i.is_unique_constraint = 0"
            + " AND ic.is_included_column = 0 ORDER BY t.name, i.name, ic.key_ordinal";

    /**
     * A length check as PostgreSQL shows it, e.g. ((length((name)::text) <= 100)): column, limit.
     */
    private static final Pattern LENGTH_CHECK = Pattern.compile("length\\(\\(*\"?(\\w+)\"?\\)*(?:::text)?\\)\\s*<=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    /**
     * Used for every query and never closed here; the caller owns it.
     */
    private Connection connection = null;
    /**
     * Chooses the PostgreSQL or the SQL Server dialect for the schema lookup, the type mapping,
     * the foreign keys and the indexes.
     */
    private boolean isPostgresDB = false;
    /**
     * Filled in place and also returned. Every read step finds tables only through this map, so a
     * table missing from it is skipped everywhere.
     */
    private Map<String, TableDefinition> tableDefinitionFromDB = null;
    private Logger logger = Logger.getLogger("DBAnalyzer");

    /**
     * The map passed in is modified rather than copied, so the caller sees the definitions added
     * to it.
     */
    public DatabaseReader(Connection connection, boolean isPostgresDB, Map<String, TableDefinition> tableDefinitionFromDB) {
        this.connection = connection;
        this.isPostgresDB = isPostgresDB;
        this.tableDefinitionFromDB = tableDefinitionFromDB;
    }

    /**
     * Puts into the map given to the constructor (keyed without regard to case) a definition of
     * each DD table the database holds, and returns that map. Also fills
     * DBAnalyzerUtil.checkConstraintMap and DBAnalyzerUtil.textDataTypeColumn for those tables.
     */
    public Map<String, TableDefinition> getTablesDetailsFromDB(Set<String> ddTableNames) throws Exception {
        // A case-insensitive set lets a DD name such as "Orders" match the lower-case "orders"
        // that PostgreSQL reports for unquoted names.
        Set<String> wanted = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        wanted.addAll(ddTableNames);
        // Both static maps are emptied on every call, so after a call they describe only this
        // database read.
        DBAnalyzerUtil.checkConstraintMap.clear();
        DBAnalyzerUtil.textDataTypeColumn.clear();
        // The schema of the current session, which each catalog query takes as its single
        // parameter.
        String schema = getSchema();
        logger.log(Level.INFO, "DatabaseReader :: reading schema [{0}] for {1} DD tables", new Object[]{schema, wanted.size()});

        for (List<String> row : query(TABLES_SQL, schema, 1)) {
            // Only DD tables get a definition; every other table's rows are dropped in the later
            // steps because the map lookup returns null.
            if (wanted.contains(row.get(0))) {
                tableDefinitionFromDB.put(row.get(0), new TableDefinition(row.get(0)));
            }
        }
        // The read steps run after the tables loop because each one only fills definitions that
        // already exist.
        readColumns(schema);
        readKeys(schema);
        readForeignKeys(schema);
        readCheckConstraints(schema);
        readIndexes(schema);
        logger.log(Level.INFO, "DatabaseReader :: {0} tables read from the database", tableDefinitionFromDB.size());
        return tableDefinitionFromDB;
    }

    /**
     * Reads only the first row. PostgreSQL's current_schema() and SQL Server's SCHEMA_NAME() both
     * return the session's default schema.
     */
    private String getSchema() throws Exception {
        try (PreparedStatement stmt = connection.prepareStatement(isPostgresDB ? "SELECT current_schema()" : "SELECT SCHEMA_NAME()");
                ResultSet rs = stmt.executeQuery()) {
            rs.next();
            return rs.getString(1);
        }
    }

    private void readColumns(String schema) throws Exception {
        try (PreparedStatement stmt = connection.prepareStatement(COLUMNS_SQL)) {
            stmt.setString(1, schema);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    TableDefinition td = tableDefinitionFromDB.get(rs.getString(1));
                    if (td == null) {
                        continue;
                    }
                    String columnName = rs.getString(2);
                    // Lower-cased so the switch in getDDDataType matches whatever case the catalog
                    // uses.
                    String dbType = rs.getString(3).toLowerCase();
                    // getInt returns 0 for SQL NULL, so wasNull is what separates a missing length
                    // from a real one. A missing length becomes -1, the value the DD uses for an
                    // unbounded CHAR.
                    int length = rs.getInt(4);
                    if (rs.wasNull()) {
                        length = -1;
                    }
                    ColumnDefinition column = new ColumnDefinition();
                    column.setColumnName(columnName);
                    column.setDataType(getDDDataType(dbType));
                    // IS_NULLABLE holds YES or NO.
                    column.setNullable("YES".equalsIgnoreCase(rs.getString(5)));
                    // Only character columns get a maximum length and can be recorded as text
                    // columns; the reported length of any other type is ignored.
                    if ("CHAR".equals(column.getDataType()) || "NCHAR".equals(column.getDataType())) {
                        // text and ntext are forced to -1 whatever length the catalog reports for
                        // them, so they count as unbounded.
                        if (dbType.equals("text") || dbType.equals("ntext")) {
                            length = -1;
                        }
                        column.setMaxLength(length);
                        // Unbounded columns go under a lower-case table name and a lower-case
                        // column name. Example: a PostgreSQL text column Note in table Orders has
                        // a null length, becomes -1 and is recorded as "orders" -> ["note"].
                        if (length == -1) {
                            String table = td.getTableName().toLowerCase();
                            if (DBAnalyzerUtil.textDataTypeColumn.get(table) == null) {
                                DBAnalyzerUtil.textDataTypeColumn.put(table, new ArrayList<String>());
                            }
                            DBAnalyzerUtil.textDataTypeColumn.get(table).add(columnName.toLowerCase());
                        }
                    }
                    td.addColumnDefinition(column);
                }
            }
        }
    }

    /**
     * The DD type name of a database column type.
     */
    private String getDDDataType(String dbType) {
        // Expects the lower-cased type from readColumns. PostgreSQL examples: "timestamp without
        // time zone" maps to TIMESTAMP, "smallint" to TINYINT, and "bigint" falls through to the
        // default as BIGINT.
        if (isPostgresDB) {
            switch (dbType) {
                case "character varying":
                case "character":
                case "text":
                    return "CHAR";
                case "smallint":
                    return "TINYINT";
                case "double precision":
                    return "DOUBLE";
                case "real":
                    return "FLOAT";
                case "numeric":
                    return "DECIMAL";
                case "bytea":
                    return "SCHAR";
                default:
                    return dbType.startsWith("timestamp") ? "TIMESTAMP" : dbType.toUpperCase();
            }
        }
        // SQL Server examples: "float" maps to DOUBLE, "real" to FLOAT, "datetime2" to DATETIME,
        // and "bigint" goes through the default as BIGINT.
        switch (dbType) {
            case "varchar":
            case "char":
            case "text":
                return "CHAR";
            case "nvarchar":
            case "nchar":
            case "ntext":
                return "NCHAR";
            case "int":
                return "INTEGER";
            case "bit":
                return "BOOLEAN";
            case "float":
                return "DOUBLE";
            case "real":
                return "FLOAT";
            case "numeric":
                return "DECIMAL";
            case "datetime":
            case "datetime2":
                return "DATETIME";
            case "varbinary":
            case "binary":
            case "image":
                return "SCHAR";
            default:
                return dbType.toUpperCase();
        }
    }

    /**
     * td, constraintName, pk and uk hold the constraint being built across rows. Example: the rows
     * (Orders, Orders_PK, PRIMARY KEY, ID), (Orders, Orders_UK0, UNIQUE, A) and (Orders,
     * Orders_UK0, UNIQUE, B) give a primary key on ID and one unique key on A and B.
     */
    private void readKeys(String schema) throws Exception {
        TableDefinition td = null;
        String constraintName = null;
        PrimaryKeyDefinition pk = null;
        UniqueKeyDefinition uk = null;
        for (List<String> row : query(KEYS_SQL, schema, 4)) {
            TableDefinition rowTD = tableDefinitionFromDB.get(row.get(0));
            if (rowTD == null) {
                continue;
            }
            // A new constraint starts whenever the table or the constraint name changes. On the
            // first row td is null, so that row always starts one. Comparing by reference works
            // because every lookup for a table returns the same map value.
            if (rowTD != td || !row.get(1).equals(constraintName)) {
                td = rowTD;
                constraintName = row.get(1);
                pk = null;
                uk = null;
                if ("PRIMARY KEY".equals(row.get(2))) {
                    pk = new PrimaryKeyDefinition();
                    pk.setName(constraintName);
                    td.setPrimaryKey(pk);
                } else {
                    uk = new UniqueKeyDefinition();
                    uk.setName(constraintName);
                    td.addUniqueKey(uk);
                }
            }
            // After the branch above exactly one of pk and uk is set, so each column goes to the
            // constraint its row belongs to.
            if (pk != null) {
                pk.addColumnName(row.get(3));
            } else {
                uk.addColumn(row.get(3));
            }
        }
    }

    /**
     * The delete rule becomes hyphenated text (ON-DELETE-CASCADE, ON-DELETE-SET-NULL, ...), or
     * null for NO ACTION, as a DD foreign key without constraints has.
     */
    private void readForeignKeys(String schema) throws Exception {
        TableDefinition td = null;
        ForeignKeyDefinition fk = null;
        // The six columns are the table, constraint, local column, referenced table, referenced
        // column and delete rule, in that order for both dialects.
        for (List<String> row : query(isPostgresDB ? PG_FOREIGN_KEYS_SQL : MSSQL_FOREIGN_KEYS_SQL, schema, 6)) {
            TableDefinition rowTD = tableDefinitionFromDB.get(row.get(0));
            if (rowTD == null) {
                continue;
            }
            // The test is short-circuited: on the first row td is null, so fk.getName() is never
            // called while fk is still null.
            if (rowTD != td || !row.get(1).equals(fk.getName())) {
                td = rowTD;
                fk = new ForeignKeyDefinition();
                fk.setName(row.get(1));
                fk.setMasterTableName(row.get(3));
                // Example: SQL Server's SET_NULL becomes "SET NULL" and then ON-DELETE-SET-NULL,
                // and PostgreSQL's CASCADE becomes ON-DELETE-CASCADE. NO_ACTION and NO ACTION both
                // become "NO ACTION" and leave the constraints unset.
                String deleteRule = row.get(5).toUpperCase().replace('_', ' ');
                if (!"NO ACTION".equals(deleteRule)) {
                    fk.setConstraints("ON-DELETE-" + deleteRule.replace(' ', '-'));
                }
                td.addForeignKey(fk);
            }
            // Each row adds one local column paired with the referenced column at the same key
            // position.
            fk.addColumnPair(row.get(2), row.get(4));
        }
    }

    /**
     * Records each length check, CHECK(length(col::text)<=n), under lower-case table and column.
     */
    private void readCheckConstraints(String schema) throws Exception {
        for (List<String> row : query(CHECKS_SQL, schema, 3)) {
            TableDefinition td = tableDefinitionFromDB.get(row.get(0));
            // Rows without a clause are skipped so the matcher is never given null.
            if (td == null || row.get(2) == null) {
                continue;
            }
            // find() rather than matches() lets the length test sit anywhere inside the clause.
            // Example: ((length((name)::text) <= 100)) gives column "name", which is stored with
            // the constraint's name as its value; the limit of 100 is not stored.
            Matcher matcher = LENGTH_CHECK.matcher(row.get(2));
            if (matcher.find()) {
                String table = td.getTableName().toLowerCase();
                if (DBAnalyzerUtil.checkConstraintMap.get(table) == null) {
                    DBAnalyzerUtil.checkConstraintMap.put(table, new Properties());
                }
                // A second length check on the same column replaces the first, because setProperty
                // keeps only one value per key.
                DBAnalyzerUtil.checkConstraintMap.get(table).setProperty(matcher.group(1).toLowerCase(), row.get(1));
            }
        }
    }

    /**
     * Each row adds one column to the current index. A new index starts when the table or index
     * name changes, and the same short-circuit as in readForeignKeys keeps index.getName() from
     * running while index is still null.
     */
    private void readIndexes(String schema) throws Exception {
        TableDefinition td = null;
        IndexDefinition index = null;
        for (List<String> row : query(isPostgresDB ? PG_INDEXES_SQL : MSSQL_INDEXES_SQL, schema, 3)) {
            TableDefinition rowTD = tableDefinitionFromDB.get(row.get(0));
            if (rowTD == null) {
                continue;
            }
            if (rowTD != td || !row.get(1).equals(index.getName())) {
                td = rowTD;
                index = new IndexDefinition();
                index.setName(row.get(1));
                td.addIndex(index);
            }
            index.addColumn(row.get(2));
        }
    }

    /**
     * Runs a query that takes the schema as its one parameter; each row holds the first
     * columnCount columns as strings.
     */
    private List<List<String>> query(String sql, String schema, int columnCount) throws Exception {
        // Every value is read with getString, so numbers come back as text and SQL NULL stays
        // null. Only the first columnCount columns are read.
        List<List<String>> rows = new ArrayList<List<String>>();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            stmt.setString(1, schema);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    List<String> row = new ArrayList<String>();
                    for (int i = 1; i <= columnCount; i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }
}
