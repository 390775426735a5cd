/*
 * Stand-in for the persistence framework's table definition (the framework cannot be had).
 * Name lookups are exact; the analyzer lowers names itself where the database folds them.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class TableDefinition implements Cloneable {

    private String tableName;
    private String moduleName;
    private Long tableID;
    private boolean template = false;
    private List<ColumnDefinition> columnList = new ArrayList<ColumnDefinition>();
    private PrimaryKeyDefinition primaryKey;
    private List<ForeignKeyDefinition> foreignKeyList = new ArrayList<ForeignKeyDefinition>();
    private List<UniqueKeyDefinition> uniqueKeys;
    private List<IndexDefinition> indexes;

    public TableDefinition() {
    }

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() { return tableName; }

    /** Renames the table, and its columns, primary key and foreign keys with it. */
    public void setTableName(String tableName) {
        this.tableName = tableName;
        for (ColumnDefinition column : columnList) {
            column.setTableName(tableName);
        }
        if (primaryKey != null) {
            primaryKey.setTableName(tableName);
        }
        for (ForeignKeyDefinition fk : foreignKeyList) {
            fk.setSlaveTableName(tableName);
        }
    }

    public boolean isTemplate() { return template; }
    public void setTemplate(boolean template) { this.template = template; }
    public Long getTableID() { return tableID; }
    public void setTableID(Long tableID) { this.tableID = tableID; }
    public String getModuleName() { return moduleName; }
    public void setModuleName(String moduleName) { this.moduleName = moduleName; }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<String>();
        for (ColumnDefinition column : columnList) {
            names.add(column.getColumnName());
        }
        return names;
    }

    public List<ColumnDefinition> getColumnList() { return columnList; }

    public void addColumnDefinition(ColumnDefinition column) {
        column.setTableName(tableName);
        columnList.add(column);
    }

    public ColumnDefinition getColumnDefinitionByName(String name) {
        for (ColumnDefinition column : columnList) {
            if (column.getColumnName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    public PrimaryKeyDefinition getPrimaryKey() { return primaryKey; }

    public void setPrimaryKey(PrimaryKeyDefinition primaryKey) {
        if (primaryKey != null) {
            primaryKey.setTableName(tableName);
        }
        this.primaryKey = primaryKey;
    }

    public List<ForeignKeyDefinition> getForeignKeyList() { return foreignKeyList; }

    public void addForeignKey(ForeignKeyDefinition fk) {
        fk.setSlaveTableName(tableName);
        foreignKeyList.add(fk);
    }

    public ForeignKeyDefinition getForeignKeyDefinitionByName(String name) {
        for (ForeignKeyDefinition fk : foreignKeyList) {
            if (fk.getName().equals(name)) {
                return fk;
            }
        }
        return null;
    }

    /** Null when the table has no unique key. */
    public List<UniqueKeyDefinition> getUniqueKeys() { return uniqueKeys; }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        if (uniqueKeys == null) {
            uniqueKeys = new ArrayList<UniqueKeyDefinition>();
        }
        uniqueKeys.add(uk);
    }

    public UniqueKeyDefinition getUniqueKeyDefinitionByName(String name) {
        if (uniqueKeys != null) {
            for (UniqueKeyDefinition uk : uniqueKeys) {
                if (uk.getName().equals(name)) {
                    return uk;
                }
            }
        }
        return null;
    }

    /** Null when the table has no index. */
    public List<IndexDefinition> getIndexes() { return indexes; }

    public void addIndex(IndexDefinition index) {
        if (indexes == null) {
            indexes = new ArrayList<IndexDefinition>();
        }
        indexes.add(index);
    }

    public IndexDefinition getIndexDefinitionByName(String name) {
        if (indexes != null) {
            for (IndexDefinition index : indexes) {
                if (index.getName().equals(name)) {
                    return index;
                }
            }
        }
        return null;
    }

    /** A deep copy: changing or renaming the copy leaves this definition alone. */
    @Override
    public Object clone() {
        try {
            TableDefinition copy = (TableDefinition) super.clone();
            copy.columnList = new ArrayList<ColumnDefinition>();
            for (ColumnDefinition column : columnList) {
                copy.columnList.add(column.clone());
            }
            copy.primaryKey = primaryKey == null ? null : primaryKey.clone();
            copy.foreignKeyList = new ArrayList<ForeignKeyDefinition>();
            for (ForeignKeyDefinition fk : foreignKeyList) {
                copy.foreignKeyList.add(fk.clone());
            }
            if (uniqueKeys != null) {
                copy.uniqueKeys = new ArrayList<UniqueKeyDefinition>();
                for (UniqueKeyDefinition uk : uniqueKeys) {
                    copy.uniqueKeys.add(uk.clone());
                }
            }
            if (indexes != null) {
                copy.indexes = new ArrayList<IndexDefinition>();
                for (IndexDefinition index : indexes) {
                    copy.indexes.add(index.clone());
                }
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + columnList;
    }
}
