/*
 * Checks the add-on status migration. On premises, it stores one status row from the customer's
 * EDR agent rows along with the disable remarks kept in EDRParams, and it removes that customer's
 * EDRAddonInfo. In SaaS mode, it stores the status the cloud service reports.
 */
package com.me.edr.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.me.devicemanagement.framework.server.cloud.CloudAddonStatusService;

import java.util.List;

import org.junit.jupiter.api.Test;

class EDRAddonStatusMigrationHandlerTest extends MigrationTestBase {

    @Test
    void statusOfTheLastEdrAgentIsStoredWithTheRemarks() throws Exception {
        // Tenant 7 maps to customer 1 and has EDR statuses 1 and 2 plus a Patch row. Tenant 8 maps
        // to customer 2. The single expected row, 1|2, takes the later EDR status of tenant 7, and
        // customer 2 gets no row.
        sql("INSERT INTO CustomerInfo VALUES (2, 'Other')", "INSERT INTO MeTenantDetails VALUES (7, 1), (8, 2)",
            "INSERT INTO MeApplicationAgent (TENANT_ID, APPLICATION_AGENT_NAME, STATUS) VALUES"
                + " (7, 'EDR', 1), (7, 'EDR', 2), (7, 'Patch', 5), (8, 'EDR', 6)",
            "INSERT INTO EDRParams VALUES ('edr_disable_remarks', 'Disabled by admin')",
            "INSERT INTO EDRAddonInfo (CUSTOMER_ID, INFO_VALUE) VALUES (1, 'old'), (2, 'other customer')");
        plugin.addonStatusDataMigration("DCEE");

        assertEquals(List.of("1|2|Disabled by admin"), rows("SELECT * FROM EDRAddonStatus"));
        // Only customer 1's EDRAddonInfo row goes; the other customer's row stays.
        assertEquals(List.of("2"), rows("SELECT CUSTOMER_ID FROM EDRAddonInfo"));
    }

    @Test
    void sasModeStoresTheCloudServiceAnswer() throws Exception {
        System.setProperty("sas", "true");
        sql("INSERT INTO EDRAddonStatus VALUES (1, 0, 'Not subscribed')");
        // No status has been set for the test yet, so the row stored beforehand is left as it was.
        plugin.addonStatusDataMigration("DCEE");
        assertEquals(List.of("1|0|Not subscribed"), rows("SELECT * FROM EDRAddonStatus"));

        CloudAddonStatusService.setAddonStatusForTest(3);
        try {
            plugin.addonStatusDataMigration("DCEE");
        } finally {
            // Restored in finally so that a failing call cannot leave status 3 for later tests.
            CloudAddonStatusService.setAddonStatusForTest(0);
        }
        // With status 3 from the cloud, the status is replaced and the remarks become null.
        assertEquals(List.of("1|3|null"), rows("SELECT * FROM EDRAddonStatus"));
    }
}
