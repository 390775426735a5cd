/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public class Column {

    private final String tableName;
    private final String columnName;
    private String function;
    private String alias;

    /** "*" as the column name means every column of the table. */
    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public String getTableName() { return tableName; }
    public String getColumnName() { return columnName; }
    public String getFunction() { return function; }
    public String getColumnAlias() { return alias; }

    public void setColumnAlias(String alias) {
        this.alias = alias;
    }

    /** The same column wrapped in MAX(). */
    public Column maximum() {
        Column max = new Column(tableName, columnName);
        max.function = "MAX";
        return max;
    }

    /** The column in SQL, qualified by its table: t.col, t.*, MAX(t.col) AS alias. */
    String toSQL(boolean withAlias) {
        String name = "*".equals(columnName) ? "*" : QuerySQL.ident(columnName);
        String sql = tableName == null ? name : QuerySQL.ident(tableName) + "." + name;
        if (function != null) {
            sql = function + "(" + sql + ")";
        }
        return withAlias && alias != null ? sql + " AS " + QuerySQL.ident(alias) : sql;
    }
}
