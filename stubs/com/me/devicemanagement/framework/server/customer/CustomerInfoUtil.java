// Stand-in for the host server's customer utilities: SAS mode is the setting sas, and the default
// customer is the one of CustomerInfo with the lowest id.
package com.me.devicemanagement.framework.server.customer;

import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class CustomerInfoUtil {
    private static final CustomerInfoUtil CUSTOMER_INFO_UTIL = new CustomerInfoUtil();

    public static CustomerInfoUtil getInstance() {
        return CUSTOMER_INFO_UTIL;
    }

    public static boolean isSAS() {
        return Boolean.getBoolean("sas");
    }

    /** Null when there is no customer. */
    public Long getDefaultCustomer() throws SQLException {
        try (Statement statement = SyMUtil.getPersistence().getConnection().createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT MIN(CUSTOMER_ID) FROM CustomerInfo")) {
            resultSet.next();
            return (Long) resultSet.getObject(1);
        }
    }
}
