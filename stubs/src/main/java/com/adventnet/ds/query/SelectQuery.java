/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    void addSortColumn(SortColumn sortColumn);
}
