// Stand-in for the host server's persistence framework: one row of a table, column names in any
// case. A new row of a table whose key the database generates holds a placeholder under that key
// until it is inserted; a row that was given the placeholder gets the generated key when written.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Row {
    private final String tableName;
    final Map<String, Object> values = new LinkedHashMap<>();
    /** This row's own key placeholder, until the row is inserted. */
    KeyPlaceholder pendingKey;

    public Row(String tableName) {
        this(tableName, true);
    }

    Row(String tableName, boolean newRow) {
        this.tableName = tableName.toUpperCase();
        String keyColumn = newRow ? Persistence.getInstance().getGeneratedKeyColumn(this.tableName) : null;
        if (keyColumn != null) {
            pendingKey = new KeyPlaceholder();
            values.put(keyColumn, pendingKey);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public List<String> getColumns() {
        return new ArrayList<>(values.keySet());
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).longValue();
    }

    public Integer getInt(String columnName) {
        Object value = get(columnName);
        return value == null ? null : ((Number) value).intValue();
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    /** Whether every placeholder this row holds, other than its own key, has its key by now. */
    boolean keysResolved() {
        return values.values().stream().noneMatch(value -> value instanceof KeyPlaceholder && value != pendingKey
                && ((KeyPlaceholder) value).key == null);
    }

    /** Stands for the key the database generates when its row is inserted. */
    public static final class KeyPlaceholder {
        Object key;

        static Object resolve(Object value) {
            return value instanceof KeyPlaceholder ? ((KeyPlaceholder) value).key : value;
        }
    }
}
