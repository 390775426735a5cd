/*
 * Stand-in for the persistence framework's metadata registry, the TD (the framework cannot be had).
 * The TD is held in memory and loaded from the meta tables of conf/meta-dd.xml at every start
 * (DBHealthPreCheck.startDB). addTableDefinition and removeTableDefinition change the memory
 * only: their callers write the meta-table rows themselves.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class MetaDataUtil {

    /** The TD: lower-cased table name to definition, in TABLE_ORDER. */
    private static final Map<String, TableDefinition> TABLES = new LinkedHashMap<String, TableDefinition>();

    private MetaDataUtil() {
    }

    /** The folders under &lt;rootDir&gt;conf/ that hold a data-dictionary.xml or dd-files.xml. */
    public static Set<String> getAllModuleNames() throws Exception {
        Set<String> modules = new TreeSet<String>();
        File[] folders = new File(PureUtils.rootDir + "conf").listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                if (new File(folder, "data-dictionary.xml").exists() || new File(folder, "dd-files.xml").exists()) {
                    modules.add(folder.getName());
                }
            }
        }
        return modules;
    }

    /** The TD's definitions, in a fresh list. */
    public static synchronized List<TableDefinition> getTableDefinitions() throws Exception {
        return new ArrayList<TableDefinition>(TABLES.values());
    }

    /** The TD's definition of the table, the name in any case; null when the TD has none. */
    public static synchronized TableDefinition getTableDefinitionByName(String tableName) {
        return TABLES.get(tableName.toLowerCase());
    }

    /** Puts a copy of the definition, under the module, into the TD (in memory only). */
    public static synchronized void addTableDefinition(String moduleName, TableDefinition tableDefinition) throws Exception {
        TableDefinition copy = (TableDefinition) tableDefinition.clone();
        copy.setModuleName(moduleName);
        TABLES.put(copy.getTableName().toLowerCase(), copy);
    }

    /** Takes the table out of the TD (in memory only). */
    public static synchronized void removeTableDefinition(String tableName) throws Exception {
        TABLES.remove(tableName.toLowerCase());
    }

    /** The foreign keys of other tables that refer to the table; null when there are none. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) {
        List<ForeignKeyDefinition> referring = new ArrayList<ForeignKeyDefinition>();
        for (TableDefinition td : TABLES.values()) {
            if (td.getTableName().equalsIgnoreCase(tableName)) {
                continue;
            }
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                if (fk.getMasterTableName().equalsIgnoreCase(tableName)) {
                    referring.add(fk);
                }
            }
        }
        return referring.isEmpty() ? null : referring;
    }

    /** The foreign keys of other tables that refer to the table's column; never null. */
    public static synchronized List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) throws Exception {
        List<ForeignKeyDefinition> referring = new ArrayList<ForeignKeyDefinition>();
        List<ForeignKeyDefinition> all = getReferringForeignKeyDefinitions(tableName);
        if (all != null) {
            for (ForeignKeyDefinition fk : all) {
                for (String refColumn : fk.getFkRefColumns()) {
                    if (refColumn.equalsIgnoreCase(columnName)) {
                        referring.add(fk);
                        break;
                    }
                }
            }
        }
        return referring;
    }

    /** Forgets the TD (persistence stop). */
    public static synchronized void clear() {
        TABLES.clear();
    }

    /**
     * Replaces the TD with the one the meta tables hold: TableDetails in TABLE_ORDER, columns in
     * COLUMN_ID order, keys in CONSTRAINT_ID order, key columns in COLUMN_POSITION order
     * (unique-key columns, which have no position, in COLUMN_ID order).
     */
    public static synchronized void loadTableDefinitions(Connection connection) throws SQLException {
        Map<Long, TableDefinition> byId = new LinkedHashMap<Long, TableDefinition>();
        Map<Long, Object> constraints = new HashMap<Long, Object>();
        try (Statement stmt = connection.createStatement()) {
            try (ResultSet rs = stmt.executeQuery("SELECT TABLE_ID, TABLE_NAME, MODULE_NAME FROM TableDetails ORDER BY TABLE_ORDER, TABLE_ID")) {
                while (rs.next()) {
                    TableDefinition td = new TableDefinition(rs.getString(2));
                    td.setTableID(rs.getLong(1));
                    td.setModuleName(rs.getString(3));
                    byId.put(td.getTableID(), td);
                }
            }
            try (ResultSet rs = stmt.executeQuery("SELECT TABLE_ID, COLUMN_NAME, DATA_TYPE, MAX_SIZE, NULLABLE, IS_UNIQUE, DEFAULT_VALUE FROM ColumnDetails ORDER BY COLUMN_ID")) {
                while (rs.next()) {
                    ColumnDefinition column = new ColumnDefinition();
                    column.setColumnName(rs.getString(2));
                    column.setDataType(rs.getString(3));
                    column.setMaxLength(rs.getInt(4));
                    column.setNullable(rs.getBoolean(5));
                    column.setUnique(rs.getBoolean(6));
                    column.setDefaultValue(rs.getString(7));
                    byId.get(rs.getLong(1)).addColumnDefinition(column);
                }
            }
            try (ResultSet rs = stmt.executeQuery("SELECT CONSTRAINT_ID, TABLE_ID, CONSTRAINT_NAME, CONSTRAINT_TYPE, REFERENCE_TABLE, FK_CONSTRAINTS FROM ConstraintDefinition ORDER BY CONSTRAINT_ID")) {
                while (rs.next()) {
                    TableDefinition td = byId.get(rs.getLong(2));
                    String name = rs.getString(3);
                    Object constraint;
                    switch (rs.getString(4)) {
                        case "PK":
                            PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                            pk.setName(name);
                            td.setPrimaryKey(pk);
                            constraint = pk;
                            break;
                        case "FK":
                            ForeignKeyDefinition fk = new ForeignKeyDefinition();
                            fk.setName(name);
                            fk.setMasterTableName(rs.getString(5));
                            fk.setConstraints(rs.getString(6));
                            td.addForeignKey(fk);
                            constraint = fk;
                            break;
                        case "UK":
                            UniqueKeyDefinition uk = new UniqueKeyDefinition();
                            uk.setName(name);
                            td.addUniqueKey(uk);
                            constraint = uk;
                            break;
                        default:
                            IndexDefinition index = new IndexDefinition();
                            index.setName(name);
                            td.addIndex(index);
                            constraint = index;
                            break;
                    }
                    constraints.put(rs.getLong(1), constraint);
                }
            }
            try (ResultSet rs = stmt.executeQuery("SELECT k.CONSTRAINT_ID, c.COLUMN_NAME, k.REFERENCE_COLUMN FROM ConstraintColumnDefinition k"
                    + " JOIN ColumnDetails c ON c.COLUMN_ID = k.COLUMN_ID ORDER BY k.CONSTRAINT_ID, k.COLUMN_POSITION")) {
                while (rs.next()) {
                    Object constraint = constraints.get(rs.getLong(1));
                    if (constraint instanceof PrimaryKeyDefinition) {
                        ((PrimaryKeyDefinition) constraint).addColumnName(rs.getString(2));
                    } else if (constraint instanceof ForeignKeyDefinition) {
                        ((ForeignKeyDefinition) constraint).addColumnPair(rs.getString(2), rs.getString(3));
                    } else if (constraint instanceof IndexDefinition) {
                        ((IndexDefinition) constraint).addColumn(rs.getString(2));
                    }
                }
            }
            try (ResultSet rs = stmt.executeQuery("SELECT u.UNIQUE_CONS_ID, c.COLUMN_NAME FROM UniqueKeyDefinition u"
                    + " JOIN ColumnDetails c ON c.COLUMN_ID = u.COLUMN_ID ORDER BY u.UNIQUE_CONS_ID, u.COLUMN_ID")) {
                while (rs.next()) {
                    Object constraint = constraints.get(rs.getLong(1));
                    if (constraint instanceof UniqueKeyDefinition) {
                        ((UniqueKeyDefinition) constraint).addColumn(rs.getString(2));
                    }
                }
            }
        }
        TABLES.clear();
        for (TableDefinition td : byId.values()) {
            TABLES.put(td.getTableName().toLowerCase(), td);
        }
    }
}
