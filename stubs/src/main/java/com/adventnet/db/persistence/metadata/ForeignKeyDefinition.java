/*
 * Stand-in for the persistence framework's foreign key definition (the framework cannot be had).
 * The slave table holds the key's columns; the master table is the one they refer to.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class ForeignKeyDefinition implements Cloneable {

    private String name;
    private String masterTableName;
    private String slaveTableName;
    private List<String> fkColumns = new ArrayList<String>();
    private List<String> fkRefColumns = new ArrayList<String>();
    private String constraints;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMasterTableName() { return masterTableName; }
    public void setMasterTableName(String masterTableName) { this.masterTableName = masterTableName; }
    public String getSlaveTableName() { return slaveTableName; }
    public void setSlaveTableName(String slaveTableName) { this.slaveTableName = slaveTableName; }
    public List<String> getFkColumns() { return fkColumns; }
    public List<String> getFkRefColumns() { return fkRefColumns; }

    /** Adds one column pair: the local column and the column of the master table it refers to. */
    public void addColumnPair(String local, String reference) {
        fkColumns.add(local);
        fkRefColumns.add(reference);
    }

    /** One entry per column pair, "local=reference". */
    public List<String> getForeignKeyColumns() {
        List<String> pairs = new ArrayList<String>();
        for (int i = 0; i < fkColumns.size(); i++) {
            pairs.add(fkColumns.get(i) + "=" + fkRefColumns.get(i));
        }
        return pairs;
    }

    /** The referenced columns of the master table, as a fresh list. */
    public List<String> parentColumnNames() {
        return new ArrayList<String>(fkRefColumns);
    }

    /** Hyphenated words such as ON-DELETE-CASCADE, or null when the key has none. */
    public String getConstraintsAsString() { return constraints; }
    public void setConstraints(String constraints) { this.constraints = constraints; }

    /** Same name, master and slave table, column pairs and constraints, all compared in any case. */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ForeignKeyDefinition)) {
            return false;
        }
        ForeignKeyDefinition f = (ForeignKeyDefinition) o;
        return Names.equalNames(name, f.name) && Names.equalNames(masterTableName, f.masterTableName)
                && Names.equalNames(slaveTableName, f.slaveTableName) && Names.equalLists(fkColumns, f.fkColumns) && Names.equalLists(fkRefColumns, f.fkRefColumns)
                && Names.equalNames(constraints, f.constraints);
    }

    @Override
    public int hashCode() {
        return fkColumns.size();
    }

    @Override
    public ForeignKeyDefinition clone() {
        try {
            ForeignKeyDefinition copy = (ForeignKeyDefinition) super.clone();
            copy.fkColumns = new ArrayList<String>(fkColumns);
            copy.fkRefColumns = new ArrayList<String>(fkRefColumns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return name + "->" + masterTableName + getForeignKeyColumns() + (constraints == null ? "" : " " + constraints);
    }
}
