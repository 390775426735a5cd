/*
 * Stand-in for the persistence framework's data dictionary (the framework cannot be had).
 * The resources conf/data-dictionary.xml and conf/meta-dd.xml sit beside this class.
 */
package com.adventnet.db.persistence.metadata;

import java.util.List;

public class DataDictionary {

    public List<TableDefinition> getTableDefinitions() {
        throw new UnsupportedOperationException("[metadata]");
    }
}
