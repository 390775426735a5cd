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

public interface AlterTableQuery {

    void setIsExecutable(boolean isExecutable);

    void addColumn(ColumnDefinition column);

    void addColumn(ColumnDefinition column, String uniqueKeyName);

    void modifyColumn(String columnName, ColumnDefinition column);

    void setConstraintName(String constraintName);

    void setPKColumns(List<String> columns);

    void modifyPrimaryKey(String pkName, PrimaryKeyDefinition pk);

    void addForeignKey(ForeignKeyDefinition fk);

    void modifyForeignKey(ForeignKeyDefinition fk);

    void removeForeignKey(String fkName);

    void addUniqueKey(UniqueKeyDefinition uk);

    void modifyUniqueKey(UniqueKeyDefinition uk);

    void removeUniqueKey(String ukName);

    void addIndex(IndexDefinition index);

    void modifyIndex(IndexDefinition index);

    void dropIndex(String indexName);
}
