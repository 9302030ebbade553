// Stand-in for the host server's persistence framework, backed by the H2 database that the
// setting db.url names (default an in-memory one). It creates the schema when it connects and turns
// queries into SQL whose values go to the database as parameters.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class Persistence {
    private static final Persistence PERSISTENCE = new Persistence();

    private Connection connection;
    private String connectedUrl;
    private final Map<String, TableInfo> tableInfos = new HashMap<>();

    public static Persistence getInstance() {
        return PERSISTENCE;
    }

    /** The connection to the database that db.url names; a changed setting connects anew. */
    public synchronized Connection getConnection() throws SQLException {
        String url = System.getProperty("db.url", "jdbc:h2:mem:edr");
        if (connection == null || !url.equals(connectedUrl)) {
            if (connection != null) {
                connection.close();
            }
            connection = DriverManager.getConnection(url);
            connectedUrl = url;
            tableInfos.clear();
            try (Statement statement = connection.createStatement()) {
                statement.execute("RUNSCRIPT FROM 'classpath:/edr-schema.sql'");
            }
        }
        return connection;
    }

    public DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** The rows of the table that match; null criteria reads the whole table. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Each result row gives a row of every selected table; a row met again is held once. */
    public DataObject get(SelectQuery query) throws DataAccessException {
        try {
            List<Column> columns = new ArrayList<>();
            for (Column column : query.getSelectColumns()) {
                if ("*".equals(column.getColumnName())) {
                    tableInfo(column.getTableName()).columns.forEach(name -> columns.add(new Column(column.getTableName(), name)));
                } else {
                    columns.add(column);
                }
            }
            List<Object> params = new ArrayList<>();
            String sql = "SELECT " + columns.stream().map(Column::toSQL).collect(Collectors.joining(", ")) + query.toSQL(params);
            WritableDataObject dataObject = new WritableDataObject();
            Set<List<Object>> heldRows = new HashSet<>();
            try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    Map<String, Row> resultRows = new LinkedHashMap<>();
                    for (int i = 0; i < columns.size(); i++) {
                        resultRows.computeIfAbsent(columns.get(i).getTableName().toUpperCase(), table -> new Row(table, false))
                                .set(columns.get(i).getColumnName(), resultSet.getObject(i + 1));
                    }
                    for (Row row : resultRows.values()) {
                        // A left join's missing side gives only nulls, which is no row.
                        if (row.values.values().stream().anyMatch(Objects::nonNull) && heldRows.add(List.of(row.getTableName(), row.values))) {
                            dataObject.holdRow(row);
                        }
                    }
                }
            }
            return dataObject;
        } catch (SQLException exception) {
            throw new DataAccessException(exception.getMessage(), exception);
        }
    }

    /** Inserts the added rows. */
    public DataObject add(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject, false);
        return dataObject;
    }

    /** Writes the updated rows by primary key and inserts the added ones. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject, true);
        return dataObject;
    }

    public void delete(DeleteQuery query) throws DataAccessException {
        try {
            List<Object> params = new ArrayList<>();
            String sql = query.toSQL(params);
            try (PreparedStatement statement = prepare(sql, params)) {
                statement.executeUpdate();
            }
        } catch (SQLException exception) {
            throw new DataAccessException(exception.getMessage(), exception);
        }
    }

    private void write(WritableDataObject dataObject, boolean withUpdates) throws DataAccessException {
        try {
            if (withUpdates) {
                for (Row row : dataObject.updatedRows) {
                    updateRow(row);
                }
            }
            // Rows waiting for a key that another row of this call generates are written after it.
            List<Row> pending = dataObject.addedRows;
            while (!pending.isEmpty()) {
                List<Row> later = new ArrayList<>();
                for (Row row : pending) {
                    if (row.keysResolved()) {
                        insertRow(row);
                    } else {
                        later.add(row);
                    }
                }
                if (later.size() == pending.size()) {
                    throw new DataAccessException("Rows wait for keys that no row of this call generates", null);
                }
                pending = later;
            }
            dataObject.addedRows.clear();
            dataObject.updatedRows.clear();
        } catch (SQLException exception) {
            throw new DataAccessException(exception.getMessage(), exception);
        }
    }

    private void insertRow(Row row) throws SQLException {
        List<String> names = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        row.values.forEach((name, value) -> {
            if (value != row.pendingKey) {
                names.add(name);
                params.add(Row.KeyPlaceholder.resolve(value));
            }
        });
        String sql = "INSERT INTO " + row.getTableName() + " (" + String.join(", ", names) + ") VALUES ("
                + String.join(", ", Collections.nCopies(names.size(), "?")) + ")";
        String keyColumn = row.pendingKey == null ? null : tableInfo(row.getTableName()).generatedKey;
        try (PreparedStatement statement = prepare(sql, params, keyColumn)) {
            statement.executeUpdate();
            if (keyColumn != null) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    keys.next();
                    row.pendingKey.key = keys.getObject(1);
                    row.values.put(keyColumn, row.pendingKey.key);
                    row.pendingKey = null;
                }
            }
        }
    }

    private void updateRow(Row row) throws SQLException {
        List<String> keys = tableInfo(row.getTableName()).primaryKey;
        List<String> sets = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        row.values.forEach((name, value) -> {
            if (!keys.contains(name)) {
                sets.add(name + " = ?");
                params.add(Row.KeyPlaceholder.resolve(value));
            }
        });
        keys.forEach(key -> params.add(row.get(key)));
        String sql = "UPDATE " + row.getTableName() + " SET " + String.join(", ", sets) + " WHERE "
                + keys.stream().map(key -> key + " = ?").collect(Collectors.joining(" AND "));
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        }
    }

    private PreparedStatement prepare(String sql, List<Object> params, String... generatedKeys) throws SQLException {
        PreparedStatement statement = generatedKeys.length > 0 && generatedKeys[0] != null
                ? getConnection().prepareStatement(sql, generatedKeys) : getConnection().prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
        return statement;
    }

    /** The column whose value the database generates on insert, or null. */
    String getGeneratedKeyColumn(String tableName) {
        try {
            return tableInfo(tableName).generatedKey;
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private synchronized TableInfo tableInfo(String tableName) throws SQLException {
        Connection current = getConnection();
        String table = tableName.toUpperCase();
        TableInfo info = tableInfos.get(table);
        if (info == null) {
            info = new TableInfo();
            DatabaseMetaData metaData = current.getMetaData();
            try (ResultSet columns = metaData.getColumns(null, "PUBLIC", table, null)) {
                while (columns.next()) {
                    info.columns.add(columns.getString("COLUMN_NAME"));
                    if ("YES".equals(columns.getString("IS_AUTOINCREMENT"))) {
                        info.generatedKey = columns.getString("COLUMN_NAME");
                    }
                }
            }
            try (ResultSet keys = metaData.getPrimaryKeys(null, "PUBLIC", table)) {
                while (keys.next()) {
                    info.primaryKey.add(keys.getString("COLUMN_NAME"));
                }
            }
            tableInfos.put(table, info);
        }
        return info;
    }

    private static class TableInfo {
        final List<String> columns = new ArrayList<>();
        final List<String> primaryKey = new ArrayList<>();
        String generatedKey;
    }
}
