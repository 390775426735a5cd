/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 * An AlterTableQuery holds the alterations of one table, in the order they were asked for.
 * ITOMPostgresSQLGenerator turns them into DDL; DataAccess.alterTable runs that DDL (unless the
 * query is not executable) and applies them to the TD.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.ArrayList;
import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    public static final int ADD_COLUMN = 1;
    public static final int MODIFY_COLUMN = 2;
    public static final int ADD_UNIQUE_KEY = 3;
    public static final int MODIFY_UNIQUE_KEY = 4;
    public static final int REMOVE_UNIQUE_KEY = 5;
    public static final int ADD_FOREIGN_KEY = 6;
    public static final int MODIFY_FOREIGN_KEY = 7;
    public static final int REMOVE_FOREIGN_KEY = 8;
    /** The operation type the two-argument constructor takes: add a primary key, named with setConstraintName, on setPKColumns. */
    public static final int ADD_PRIMARY_KEY = 9;
    public static final int MODIFY_PRIMARY_KEY = 10;
    public static final int ADD_INDEX = 11;
    public static final int MODIFY_INDEX = 12;
    public static final int DROP_INDEX = 13;

    private static final String[] TYPE_NAMES = { null, "ADD_COLUMN", "MODIFY_COLUMN", "ADD_UNIQUE_KEY", "MODIFY_UNIQUE_KEY",
            "REMOVE_UNIQUE_KEY", "ADD_FOREIGN_KEY", "MODIFY_FOREIGN_KEY", "REMOVE_FOREIGN_KEY", "ADD_PRIMARY_KEY",
            "MODIFY_PRIMARY_KEY", "ADD_INDEX", "MODIFY_INDEX", "DROP_INDEX" };

    /**
     * One alteration. The definition is the ColumnDefinition, PrimaryKeyDefinition, ForeignKeyDefinition,
     * UniqueKeyDefinition or IndexDefinition it adds or modifies (null for a removal). The name is the
     * name it removes, the old primary key name for MODIFY_PRIMARY_KEY, the column name for MODIFY_COLUMN,
     * or the unique key an added column goes into (null for a plain column).
     */
    public static final class Operation {

        private final int type;
        private final Object definition;
        private final String name;

        Operation(int type, Object definition, String name) {
            this.type = type;
            this.definition = definition;
            this.name = name;
        }

        public int getType() { return type; }
        public Object getDefinition() { return definition; }
        public String getName() { return name; }

        @Override
        public String toString() {
            return TYPE_NAMES[type] + (definition == null ? "" : " " + definition) + (name == null ? "" : " name=" + name);
        }
    }

    private final String tableName;
    private final List<Operation> operations = new ArrayList<Operation>();
    private boolean executable = true;

    public AlterTableQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    /** Only ADD_PRIMARY_KEY (9) is known here: the key is then named with setConstraintName and given columns with setPKColumns. */
    public AlterTableQueryImpl(String tableName, int operationType) {
        this.tableName = tableName;
        if (operationType != ADD_PRIMARY_KEY) {
            throw new IllegalArgumentException("Unknown operation type " + operationType);
        }
        PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
        pk.setTableName(tableName);
        operations.add(new Operation(ADD_PRIMARY_KEY, pk, null));
    }

    public String getTableName() { return tableName; }

    /** The alterations in the order they were asked for. */
    public List<Operation> getOperations() { return operations; }

    public boolean isExecutable() { return executable; }

    /** false: DataAccess.alterTable changes the TD only. */
    public void setIsExecutable(boolean isExecutable) {
        this.executable = isExecutable;
    }

    public void addColumn(ColumnDefinition column) {
        operations.add(new Operation(ADD_COLUMN, column, null));
    }

    /** Adds the column and puts it into the named unique key (the key is made if the table lacks it). */
    public void addColumn(ColumnDefinition column, String uniqueKeyName) {
        operations.add(new Operation(ADD_COLUMN, column, uniqueKeyName));
    }

    /** Gives the column the type, length and nullability of the definition. */
    public void modifyColumn(String columnName, ColumnDefinition column) {
        operations.add(new Operation(MODIFY_COLUMN, column, columnName));
    }

    public void setConstraintName(String constraintName) {
        addedPrimaryKey().setName(constraintName);
    }

    public void setPKColumns(List<String> columns) {
        PrimaryKeyDefinition pk = addedPrimaryKey();
        pk.getColumnList().clear();
        pk.getColumnList().addAll(columns);
    }

    private PrimaryKeyDefinition addedPrimaryKey() {
        for (Operation operation : operations) {
            if (operation.type == ADD_PRIMARY_KEY) {
                return (PrimaryKeyDefinition) operation.definition;
            }
        }
        throw new IllegalStateException("The query was not made with operation type " + ADD_PRIMARY_KEY);
    }

    /** Replaces the primary key named pkName by the given one. */
    public void modifyPrimaryKey(String pkName, PrimaryKeyDefinition pk) {
        operations.add(new Operation(MODIFY_PRIMARY_KEY, pk, pkName));
    }

    public void addForeignKey(ForeignKeyDefinition fk) {
        operations.add(new Operation(ADD_FOREIGN_KEY, fk, null));
    }

    /** Replaces the foreign key of the same name by the given one. */
    public void modifyForeignKey(ForeignKeyDefinition fk) {
        operations.add(new Operation(MODIFY_FOREIGN_KEY, fk, null));
    }

    public void removeForeignKey(String fkName) {
        operations.add(new Operation(REMOVE_FOREIGN_KEY, null, fkName));
    }

    public void addUniqueKey(UniqueKeyDefinition uk) {
        operations.add(new Operation(ADD_UNIQUE_KEY, uk, null));
    }

    /** Replaces the unique key of the same name by the given one. */
    public void modifyUniqueKey(UniqueKeyDefinition uk) {
        operations.add(new Operation(MODIFY_UNIQUE_KEY, uk, null));
    }

    public void removeUniqueKey(String ukName) {
        operations.add(new Operation(REMOVE_UNIQUE_KEY, null, ukName));
    }

    public void addIndex(IndexDefinition index) {
        operations.add(new Operation(ADD_INDEX, index, null));
    }

    /** Replaces the index of the same name by the given one. */
    public void modifyIndex(IndexDefinition index) {
        operations.add(new Operation(MODIFY_INDEX, index, null));
    }

    public void dropIndex(String indexName) {
        operations.add(new Operation(DROP_INDEX, null, indexName));
    }

    @Override
    public String toString() {
        return "AlterTableQuery[table=" + tableName + ", executable=" + executable + ", operations=" + operations + "]";
    }
}
