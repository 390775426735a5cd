/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<Column>();
    private final List<Join> joins = new ArrayList<Join>();
    private final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    /** The query's tables: the base table, then each joined one. */
    public List<String> getTableNames() {
        List<String> names = new ArrayList<String>();
        names.add(table.getTableName());
        for (Join join : joins) {
            names.add(join.getReferencedTable());
        }
        return names;
    }

    /** The SELECT statement with ? for each value; the values are added to the list in the same order. */
    public String getSQL(List<Object> values) {
        StringBuilder sql = new StringBuilder("SELECT ");
        if (columns.isEmpty()) {
            sql.append(QuerySQL.ident(table.getTableName())).append(".*");
        }
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL(true));
        }
        sql.append(" FROM ").append(QuerySQL.ident(table.getTableName()));
        for (Join join : joins) {
            String base = QuerySQL.ident(join.getBaseTable());
            String ref = QuerySQL.ident(join.getReferencedTable());
            sql.append(join.getJoinType() == 2 ? " INNER JOIN " : " LEFT JOIN ").append(ref).append(" ON ");
            for (int i = 0; i < join.getBaseColumns().length; i++) {
                sql.append(i == 0 ? "" : " AND ").append(base).append('.').append(QuerySQL.ident(join.getBaseColumns()[i]))
                        .append(" = ").append(ref).append('.').append(QuerySQL.ident(join.getReferencedColumns()[i]));
            }
        }
        if (criteria != null) {
            sql.append(" WHERE ");
            criteria.appendTo(sql, values);
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            SortColumn sort = sortColumns.get(i);
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sort.getColumn().toSQL(false)).append(sort.isAscending() ? " ASC" : " DESC");
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        List<Object> values = new ArrayList<Object>();
        return getSQL(values) + " " + values;
    }
}
