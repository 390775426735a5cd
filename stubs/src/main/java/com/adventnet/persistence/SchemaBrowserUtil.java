/*
 * Stand-in for the persistence framework's schema browser utilities (the framework cannot be had).
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;

public class SchemaBrowserUtil {

    private SchemaBrowserUtil() {
    }

    public static void addTableDefinitionInDO(String moduleName, TableDefinition tableDefinition, DataObject dataObject) throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }

    public static void fillTableOrderInDO(DataObject dataObject) throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }
}
