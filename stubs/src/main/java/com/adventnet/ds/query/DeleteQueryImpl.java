/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {

    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    /** The DELETE statement with ? for each value; the values are added to the list in the same order. */
    public String getSQL(List<Object> values) {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(QuerySQL.ident(tableName));
        if (criteria != null) {
            sql.append(" WHERE ");
            criteria.appendTo(sql, values);
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        List<Object> values = new ArrayList<Object>();
        return getSQL(values) + " " + values;
    }
}
