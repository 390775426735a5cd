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

    public String getDBDataType(ColumnDefinition column) {
        throw new UnsupportedOperationException("[alter]");
    }

    public String getSQLForMaxSizeCheckConstraint(String tableName, String columnName, int maxLength) {
        throw new UnsupportedOperationException("[alter]");
    }
}
