/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public class UpdateQueryImpl implements UpdateQuery {

    public UpdateQueryImpl(String tableName) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void setUpdateColumn(String column, Object value) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void setCriteria(Criteria criteria) {
        throw new UnsupportedOperationException("[persistence]");
    }
}
