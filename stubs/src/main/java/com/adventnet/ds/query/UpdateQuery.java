/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public interface UpdateQuery {

    void setUpdateColumn(String column, Object value);

    void setCriteria(Criteria criteria);
}
