// Stand-in for the host server's persistence framework: rows grouped by table, table names in any case.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;

public interface DataObject {
    boolean isEmpty();

    /** Adds a new row, inserted by the next add or update. */
    void addRow(Row row);

    /** Marks a row that was read as changed, written by the next update. */
    void updateRow(Row row);

    /** The table's first row, or null. */
    Row getRow(String tableName);

    /** The table's first row that matches, or null. */
    Row getRow(String tableName, Criteria criteria);

    Iterator<Row> getRows(String tableName);
}
