/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

public class AlterTableQueryImpl implements AlterTableQuery {

    public AlterTableQueryImpl(String tableName) {
        throw new UnsupportedOperationException("[alter]");
    }

    public AlterTableQueryImpl(String tableName, int operationType) {
        throw new UnsupportedOperationException("[alter]");
    }

    public void setIsExecutable(boolean isExecutable) { throw new UnsupportedOperationException("[alter]"); }
    public void addColumn(ColumnDefinition column) { throw new UnsupportedOperationException("[alter]"); }
    public void addColumn(ColumnDefinition column, String uniqueKeyName) { throw new UnsupportedOperationException("[alter]"); }
    public void modifyColumn(String columnName, ColumnDefinition column) { throw new UnsupportedOperationException("[alter]"); }
    public void setConstraintName(String constraintName) { throw new UnsupportedOperationException("[alter]"); }
    public void setPKColumns(List<String> columns) { throw new UnsupportedOperationException("[alter]"); }
    public void modifyPrimaryKey(String pkName, PrimaryKeyDefinition pk) { throw new UnsupportedOperationException("[alter]"); }
    public void addForeignKey(ForeignKeyDefinition fk) { throw new UnsupportedOperationException("[alter]"); }
    public void modifyForeignKey(ForeignKeyDefinition fk) { throw new UnsupportedOperationException("[alter]"); }
    public void removeForeignKey(String fkName) { throw new UnsupportedOperationException("[alter]"); }
    public void addUniqueKey(UniqueKeyDefinition uk) { throw new UnsupportedOperationException("[alter]"); }
    public void modifyUniqueKey(UniqueKeyDefinition uk) { throw new UnsupportedOperationException("[alter]"); }
    public void removeUniqueKey(String ukName) { throw new UnsupportedOperationException("[alter]"); }
    public void addIndex(IndexDefinition index) { throw new UnsupportedOperationException("[alter]"); }
    public void modifyIndex(IndexDefinition index) { throw new UnsupportedOperationException("[alter]"); }
    public void dropIndex(String indexName) { throw new UnsupportedOperationException("[alter]"); }
}
