/*
 * Stand-in for the persistence framework's PostgreSQL SQL generator (the framework cannot be had).
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.QueryConstructionException;

public class ITOMPostgresSQLGenerator {

    public ITOMPostgresSQLGenerator() {
    }

    public String getSQLForAlterTable(AlterTableQuery query) throws QueryConstructionException {
        throw new UnsupportedOperationException("[alter]");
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
}
