/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {

    public DeleteQueryImpl(String tableName) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void setCriteria(Criteria criteria) {
        throw new UnsupportedOperationException("[persistence]");
    }
}
