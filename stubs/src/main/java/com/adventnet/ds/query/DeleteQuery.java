/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public interface DeleteQuery {

    void setCriteria(Criteria criteria);
}
