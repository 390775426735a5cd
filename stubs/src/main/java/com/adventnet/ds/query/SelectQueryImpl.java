/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public class SelectQueryImpl implements SelectQuery {

    public SelectQueryImpl(Table table) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void addSelectColumn(Column column) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void setCriteria(Criteria criteria) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void addJoin(Join join) {
        throw new UnsupportedOperationException("[persistence]");
    }

    public void addSortColumn(SortColumn sortColumn) {
        throw new UnsupportedOperationException("[persistence]");
    }
}
