// Stand-in for the host server's persistence framework: a DataObject that keeps track of the rows
// to add and the rows to update.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> tableRows = new LinkedHashMap<>();
    final List<Row> addedRows = new ArrayList<>();
    final List<Row> updatedRows = new ArrayList<>();

    public boolean isEmpty() {
        return tableRows.isEmpty();
    }

    public void addRow(Row row) {
        holdRow(row);
        addedRows.add(row);
    }

    void holdRow(Row row) {
        tableRows.computeIfAbsent(row.getTableName(), table -> new ArrayList<>()).add(row);
    }

    public void updateRow(Row row) {
        if (!addedRows.contains(row) && !updatedRows.contains(row)) {
            updatedRows.add(row);
        }
    }

    public Row getRow(String tableName) {
        Iterator<Row> rows = getRows(tableName);
        return rows.hasNext() ? rows.next() : null;
    }

    public Row getRow(String tableName, Criteria criteria) {
        return tableRows.getOrDefault(tableName.toUpperCase(), List.of()).stream().filter(criteria::matches).findFirst().orElse(null);
    }

    public Iterator<Row> getRows(String tableName) {
        return tableRows.getOrDefault(tableName.toUpperCase(), List.of()).iterator();
    }
}
