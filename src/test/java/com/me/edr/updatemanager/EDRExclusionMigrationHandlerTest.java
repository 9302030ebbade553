/*
 * Checks the exclusion migration. Customer 1's exclusion groups are rebuilt as EdrExclusionGroup
 * rows of at most fifty exclusions, each tied to its own new EdrConfig of type 1001. Collections
 * of customer 1 that sit in the trash become deleted configs. On failure, the EXCLUSION_MIGRATION
 * param is set to 5 and the exception is rethrown.
 */
package com.me.edr.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

class EDRExclusionMigrationHandlerTest extends MigrationTestBase {

    @Test
    void exclusionsOfTheDefaultCustomerAreGroupedInFifties() throws Exception {
        // Group 1 of customer 1 holds exclusions 1 to 120. Group 2, of customer 2, holds only 121.
        sql("INSERT INTO ExclusionGroup VALUES (1, 1), (2, 2)",
            "INSERT INTO Exclusion SELECT X, 'tool' || X || '.exe' FROM SYSTEM_RANGE(1, 121)",
            "INSERT INTO ExclusionGroupToExclusion SELECT 1, X FROM SYSTEM_RANGE(1, 120)",
            "INSERT INTO ExclusionGroupToExclusion VALUES (2, 121)");
        // This build runs the exclusion step through the plugin's install path.
        plugin.handlePostInstall(112233900, "DCEE");

        // Each mapping points at its group's generated id, and each group at its own new config.
        assertEquals(List.of("50|1|1001|1|false|1", "50|1|1001|1|false|1", "20|1|1001|1|false|1"),
            rows("SELECT COUNT(*), COUNT(DISTINCT c.EDR_CONFIG_ID), c.CONFIG_TYPE_ID, c.CUSTOMER_ID, c.IS_DELETED, c.CONFIG_VERSION"
                + " FROM EdrExclusionGroupToExclusion m JOIN EdrExclusionGroup g ON g.EXCLUSION_GROUP_ID = m.EXCLUSION_GROUP_ID"
                + " JOIN EdrConfig c ON c.EDR_CONFIG_ID = g.EDR_CONFIG_ID GROUP BY g.EXCLUSION_GROUP_ID, c.CONFIG_TYPE_ID, c.CUSTOMER_ID,"
                + " c.IS_DELETED, c.CONFIG_VERSION ORDER BY g.EXCLUSION_GROUP_ID"));
        // Splitting 120 exclusions into chunks of 50 gives 50, 50 and 20, so three groups with
        // three distinct configs. The counts total 120, so exclusion 121 of group 2 is not in any
        // migrated group.
        assertEquals(List.of("3|3"), rows("SELECT COUNT(*), COUNT(DISTINCT EDR_CONFIG_ID) FROM EdrExclusionGroup"));
        assertEquals(List.of("120"), rows("SELECT COUNT(*) FROM EdrExclusionGroupToExclusion WHERE EXCLUSION_ID <= 120"));
        // Value 1 marks a finished migration, against 5 on failure.
        assertEquals("1", edrParam("EXCLUSION_MIGRATION"));
    }

    @Test
    void deletedCollectionsInTheTrashBecomeDeletedConfigs() throws Exception {
        // Only collection 10 is in the trash (state 4), has TRUE in its third column and belongs
        // to customer 1. Collection 11 has state 1, 12 belongs to customer 2, and 13 has FALSE.
        // Each differs from 10 in one way, and none of them is migrated.
        sql("INSERT INTO Collection VALUES (10, 1700, TRUE, 4), (11, 1800, TRUE, 1), (12, 1900, TRUE, 4), (13, 2000, FALSE, 4)",
            "INSERT INTO CollectionStatus VALUES (10, 1), (11, 1), (12, 1), (13, 1)",
            "INSERT INTO CollectionMetaData VALUES (10, 'WG', 'c/10.json'), (11, 'WG', 'c/11.json'), (12, 'WG', 'c/12.json'),"
                + " (13, 'WG', 'c/13.json')",
            "INSERT INTO CollnToCustomerRel VALUES (10, 1), (11, 1), (12, 2), (13, 1)",
            "INSERT INTO ConfigData VALUES (100, 1001)",
            "INSERT INTO CfgDataToCollection VALUES (100, 10), (100, 11), (100, 12), (100, 13)");
        new EDRExclusionMigrationHandler(1L).executeEDRPatch();

        // MODIFIED_TIME comes from the collection (1700) and FILEPATH from its meta data. FILEID
        // and CONFIG_VERSION stay null, unlike createConfig, which starts a config at version 1.
        assertEquals(List.of("1001|1|c/10.json|1700|true|null|null"),
            rows("SELECT CONFIG_TYPE_ID, CUSTOMER_ID, FILEPATH, MODIFIED_TIME, IS_DELETED, FILEID, CONFIG_VERSION FROM EdrConfig"));
    }

    @Test
    void failureSetsTheFailureParamAndRethrows() throws Exception {
        // Dropping the mapping table makes the migration's write fail after the source rows are in
        // place.
        sql("INSERT INTO ExclusionGroup VALUES (1, 1)", "INSERT INTO Exclusion VALUES (1, 'a.exe')",
            "INSERT INTO ExclusionGroupToExclusion VALUES (1, 1)", "DROP TABLE EdrExclusionGroupToExclusion");

        Exception exception = assertThrows(Exception.class, () -> new EDRExclusionMigrationHandler(1L).migrateEDRExclusion());
        assertEquals("Exception in migrateEDRExclusion", exception.getMessage());
        assertEquals("5", edrParam("EXCLUSION_MIGRATION"));
    }
}
