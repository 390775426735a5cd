/*
 * Part of the persistence framework stand-in: what DataAccess.alterTable does.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.AlterTableQuery;

final class AlterTableSupport {

    private AlterTableSupport() {
    }

    static void alterTable(AlterTableQuery query) throws DataAccessException {
        throw new UnsupportedOperationException("[alter]");
    }
}
