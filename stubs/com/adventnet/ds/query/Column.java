// Stand-in for the host server's persistence framework: a column of a query, "*" for all columns.
package com.adventnet.ds.query;

public class Column {
    private final String tableName;
    private final String columnName;
    private final boolean counted;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, false);
    }

    private Column(String tableName, String columnName, boolean counted) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.counted = counted;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    /** The same column as COUNT(column) in the select list. */
    public Column count() {
        return new Column(tableName, columnName, true);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String toSQL() {
        String name = "*".equals(columnName) ? "*" : tableName + "." + columnName;
        return counted ? "COUNT(" + name + ")" : name;
    }
}
