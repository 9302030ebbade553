// Stand-in for the host server's persistence framework: an order of a query.
package com.adventnet.ds.query;

public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this.column = new Column(tableName, columnName);
        this.ascending = ascending;
    }

    public String toSQL() {
        return column.toSQL() + (ascending ? " ASC" : " DESC");
    }
}
