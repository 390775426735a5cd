/*
 * Stand-in for the persistence framework's utilities (the framework cannot be had).
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersistenceUtil {

    private PersistenceUtil() {
    }

    /**
     * The tables ordered parents first, by the TD's foreign keys. A table the TD does not hold
     * has no parent; tables caught in a cycle keep their given order at the end.
     */
    public static List<String> sortTables(List<String> tableNames) throws Exception {
        Map<String, List<String>> parents = new HashMap<String, List<String>>();
        for (String tableName : tableNames) {
            List<String> masters = new ArrayList<String>();
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td != null) {
                for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                    masters.add(fk.getMasterTableName());
                }
            }
            parents.put(tableName, masters);
        }
        return sort(tableNames, parents);
    }

    /** The definitions ordered parents first, by their own foreign keys. */
    static List<TableDefinition> sortDefinitions(List<TableDefinition> definitions) {
        Map<String, TableDefinition> byName = new HashMap<String, TableDefinition>();
        Map<String, List<String>> parents = new HashMap<String, List<String>>();
        List<String> names = new ArrayList<String>();
        for (TableDefinition td : definitions) {
            List<String> masters = new ArrayList<String>();
            for (ForeignKeyDefinition fk : td.getForeignKeyList()) {
                masters.add(fk.getMasterTableName());
            }
            names.add(td.getTableName());
            byName.put(td.getTableName(), td);
            parents.put(td.getTableName(), masters);
        }
        List<TableDefinition> sorted = new ArrayList<TableDefinition>();
        for (String name : sort(names, parents)) {
            sorted.add(byName.get(name));
        }
        return sorted;
    }

    /**
     * Repeatedly takes the first name, in the given order, whose parents among the names (itself
     * aside, names compared in any case) are all taken.
     */
    private static List<String> sort(List<String> names, Map<String, List<String>> parents) {
        List<String> left = new ArrayList<String>(names);
        List<String> sorted = new ArrayList<String>();
        while (!left.isEmpty()) {
            String next = null;
            for (String name : left) {
                boolean ready = true;
                for (String parent : parents.get(name)) {
                    if (!parent.equalsIgnoreCase(name) && containsName(left, parent)) {
                        ready = false;
                        break;
                    }
                }
                if (ready) {
                    next = name;
                    break;
                }
            }
            if (next == null) {
                sorted.addAll(left);
                break;
            }
            sorted.add(next);
            left.remove(next);
        }
        return sorted;
    }

    private static boolean containsName(List<String> names, String name) {
        for (String candidate : names) {
            if (candidate.equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
