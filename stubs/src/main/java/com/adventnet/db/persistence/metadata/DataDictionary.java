/*
 * Stand-in for the persistence framework's data dictionary (the framework cannot be had).
 * The resources conf/data-dictionary.xml and conf/meta-dd.xml sit beside this class.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

public class DataDictionary {

    private final List<TableDefinition> tableDefinitions;

    /** A module's dictionary: its tables in document order. */
    public DataDictionary(List<TableDefinition> tableDefinitions) {
        this.tableDefinitions = tableDefinitions;
    }

    /** The tables, as a fresh list. */
    public List<TableDefinition> getTableDefinitions() {
        return new ArrayList<TableDefinition>(tableDefinitions);
    }
}
