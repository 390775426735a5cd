/*
 * Stand-in for the persistence framework's schema browser utilities (the framework cannot be had).
 * Turns a table definition into the rows of the meta tables of conf/meta-dd.xml (the TD).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SchemaBrowserUtil {

    private SchemaBrowserUtil() {
    }

    /**
     * Adds the table's TD rows to the data object, parents first: TableDetails, ColumnDetails,
     * ConstraintDefinition (PK, FK, UK, INDEX), then ConstraintColumnDefinition and
     * UniqueKeyDefinition. TABLE_ID is the definition's id or, without one, the largest TABLE_ID
     * plus one (then set on the definition); COLUMN_ID and CONSTRAINT_ID are drawn from those
     * columns' identity sequences, so the child rows can carry them. TABLE_ORDER is left to
     * fillTableOrderInDO. Null values are left unset.
     */
    public static void addTableDefinitionInDO(String moduleName, TableDefinition tableDefinition, DataObject dataObject) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement stmt = connection.createStatement()) {
            if (tableDefinition.getTableID() == null) {
                tableDefinition.setTableID(queryLong(stmt, "SELECT COALESCE(MAX(TABLE_ID), 0) + 1 FROM TableDetails"));
                TableDefinition inTD = MetaDataUtil.getTableDefinitionByName(tableDefinition.getTableName());
                if (inTD != null) {
                    inTD.setTableID(tableDefinition.getTableID());
                }
            }
            Long tableId = tableDefinition.getTableID();
            Row tableRow = new Row("TableDetails");
            tableRow.set("TABLE_ID", tableId);
            tableRow.set("TABLE_NAME", tableDefinition.getTableName());
            tableRow.set("MODULE_NAME", moduleName);
            dataObject.addRow(tableRow);

            Map<String, Long> columnIds = new TreeMap<String, Long>(String.CASE_INSENSITIVE_ORDER);
            for (ColumnDefinition column : tableDefinition.getColumnList()) {
                Long columnId = queryLong(stmt, "SELECT nextval(pg_get_serial_sequence('ColumnDetails', 'column_id'))");
                columnIds.put(column.getColumnName(), columnId);
                Row row = new Row("ColumnDetails");
                row.set("COLUMN_ID", columnId);
                row.set("TABLE_ID", tableId);
                row.set("COLUMN_NAME", column.getColumnName());
                row.set("DATA_TYPE", column.getDataType());
                row.set("MAX_SIZE", column.getMaxLength());
                row.set("NULLABLE", column.isNullable());
                row.set("IS_UNIQUE", column.isUnique());
                if (column.getDefaultValue() != null) {
                    row.set("DEFAULT_VALUE", column.getDefaultValue());
                }
                dataObject.addRow(row);
            }

            List<Row> keyColumnRows = new ArrayList<Row>();
            if (tableDefinition.getPrimaryKey() != null) {
                Long constraintId = addConstraintRow(stmt, dataObject, tableId, tableDefinition.getPrimaryKey().getName(), "PK", null, null);
                List<String> columns = tableDefinition.getPrimaryKey().getColumnList();
                for (int i = 0; i < columns.size(); i++) {
                    keyColumnRows.add(keyColumnRow(constraintId, columnIds.get(columns.get(i)), i, null));
                }
            }
            for (ForeignKeyDefinition fk : tableDefinition.getForeignKeyList()) {
                Long constraintId = addConstraintRow(stmt, dataObject, tableId, fk.getName(), "FK", fk.getMasterTableName(), fk.getConstraintsAsString());
                for (int i = 0; i < fk.getFkColumns().size(); i++) {
                    keyColumnRows.add(keyColumnRow(constraintId, columnIds.get(fk.getFkColumns().get(i)), i, fk.getFkRefColumns().get(i)));
                }
            }
            List<Row> uniqueColumnRows = new ArrayList<Row>();
            if (tableDefinition.getUniqueKeys() != null) {
                for (UniqueKeyDefinition uk : tableDefinition.getUniqueKeys()) {
                    Long constraintId = addConstraintRow(stmt, dataObject, tableId, uk.getName(), "UK", null, null);
                    for (String column : uk.getColumns()) {
                        Row row = new Row("UniqueKeyDefinition");
                        row.set("UNIQUE_CONS_ID", constraintId);
                        row.set("COLUMN_ID", columnIds.get(column));
                        uniqueColumnRows.add(row);
                    }
                }
            }
            if (tableDefinition.getIndexes() != null) {
                for (IndexDefinition index : tableDefinition.getIndexes()) {
                    Long constraintId = addConstraintRow(stmt, dataObject, tableId, index.getName(), "INDEX", null, null);
                    for (int i = 0; i < index.getColumns().size(); i++) {
                        keyColumnRows.add(keyColumnRow(constraintId, columnIds.get(index.getColumns().get(i)), i, null));
                    }
                }
            }
            for (Row row : keyColumnRows) {
                dataObject.addRow(row);
            }
            for (Row row : uniqueColumnRows) {
                dataObject.addRow(row);
            }
        }
    }

    /** Gives the data object's TableDetails rows the next TABLE_ORDER values after the largest stored. */
    public static void fillTableOrderInDO(DataObject dataObject) throws Exception {
        int order;
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement stmt = connection.createStatement()) {
            order = (int) queryLong(stmt, "SELECT COALESCE(MAX(TABLE_ORDER), 0) FROM TableDetails");
        }
        Iterator<Row> rows = dataObject.getRows("TableDetails");
        while (rows.hasNext()) {
            rows.next().set("TABLE_ORDER", ++order);
        }
    }

    private static Long addConstraintRow(Statement stmt, DataObject dataObject, Long tableId, String name, String type, String referenceTable, String fkConstraints) throws Exception {
        Long constraintId = queryLong(stmt, "SELECT nextval(pg_get_serial_sequence('ConstraintDefinition', 'constraint_id'))");
        Row row = new Row("ConstraintDefinition");
        row.set("CONSTRAINT_ID", constraintId);
        row.set("TABLE_ID", tableId);
        row.set("CONSTRAINT_NAME", name);
        row.set("CONSTRAINT_TYPE", type);
        if (referenceTable != null) {
            row.set("REFERENCE_TABLE", referenceTable);
        }
        if (fkConstraints != null) {
            row.set("FK_CONSTRAINTS", fkConstraints);
        }
        dataObject.addRow(row);
        return constraintId;
    }

    private static Row keyColumnRow(Long constraintId, Long columnId, int position, String referenceColumn) {
        Row row = new Row("ConstraintColumnDefinition");
        row.set("CONSTRAINT_ID", constraintId);
        row.set("COLUMN_ID", columnId);
        row.set("COLUMN_POSITION", position);
        if (referenceColumn != null) {
            row.set("REFERENCE_COLUMN", referenceColumn);
        }
        return row;
    }

    private static long queryLong(Statement stmt, String sql) throws Exception {
        try (ResultSet rs = stmt.executeQuery(sql)) {
            rs.next();
            return rs.getLong(1);
        }
    }
}
