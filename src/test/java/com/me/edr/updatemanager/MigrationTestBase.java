/*
 * Base of the migration tests. Before each test, it points the persistence at a new H2 in-memory
 * database through the db.url system property and adds customer 1. After each test, it clears the
 * sas and server.home properties that tests set. sql, rows and edrParam run plain JDBC on the
 * connection that SyMUtil's persistence returns, the same place the code under test reads from.
 */
package com.me.edr.updatemanager;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Each test gets a new in-memory database with the schema and the default customer 1.
 */
abstract class MigrationTestBase {
    /**
     * The counter gives every test a database name not used before, for example
     * jdbc:h2:mem:migration3 for the third test.
     */
    private static int databaseNo;

    /**
     * One plugin instance is shared by all tests, so its state is not reset per test.
     */
    final MEEDRMigrationServicePlugin plugin = MEEDRMigrationServicePlugin.getInstance();

    @BeforeEach
    void newDatabase() throws SQLException {
        System.setProperty("db.url", "jdbc:h2:mem:migration" + (++databaseNo));
        sql("INSERT INTO CustomerInfo VALUES (1, 'Default')");
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("sas");
        System.clearProperty("server.home");
    }

    static void sql(String... statements) throws SQLException {
        // Statements run in order on one Statement. The first failure throws, and the ones after
        // it do not run.
        try (Statement statement = SyMUtil.getPersistence().getConnection().createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    /** Each row of the result as its values joined by "|". */
    static List<String> rows(String query) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = SyMUtil.getPersistence().getConnection().createStatement();
             ResultSet resultSet = statement.executeQuery(query)) {
            while (resultSet.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++) {
                    // String.valueOf turns SQL NULL into "null", which is why expected rows such
                    // as "1|3|null" contain that word.
                    values.add(String.valueOf(resultSet.getObject(i)));
                }
                rows.add(String.join("|", values));
            }
        }
        return rows;
    }

    static String edrParam(String name) throws SQLException {
        List<String> values = rows("SELECT PARAM_VALUE FROM EDRParams WHERE PARAM_NAME = '" + name + "'");
        // Null when no row exists, which tests use to tell a never-stored param from a stored one.
        return values.isEmpty() ? null : values.get(0);
    }
}
