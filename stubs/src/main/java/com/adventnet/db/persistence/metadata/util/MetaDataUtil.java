/*
 * Stand-in for the persistence framework's metadata registry, the TD (the framework cannot be had).
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;

import java.util.List;
import java.util.Set;

public class MetaDataUtil {

    private MetaDataUtil() {
    }

    public static Set<String> getAllModuleNames() throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }

    public static List<TableDefinition> getTableDefinitions() throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }

    public static void addTableDefinition(String moduleName, TableDefinition tableDefinition) throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }

    public static void removeTableDefinition(String tableName) throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }

    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName) throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }

    public static List<ForeignKeyDefinition> getReferringForeignKeyDefinitions(String tableName, String columnName) throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }
}
