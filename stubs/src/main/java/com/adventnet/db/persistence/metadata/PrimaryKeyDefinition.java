/*
 * Stand-in for the persistence framework's primary key definition (the framework cannot be had).
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class PrimaryKeyDefinition implements Cloneable {

    private String name;
    private String tableName;
    private List<String> columnList = new ArrayList<String>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getTableName() { return tableName; }
    public void setTableName(String tableName) { this.tableName = tableName; }
    public List<String> getColumnList() { return columnList; }
    public void addColumnName(String column) { columnList.add(column); }

    /** Same name, table and columns in the same order, names compared in any case. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PrimaryKeyDefinition)) {
            return false;
        }
        PrimaryKeyDefinition p = (PrimaryKeyDefinition) o;
        return Names.equalNames(name, p.name) && Names.equalNames(tableName, p.tableName)
                && Names.equalLists(columnList, p.columnList);
    }

    @Override
    public int hashCode() {
        return columnList.size();
    }

    @Override
    public PrimaryKeyDefinition clone() {
        try {
            PrimaryKeyDefinition copy = (PrimaryKeyDefinition) super.clone();
            copy.columnList = new ArrayList<String>(columnList);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + columnList;
    }
}
