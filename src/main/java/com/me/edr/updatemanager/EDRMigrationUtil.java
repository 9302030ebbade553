/*
 * Supplies a lazily created shared instance that picks the legacy incident table name by
 * deployment mode: EDRIncident when CustomerInfoUtil.isSAS() is true, Incident otherwise.
 */
package com.me.edr.updatemanager;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;

public class EDRMigrationUtil
{
    private static EDRMigrationUtil edrMigrationUtil;

    public static EDRMigrationUtil getInstance() {
        if (edrMigrationUtil == null) {
            edrMigrationUtil = new EDRMigrationUtil();
        }
        return edrMigrationUtil;
    }

    public String getIncidentTableName() {
        if (CustomerInfoUtil.isSAS()) {
            return "EDRIncident";
        }
        return "Incident";
    }
}
