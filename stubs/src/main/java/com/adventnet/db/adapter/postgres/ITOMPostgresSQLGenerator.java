/*
 * Stand-in for the persistence framework's PostgreSQL SQL generator (the framework cannot be had).
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.QuerySQL;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ITOMPostgresSQLGenerator {

    public ITOMPostgresSQLGenerator() {
    }

    /**
     * The PostgreSQL DDL of the query's alterations. The table's alterations go into one ALTER TABLE;
     * an index is created or dropped by its own statement, and statements are joined with "; ".
     * A modified key or index is dropped and made again (a primary key with the TD's foreign keys
     * that refer to it); a modified column gets the new type and
     * nullability; added columns that go into a unique key get that key after them.
     */
    public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException {
        if (!(query instanceof AlterTableQueryImpl)) {
            throw new QueryConstructionException("Unknown AlterTableQuery " + query);
        }
        AlterTableQueryImpl atq = (AlterTableQueryImpl) query;
        String table = quote(atq.getTableName());
        List<String> actions = new ArrayList<String>();
        List<String> statements = new ArrayList<String>();
        List<String> before = new ArrayList<String>();
        // unique key name -> the added columns that go into it, in the order they were added
        Map<String, List<String>> addedUniqueKeys = new LinkedHashMap<String, List<String>>();
        for (AlterTableQueryImpl.Operation operation : atq.getOperations()) {
            Object definition = operation.getDefinition();
            String name = operation.getName();
            int type = operation.getType();
            boolean removal = type == AlterTableQueryImpl.REMOVE_FOREIGN_KEY || type == AlterTableQueryImpl.REMOVE_UNIQUE_KEY
                    || type == AlterTableQueryImpl.DROP_INDEX;
            if (removal ? name == null : definition == null) {
                throw new QueryConstructionException("Nothing given for " + operation + " on table " + atq.getTableName());
            }
            switch (type) {
                case AlterTableQueryImpl.ADD_COLUMN:
                    ColumnDefinition added = (ColumnDefinition) definition;
                    actions.add("ADD COLUMN " + quote(added.getColumnName()) + " " + getDBDataType(added)
                            + (added.getDefaultValue() == null ? "" : " DEFAULT '" + added.getDefaultValue().replace("'", "''") + "'")
                            + (added.isNullable() ? "" : " NOT NULL"));
                    if (name != null) {
                        addedUniqueKeys.computeIfAbsent(name, k -> new ArrayList<String>()).add(added.getColumnName());
                    }
                    break;
                case AlterTableQueryImpl.MODIFY_COLUMN:
                    ColumnDefinition modified = (ColumnDefinition) definition;
                    String column = quote(modified.getColumnName());
                    actions.add("ALTER COLUMN " + column + " TYPE " + getDBDataType(modified));
                    actions.add("ALTER COLUMN " + column + (modified.isNullable() ? " DROP" : " SET") + " NOT NULL");
                    break;
                case AlterTableQueryImpl.ADD_PRIMARY_KEY:
                    PrimaryKeyDefinition pk = (PrimaryKeyDefinition) definition;
                    actions.add(addConstraint(pk.getName(), "PRIMARY KEY", pk.getColumnList()));
                    break;
                case AlterTableQueryImpl.MODIFY_PRIMARY_KEY:
                    PrimaryKeyDefinition newPk = (PrimaryKeyDefinition) definition;
                    if (name == null) {
                        throw new QueryConstructionException("The primary key to replace has no name: " + operation);
                    }
                    actions.add("DROP CONSTRAINT " + quote(name));
                    actions.add(addConstraint(newPk.getName(), "PRIMARY KEY", newPk.getColumnList()));
                    // the TD's foreign keys that refer to the table depend on the key: dropped before it, added again after
                    List<ForeignKeyDefinition> referring = MetaDataUtil.getReferringForeignKeyDefinitions(atq.getTableName());
                    for (ForeignKeyDefinition fk : referring == null ? new ArrayList<ForeignKeyDefinition>() : referring) {
                        before.add("ALTER TABLE " + quote(fk.getSlaveTableName()) + " DROP CONSTRAINT IF EXISTS " + quote(fk.getName()));
                        statements.add("ALTER TABLE " + quote(fk.getSlaveTableName()) + " " + addForeignKey(fk));
                    }
                    break;
                case AlterTableQueryImpl.MODIFY_FOREIGN_KEY:
                    actions.add("DROP CONSTRAINT " + quote(((ForeignKeyDefinition) definition).getName()));
                    // fall through: the key is added again
                case AlterTableQueryImpl.ADD_FOREIGN_KEY:
                    actions.add(addForeignKey((ForeignKeyDefinition) definition));
                    break;
                case AlterTableQueryImpl.MODIFY_UNIQUE_KEY:
                    actions.add("DROP CONSTRAINT " + quote(((UniqueKeyDefinition) definition).getName()));
                    // fall through: the key is added again
                case AlterTableQueryImpl.ADD_UNIQUE_KEY:
                    UniqueKeyDefinition uk = (UniqueKeyDefinition) definition;
                    actions.add(addConstraint(uk.getName(), "UNIQUE", uk.getColumns()));
                    break;
                case AlterTableQueryImpl.REMOVE_FOREIGN_KEY:
                case AlterTableQueryImpl.REMOVE_UNIQUE_KEY:
                    actions.add("DROP CONSTRAINT " + quote(name));
                    break;
                case AlterTableQueryImpl.MODIFY_INDEX:
                    statements.add("DROP INDEX " + quote(((IndexDefinition) definition).getName()));
                    // fall through: the index is created again
                case AlterTableQueryImpl.ADD_INDEX:
                    IndexDefinition index = (IndexDefinition) definition;
                    statements.add(createIndex(atq.getTableName(), index));
                    break;
                case AlterTableQueryImpl.DROP_INDEX:
                    statements.add("DROP INDEX " + quote(name));
                    break;
                default:
                    throw new QueryConstructionException("Cannot build SQL for " + operation);
            }
        }
        for (Map.Entry<String, List<String>> entry : addedUniqueKeys.entrySet()) {
            actions.add(addConstraint(entry.getKey(), "UNIQUE", entry.getValue()));
        }
        if (!actions.isEmpty()) {
            statements.add(0, "ALTER TABLE " + table + " " + String.join(", ", actions));
        }
        statements.addAll(0, before);
        if (statements.isEmpty()) {
            throw new QueryConstructionException("No alteration given for table " + atq.getTableName());
        }
        return String.join("; ", statements);
    }

    private static String addConstraint(String name, String kind, List<String> columns) throws QueryConstructionException {
        if (name == null || columns == null || columns.isEmpty()) {
            throw new QueryConstructionException(kind + " " + name + " needs a name and columns: " + columns);
        }
        return "ADD " + constraint(name, kind, columns);
    }

    private static String constraint(String name, String kind, List<String> columns) {
        return "CONSTRAINT " + quote(name) + " " + kind + " (" + quoteAll(columns) + ")";
    }

    private static String addForeignKey(ForeignKeyDefinition fk) throws QueryConstructionException {
        return addConstraint(fk.getName(), "FOREIGN KEY", fk.getFkColumns()) + references(fk);
    }

    private static String createIndex(String tableName, IndexDefinition index) {
        return "CREATE INDEX " + quote(index.getName()) + " ON " + quote(tableName) + " (" + quoteAll(index.getColumns()) + ")";
    }

    /** What follows a foreign key's columns: its REFERENCES clause and its ON-DELETE rule. */
    private static String references(ForeignKeyDefinition fk) {
        return " REFERENCES " + quote(fk.getMasterTableName()) + " (" + quoteAll(fk.getFkRefColumns()) + ")"
                + (fk.getConstraintsAsString() == null ? "" : " " + fk.getConstraintsAsString().replace("-", " "));
    }

    /** Identifiers go unquoted, so PostgreSQL lower-cases them, except the reserved words USER, ORDER and GROUP. */
    private static String quote(String identifier) {
        return QuerySQL.ident(identifier);
    }

    private static String quoteAll(List<String> identifiers) {
        List<String> quoted = new ArrayList<String>();
        for (String identifier : identifiers) {
            quoted.add(quote(identifier));
        }
        return String.join(", ", quoted);
    }

    /**
     * The PostgreSQL column type of a DD column: CHAR and NCHAR become VARCHAR(n), or TEXT when
     * unbounded; TINYINT becomes SMALLINT, DOUBLE DOUBLE PRECISION, FLOAT REAL, DECIMAL NUMERIC,
     * DATETIME TIMESTAMP, and the binary types BYTEA. Other types keep their name.
     */
    public String getDBDataType(ColumnDefinition column) {
        String type = column.getDataType().toUpperCase();
        switch (type) {
            case "CHAR":
            case "NCHAR":
                return column.getMaxLength() < 0 ? "TEXT" : "VARCHAR(" + column.getMaxLength() + ")";
            case "TINYINT":
            case "SMALLINT":
                return "SMALLINT";
            case "DOUBLE":
                return "DOUBLE PRECISION";
            case "FLOAT":
            case "REAL":
                return "REAL";
            case "DECIMAL":
                return "NUMERIC";
            case "DATETIME":
            case "TIMESTAMP":
                return "TIMESTAMP";
            case "BLOB":
            case "SBLOB":
            case "SCHAR":
            case "BYTEA":
                return "BYTEA";
            default:
                return type;
        }
    }

    /**
     * The named length check of a text column, to follow "ALTER TABLE t ADD ":
     * CONSTRAINT t_col_check CHECK(length(col::text)<=n).
     */
    public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName, int maxLength) {
        return "CONSTRAINT " + (tableName + "_" + columnName + "_check").toLowerCase() + " CHECK(length(" + columnName.toLowerCase() + "::text)<=" + maxLength + ")";
    }

    /**
     * The CREATE TABLE statement of a definition: its columns (GENERATED BY DEFAULT AS IDENTITY
     * for a generated one, else its default), primary key, unique keys and foreign keys, with the
     * definition's names; then a CREATE INDEX statement for each of its indexes, after a ";".
     */
    public String getSQLForCreateTable(TableDefinition td) {
        List<String> parts = new ArrayList<String>();
        for (ColumnDefinition column : td.getColumnList()) {
            StringBuilder part = new StringBuilder(quote(column.getColumnName())).append(' ').append(getDBDataType(column));
            if (column.isGenerated()) {
                part.append(" GENERATED BY DEFAULT AS IDENTITY");
            } else if (column.getDefaultValue() != null) {
                part.append(" DEFAULT '").append(column.getDefaultValue().replace("'", "''")).append('\'');
            }
            if (!column.isNullable()) {
                part.append(" NOT NULL");
            }
            parts.add(part.toString());
        }
        if (td.getPrimaryKey() != null) {
            parts.add(constraint(td.getPrimaryKey().getName(), "PRIMARY KEY", td.getPrimaryKey().getColumnList()));
        }
        if (td.getUniqueKeys() != null) {
            for (UniqueKeyDefinition uk : td.getUniqueKeys()) {
                parts.add(constraint(uk.getName(), "UNIQUE", uk.getColumns()));
            }
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            parts.add(constraint(fk.getName(), "FOREIGN KEY", fk.getFkColumns()) + references(fk));
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(quote(td.getTableName())).append(" (").append(String.join(", ", parts)).append(')');
        if (td.getIndexes() != null) {
            for (IndexDefinition index : td.getIndexes()) {
                sql.append("; ").append(createIndex(td.getTableName(), index));
            }
        }
        return sql.toString();
    }
}
