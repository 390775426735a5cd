/*
 * Part of the persistence framework stand-in: what DataAccess.alterTable does.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;

import java.util.List;

final class AlterTableSupport {

    private AlterTableSupport() {
    }

    static void alterTable(AlterTableQuery query) throws DataAccessException {
        throw new UnsupportedOperationException("[alter]");
    }

    /** Applies the query's alterations to the table definition. Keys and indexes are found by name in any case. */
    private static void apply(AlterTableQueryImpl atq, TableDefinition td) throws DataAccessException {
        for (AlterTableQueryImpl.Operation operation : atq.getOperations()) {
            Object definition = operation.getDefinition();
            String name = operation.getName();
            switch (operation.getType()) {
                case AlterTableQueryImpl.ADD_COLUMN:
                    ColumnDefinition column = ((ColumnDefinition) definition).clone();
                    if (indexOf(td.getColumnNames(), column.getColumnName()) >= 0) {
                        throw new DataAccessException("Column " + column.getColumnName() + " already exists in table " + td.getTableName());
                    }
                    td.addColumnDefinition(column);
                    if (name != null) {
                        UniqueKeyDefinition uk = find(td.getUniqueKeys(), name);
                        if (uk == null) {
                            uk = new UniqueKeyDefinition();
                            uk.setName(name);
                            td.addUniqueKey(uk);
                        }
                        uk.addColumn(column.getColumnName());
                    }
                    break;
                case AlterTableQueryImpl.MODIFY_COLUMN:
                    int at = indexOf(td.getColumnNames(), name);
                    if (at < 0) {
                        throw new DataAccessException("Column " + name + " does not exist in table " + td.getTableName());
                    }
                    ColumnDefinition modified = ((ColumnDefinition) definition).clone();
                    modified.setTableName(td.getTableName());
                    td.getColumnList().set(at, modified);
                    break;
                case AlterTableQueryImpl.ADD_PRIMARY_KEY:
                case AlterTableQueryImpl.MODIFY_PRIMARY_KEY:
                    td.setPrimaryKey(((PrimaryKeyDefinition) definition).clone());
                    break;
                case AlterTableQueryImpl.ADD_FOREIGN_KEY:
                case AlterTableQueryImpl.MODIFY_FOREIGN_KEY:
                    ForeignKeyDefinition fk = ((ForeignKeyDefinition) definition).clone();
                    td.getForeignKeyList().remove(find(td.getForeignKeyList(), fk.getName()));
                    td.addForeignKey(fk);
                    break;
                case AlterTableQueryImpl.REMOVE_FOREIGN_KEY:
                    td.getForeignKeyList().remove(find(td.getForeignKeyList(), name));
                    break;
                case AlterTableQueryImpl.ADD_UNIQUE_KEY:
                case AlterTableQueryImpl.MODIFY_UNIQUE_KEY:
                    UniqueKeyDefinition uk = ((UniqueKeyDefinition) definition).clone();
                    if (td.getUniqueKeys() != null) {
                        td.getUniqueKeys().remove(find(td.getUniqueKeys(), uk.getName()));
                    }
                    td.addUniqueKey(uk);
                    break;
                case AlterTableQueryImpl.REMOVE_UNIQUE_KEY:
                    if (td.getUniqueKeys() != null) {
                        td.getUniqueKeys().remove(find(td.getUniqueKeys(), name));
                    }
                    break;
                case AlterTableQueryImpl.ADD_INDEX:
                case AlterTableQueryImpl.MODIFY_INDEX:
                    IndexDefinition index = ((IndexDefinition) definition).clone();
                    if (td.getIndexes() != null) {
                        td.getIndexes().remove(find(td.getIndexes(), index.getName()));
                    }
                    td.addIndex(index);
                    break;
                case AlterTableQueryImpl.DROP_INDEX:
                    if (td.getIndexes() != null) {
                        td.getIndexes().remove(find(td.getIndexes(), name));
                    }
                    break;
                default:
                    throw new DataAccessException("Unknown alteration " + operation);
            }
        }
    }

    private static int indexOf(List<String> names, String name) {
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The key or index of that name in any case, or null. */
    private static <T> T find(List<T> definitions, String name) {
        if (definitions != null) {
            for (T definition : definitions) {
                String defName = definition instanceof ForeignKeyDefinition ? ((ForeignKeyDefinition) definition).getName()
                        : definition instanceof UniqueKeyDefinition ? ((UniqueKeyDefinition) definition).getName()
                        : ((IndexDefinition) definition).getName();
                if (defName != null && defName.equalsIgnoreCase(name)) {
                    return definition;
                }
            }
        }
        return null;
    }
}
