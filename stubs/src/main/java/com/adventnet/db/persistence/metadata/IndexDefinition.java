/*
 * Stand-in for the persistence framework's index definition (the framework cannot be had).
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class IndexDefinition implements Cloneable {

    private String name;
    private List<String> columns = new ArrayList<String>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getColumns() { return columns; }
    public void addColumn(String column) { columns.add(column); }

    @Override
    public IndexDefinition clone() {
        try {
            IndexDefinition copy = (IndexDefinition) super.clone();
            copy.columns = new ArrayList<String>(columns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + columns;
    }
}
