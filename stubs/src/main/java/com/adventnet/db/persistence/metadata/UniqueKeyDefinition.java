/*
 * Stand-in for the persistence framework's unique key definition (the framework cannot be had).
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UniqueKeyDefinition implements Cloneable {

    private String name;
    private List<String> columns = new ArrayList<String>();

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getColumns() { return columns; }
    public void addColumn(String column) { columns.add(column); }

    /**
     * Same name and the same columns in any order (the TD keeps no order for unique-key columns,
     * and the analyzer compares them as sets), names compared in any case.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UniqueKeyDefinition)) {
            return false;
        }
        UniqueKeyDefinition u = (UniqueKeyDefinition) o;
        return Names.equalNames(name, u.name) && Names.equalLists(sortedLowerCase(columns), sortedLowerCase(u.columns));
    }

    private static List<String> sortedLowerCase(List<String> names) {
        List<String> lowered = new ArrayList<String>();
        for (String column : names) {
            lowered.add(column.toLowerCase());
        }
        Collections.sort(lowered);
        return lowered;
    }

    @Override
    public int hashCode() {
        return columns.size();
    }

    @Override
    public UniqueKeyDefinition clone() {
        try {
            UniqueKeyDefinition copy = (UniqueKeyDefinition) super.clone();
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
