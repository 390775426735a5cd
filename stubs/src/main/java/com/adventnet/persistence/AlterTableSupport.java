/*
 * Part of the persistence framework stand-in: what DataAccess.alterTable does.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

final class AlterTableSupport {

    private static final Logger LOGGER = Logger.getLogger("DBAnalyzer");

    private AlterTableSupport() {
    }

    /**
     * Reloads the TD from the meta tables first, so that rows changed directly earlier in the run
     * count. Applies the alterations to a copy of the TD's definition of the table (so a wrong alteration
     * fails before anything changes), runs the query's DDL unless it is not executable, then
     * rewrites the table's TD rows: its TableDetails row is deleted (its other rows go with it)
     * and the rows of the altered definition are added with the same TABLE_ID, module and
     * TABLE_ORDER. Last the altered definition replaces the one in MetaDataUtil.
     */
    static void alterTable(AlterTableQuery query) throws DataAccessException {
        AlterTableQueryImpl atq = (AlterTableQueryImpl) query;
        LOGGER.log(Level.FINE, "alterTable {0}", atq);
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            MetaDataUtil.loadTableDefinitions(connection);
        } catch (Exception e) {
            throw new DataAccessException("Could not read the TD: " + e.getMessage(), e);
        }
        TableDefinition current = MetaDataUtil.getTableDefinitionByName(atq.getTableName());
        if (current == null) {
            throw new DataAccessException("Table " + atq.getTableName() + " is not in the TD");
        }
        TableDefinition altered = (TableDefinition) current.clone();
        apply(atq, altered);
        try {
            if (atq.isExecutable()) {
                String sql = RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
                LOGGER.log(Level.INFO, "alterTable executes {0}", sql);
                try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement stmt = connection.createStatement()) {
                    stmt.execute(sql);
                }
            }
            Row tableRow = DataAccess.get("TableDetails", new Criteria(new Column("TableDetails", "TABLE_ID"), altered.getTableID(), 0)).getFirstRow("TableDetails");
            DataObject dataObject = DataAccess.constructDataObject();
            SchemaBrowserUtil.addTableDefinitionInDO(altered.getModuleName(), altered, dataObject);
            dataObject.getFirstRow("TableDetails").set("TABLE_ORDER", tableRow.get("TABLE_ORDER"));
            DataAccess.delete(tableRow);
            DataAccess.add(dataObject);
            MetaDataUtil.addTableDefinition(altered.getModuleName(), altered);
        } catch (DataAccessException e) {
            throw e;
        } catch (Exception e) {
            throw new DataAccessException("Could not alter table " + atq.getTableName() + ": " + e.getMessage(), e);
        }
    }

    /** Applies the query's alterations to the table definition. Keys and indexes are found by their exact name. */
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
        checkKeyColumns(td);
    }

    /** Gives every key and index column the spelling of the table's column; a column the table lacks is an error. */
    private static void checkKeyColumns(TableDefinition td) throws DataAccessException {
        List<List<String>> lists = new ArrayList<List<String>>();
        if (td.getPrimaryKey() != null) {
            lists.add(td.getPrimaryKey().getColumnList());
        }
        for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
            lists.add(fk.getFkColumns());
        }
        for (UniqueKeyDefinition uk : td.getUniqueKeys() == null ? new ArrayList<UniqueKeyDefinition>() : td.getUniqueKeys()) {
            lists.add(uk.getColumns());
        }
        for (IndexDefinition index : td.getIndexes() == null ? new ArrayList<IndexDefinition>() : td.getIndexes()) {
            lists.add(index.getColumns());
        }
        List<String> names = td.getColumnNames();
        for (List<String> columns : lists) {
            for (int i = 0; i < columns.size(); i++) {
                int at = indexOf(names, columns.get(i));
                if (at < 0) {
                    throw new DataAccessException("Column " + columns.get(i) + " is not in table " + td.getTableName());
                }
                columns.set(i, names.get(at));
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

    /** The key or index of exactly that name (names differing in case are different keys), or null. */
    private static <T> T find(List<T> definitions, String name) {
        if (definitions != null) {
            for (T definition : definitions) {
                String defName = definition instanceof ForeignKeyDefinition ? ((ForeignKeyDefinition) definition).getName()
                        : definition instanceof UniqueKeyDefinition ? ((UniqueKeyDefinition) definition).getName()
                        : ((IndexDefinition) definition).getName();
                if (defName != null && defName.equals(name)) {
                    return definition;
                }
            }
        }
        return null;
    }
}
