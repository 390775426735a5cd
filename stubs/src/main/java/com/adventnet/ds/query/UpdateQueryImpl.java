/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {

    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String column, Object value) {
        updateColumns.put(column, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    /** The UPDATE statement with ? for each value; the values are added to the list in the same order. */
    public String getSQL(List<Object> values) {
        StringBuilder sql = new StringBuilder("UPDATE ").append(QuerySQL.ident(tableName)).append(" SET ");
        String separator = "";
        for (Map.Entry<String, Object> entry : updateColumns.entrySet()) {
            sql.append(separator).append(QuerySQL.ident(entry.getKey())).append(" = ?");
            values.add(entry.getValue());
            separator = ", ";
        }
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
