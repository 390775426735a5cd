/*
 * Stand-in for the persistence framework's query objects (the framework cannot be had).
 */
package com.adventnet.ds.query;

public class Join {

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    public String getBaseTable() { return baseTable; }
    public String getReferencedTable() { return referencedTable; }
    public String[] getBaseColumns() { return baseColumns; }
    public String[] getReferencedColumns() { return referencedColumns; }
    public int getJoinType() { return joinType; }
}
