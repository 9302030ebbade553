// Stand-in for the host server's utilities: its persistence, the server's parameters (SyMParameter)
// and the parameters of every user (UserParams, for each user of AaaUser).
package com.me.devicemanagement.framework.server.util;

import com.adventnet.persistence.Persistence;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SyMUtil {
    public static Persistence getPersistence() {
        return Persistence.getInstance();
    }

    public static Persistence getPersistenceLite() {
        return Persistence.getInstance();
    }

    public static String getSyMParameter(String paramName) throws SQLException {
        try (PreparedStatement statement = prepare("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?", paramName);
             ResultSet resultSet = statement.executeQuery()) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    public static void updateSyMParameter(String paramName, String paramValue) {
        execute("MERGE INTO SyMParameter (PARAM_NAME, PARAM_VALUE) KEY (PARAM_NAME) VALUES (?, ?)", paramName, paramValue);
    }

    public static void updateUserParamForAllUsers(String paramName, String paramValue) {
        execute("MERGE INTO UserParams (PARAM_NAME, PARAM_VALUE, USER_ID) KEY (USER_ID, PARAM_NAME) SELECT ?, ?, USER_ID FROM AaaUser",
                paramName, paramValue);
    }

    private static void execute(String sql, Object... params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement statement = getPersistence().getConnection().prepareStatement(sql);
        for (int i = 0; i < params.length; i++) {
            statement.setObject(i + 1, params[i]);
        }
        return statement;
    }
}
