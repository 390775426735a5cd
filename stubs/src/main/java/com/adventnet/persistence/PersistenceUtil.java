/*
 * Stand-in for the persistence framework's utilities (the framework cannot be had).
 */
package com.adventnet.persistence;

import java.util.List;

public class PersistenceUtil {

    private PersistenceUtil() {
    }

    /** The tables ordered parents first, by the TD's foreign keys. */
    public static List<String> sortTables(List<String> tableNames) throws Exception {
        throw new UnsupportedOperationException("[metadata]");
    }
}
