/*
 * Drives MEEDRMigrationServicePlugin.handlePostInstall with a build number and a product name, and
 * checks which steps run. An old build runs every due step, and a build past every threshold runs
 * only the promo step. Ranged steps start at their lower bounds, and a product other than DCEE
 * runs only the steps that ignore it. Other tests reach single steps directly or through a build
 * that runs them, and check their rows, files and EDRParams flags. Each test starts from
 * MigrationTestBase's new database.
 */
package com.me.edr.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MEEDRMigrationServicePluginTest extends MigrationTestBase {

    /** Rows that each step due for an old build changes. */
    private void rowsForEveryStep() throws Exception {
        // The rows are a promo status of 0, a checksum for edrComponent.zip and one exclusion
        // mapping. They also include an incident of TYPE 2, one meta data row, add-on info and
        // behaviour 9001 for IOA 77. Finally, there is EDRSE computer 301 and one download with
        // one URL.
        sql("INSERT INTO SyMParameter VALUES ('EDR_PROMO_ADDON_STATUS', '0')",
            "INSERT INTO AaaUser VALUES (1, 'admin')",
            "INSERT INTO ChecksumValues (DOWNLOAD_URL) VALUES ('http://localhost/edrComponent.zip')",
            "INSERT INTO Exclusion VALUES (1, 'a.exe')", "INSERT INTO ExclusionGroup VALUES (1, 1)",
            "INSERT INTO ExclusionGroupToExclusion VALUES (1, 1)",
            "INSERT INTO Incident (INCIDENT_ID, NAME, TYPE) VALUES (501, 'Suspicious', 2)",
            "INSERT INTO MetaData VALUES ('policy', 'policy.json', 'EDR/policy.json', 5, 1)",
            "INSERT INTO EDRAddonInfo (CUSTOMER_ID, INFO_VALUE) VALUES (1, 'old')",
            "INSERT INTO EDRBehaviour VALUES (9001, 77, 'IOA')", "INSERT INTO EDRProcessBehaviour VALUES (1, 77)",
            "INSERT INTO Resource VALUES (301, 'PC-1', 1)", "INSERT INTO EDRSEComputers VALUES (301)",
            "INSERT INTO EDRFileDownload VALUES (1, 'agent.zip')", "INSERT INTO EDRDownloadUrl VALUES (1, 'http://localhost/a')");
    }

    @Test
    void oldBuildWithNoAgentRowRunsEveryDueStep() throws Exception {
        rowsForEveryStep();
        // Build 112233000 is below every step threshold used in this file.
        plugin.handlePostInstall(112233000, "DCEE");

        // The promo status 0 becomes 1, as the promo test below shows in detail.
        assertEquals(List.of("1"), rows("SELECT PARAM_VALUE FROM SyMParameter"));
        assertEquals(List.of(), rows("SELECT * FROM ChecksumValues"));
        assertEquals(List.of("1"), rows("SELECT COUNT(*) FROM EdrExclusionGroupToExclusion"));
        assertEquals(List.of("true"), rows("SELECT PARAM_VALUE FROM UserParams"));
        // No agent row gives no status, and the later steps still run.
        assertEquals(List.of(), rows("SELECT * FROM EDRAddonStatus"));
        assertEquals(List.of(), rows("SELECT * FROM EDRAddonInfo"));
        assertEquals(List.of("Suspicious"), rows("SELECT NAME FROM MEEDRIncident"));
        assertEquals(List.of("policy"), rows("SELECT FILE_KEY FROM EDRMetaData"));
        assertEquals("true", edrParam("EDR_ARW_GRACE_ELIGIBLE"));
        // Process behaviour 77 is rewritten to 9001 through the IOA map built from EDRBehaviour.
        assertEquals(List.of("9001"), rows("SELECT PROCESS_BEHAVIOUR_ID FROM EDRProcessBehaviour"));
    }

    @Test
    void buildPastEveryThresholdRunsOnlyThePromoStep() throws Exception {
        rowsForEveryStep();
        // 113243501 is past every threshold, yet the promo step still runs.
        plugin.handlePostInstall(113243501, "DCEE");

        assertEquals(List.of("1"), rows("SELECT PARAM_VALUE FROM SyMParameter"));
        // The checksum, exclusion, tour, incident, IOA and add-on info steps leave their rows as
        // they were.
        assertEquals(List.of("1"), rows("SELECT COUNT(*) FROM ChecksumValues"));
        assertEquals(List.of(), rows("SELECT * FROM EDRParams"));
        assertEquals(List.of(), rows("SELECT * FROM UserParams"));
        assertEquals(List.of(), rows("SELECT * FROM MEEDRIncident"));
        assertEquals(List.of("77"), rows("SELECT PROCESS_BEHAVIOUR_ID FROM EDRProcessBehaviour"));
        assertEquals(List.of("1"), rows("SELECT COUNT(*) FROM EDRAddonInfo"));
    }

    /**
     * Ranged steps have a lower bound. A build one below the bound leaves the step's table
     * unchanged, and the bound itself runs the step. The database carries over between the calls,
     * so each check sees earlier results.
     */
    @Test
    void rangedStepsStartAtTheirLowerBound(@TempDir Path serverHome) throws Exception {
        // The file download step and the cleanup may touch files under the server home, so a
        // temporary folder stands in for it.
        System.setProperty("server.home", serverHome.toString());
        sql("INSERT INTO Resource VALUES (301, 'PC-1', 1)", "INSERT INTO EDRSEComputers VALUES (301)",
            "INSERT INTO EDRFileDownload VALUES (1, 'agent.zip')", "INSERT INTO EDRDownloadUrl VALUES (1, 'http://localhost/a')");
        plugin.handlePostInstall(112233800, "DCEE");
        assertEquals(List.of(), rows("SELECT * FROM EDRDownloadMapping"));

        plugin.handlePostInstall(112233801, "DCEE");
        assertEquals(List.of("1|1"), rows("SELECT * FROM EDRDownloadMapping"));
        // The download step's build does not reach the computer registration, which starts at
        // 113240605.
        assertEquals(List.of(), rows("SELECT * FROM ManagedEDRComponent"));

        plugin.handlePostInstall(113240604, "DCEE");
        assertEquals(List.of(), rows("SELECT * FROM ManagedEDRComponent"));
        plugin.handlePostInstall(113240605, "DCEE");
        assertEquals(List.of("301"), rows("SELECT RESOURCE_ID FROM ManagedEDRComponent"));

        plugin.handlePostInstall(113241000, "DCEE");
        // 113241000 is one below the cloud files cleanup, and 113241001 runs it and stores 2.
        assertEquals(null, edrParam("EDRCloudFilesCleanup"));
        plugin.handlePostInstall(113241001, "DCEE");
        assertEquals("2", edrParam("EDRCloudFilesCleanup"));
    }

    @Test
    void productWithoutDCEERunsOnlyTheStepsThatDoNotCheckIt() throws Exception {
        rowsForEveryStep();
        sql("INSERT INTO MEEDRIncident (NAME, TYPE) VALUES ('Old ML', 2)");
        // Product DC instead of DCEE.
        plugin.handlePostInstall(112233000, "DC");

        // The checksum cleanup runs regardless of the product.
        assertEquals(List.of(), rows("SELECT * FROM ChecksumValues"));
        // Old ML is removed by a step that ignores the product, while Suspicious is not migrated.
        assertEquals(List.of(), rows("SELECT * FROM MEEDRIncident"));
        // The promo, grace, tour, exclusion, add-on status and meta data steps all require DCEE.
        assertEquals(List.of("0"), rows("SELECT PARAM_VALUE FROM SyMParameter"));
        assertEquals(List.of(), rows("SELECT * FROM EDRParams"));
        assertEquals(List.of(), rows("SELECT * FROM UserParams"));
        assertEquals(List.of(), rows("SELECT * FROM EdrConfig"));
        assertEquals(List.of("1"), rows("SELECT COUNT(*) FROM EDRAddonInfo"));
        assertEquals(List.of(), rows("SELECT * FROM EDRMetaData"));
    }

    @Test
    void unregisteredEdrseComputersOfTheCustomerAreRegistered() throws Exception {
        // 301 and 302 are customer 1's EDRSE computers, and 302 is already registered. 303 belongs
        // to customer 2, and 304 is not an EDRSE computer.
        sql("INSERT INTO Resource VALUES (301, 'PC-1', 1), (302, 'PC-2', 1), (303, 'PC-3', 2), (304, 'PC-4', 1)",
            "INSERT INTO EDRSEComputers VALUES (301), (302), (303)",
            "INSERT INTO ManagedEDRComponent (RESOURCE_ID, CUSTOMER_ID) VALUES (302, 1)");
        plugin.migrateResources("DCEE");

        // 302 appears once, so an already registered computer is not added again.
        assertEquals(List.of("301|1", "302|1"), rows("SELECT RESOURCE_ID, CUSTOMER_ID FROM ManagedEDRComponent ORDER BY 1"));
    }

    @Test
    void promoStatusKeepsTwoAndThreeAndResetsTheRest() throws Exception {
        // Each pair is the stored promo status and the expected one. Statuses 2 and 3 are kept,
        // while 7, empty and no row at all become 1.
        for (String[] before : new String[][]{{"2", "2"}, {"3", "3"}, {"7", "1"}, {"", "1"}, {null, "1"}}) {
            // Each case starts from an empty table. In the null case no row is stored, and the
            // result shows one is inserted.
            sql("DELETE FROM SyMParameter");
            if (before[0] != null) {
                sql("INSERT INTO SyMParameter VALUES ('EDR_PROMO_ADDON_STATUS', '" + before[0] + "')");
            }
            plugin.handlePostInstall(113243501, "DCEE");
            assertEquals(List.of(before[1]), rows("SELECT PARAM_VALUE FROM SyMParameter"), "promo status " + before[0]);
        }
    }

    @Test
    void oldBinaryChecksumsAreDeletedWhateverTheCase() throws Exception {
        // Names differ in case and folder. EDRCOMPONENT.ZIP, standalone32.zip and Standalone64.zip
        // go, and plain Standalone.zip stays.
        sql("INSERT INTO ChecksumValues (DOWNLOAD_URL) VALUES ('http://localhost/EDRCOMPONENT.ZIP'),"
            + " ('http://localhost/x/standalone32.zip'), ('http://localhost/Standalone64.zip'), ('http://localhost/Standalone.zip')");
        plugin.handlePostInstall(112233000, "DCEE");

        assertEquals(List.of("http://localhost/Standalone.zip"), rows("SELECT DOWNLOAD_URL FROM ChecksumValues"));
    }

    @Test
    void oldAlertsAreCleanedExceptRansomware() throws Exception {
        // Process 1 is linked to alert 11 with reason 2, and process 2 to alert 12 with reason 1.
        // Process 3 has no alert.
        sql("INSERT INTO EDRProcessEvent VALUES (1, 'ml.exe'), (2, 'ransom.exe'), (3, 'no alert.exe')",
            "INSERT INTO EDRSuspiciousEvent VALUES (11, 'ml'), (12, 'ransom')",
            "INSERT INTO ProcessEventToSusEvent VALUES (1, 11), (2, 12)",
            "INSERT INTO IncidentAlertMapping (INCIDENT_ID, ALERT_ID, REASON) VALUES (1, 11, 2), (2, 12, 1)",
            "INSERT INTO MEEDRIncident (NAME, TYPE) VALUES ('ML', 2), ('Ransomware', 1)");
        plugin.cleanEDROldAlertsBeforeNGAV();

        // Only the process with the reason 2 alert is removed, along with the TYPE 2 incident.
        assertEquals(List.of("2", "3"), rows("SELECT PROCESS_EVENT_ID FROM EDRProcessEvent ORDER BY 1"));
        assertEquals(List.of("Ransomware"), rows("SELECT NAME FROM MEEDRIncident"));
    }

    @Test
    void tourFlagIsSetForEveryUser() throws Exception {
        // User 1 already has the flag as false, and user 2 has none.
        sql("INSERT INTO AaaUser VALUES (1, 'admin'), (2, 'technician')",
            "INSERT INTO UserParams VALUES (1, 'EDR_NGEN_AV_INTRODUCED', 'false')");
        plugin.handlePostInstall(113241400, "DCEE");

        // The existing false is overwritten and a missing row is added, so every user ends with
        // true.
        assertEquals(List.of("1|true", "2|true"),
            rows("SELECT USER_ID, PARAM_VALUE FROM UserParams WHERE PARAM_NAME = 'EDR_NGEN_AV_INTRODUCED' ORDER BY 1"));
    }

    @Test
    void graceFlagIsSetOnlyWhenNeverStored() throws Exception {
        plugin.handlePostInstall(113241400, "DCEE");
        assertEquals("true", edrParam("EDR_ARW_GRACE_ELIGIBLE"));

        // A stored false must survive the next run, because the step only writes when the param is
        // absent.
        sql("UPDATE EDRParams SET PARAM_VALUE = 'false' WHERE PARAM_NAME = 'EDR_ARW_GRACE_ELIGIBLE'");
        plugin.handlePostInstall(113241400, "DCEE");
        assertEquals("false", edrParam("EDR_ARW_GRACE_ELIGIBLE"));
    }

    @Test
    void oneDownloadWithUpToThreeUrlsIsMappedAndAnyOtherShapeWiped() throws Exception {
        // One download with three URLs.
        sql("INSERT INTO EDRFileDownload VALUES (5, 'agent.zip')",
            "INSERT INTO EDRDownloadUrl VALUES (1, 'http://localhost/a'), (2, 'http://localhost/b'), (3, 'http://localhost/c')");
        plugin.migrateFileDownloadEntry("DCEE");
        // Each URL is mapped to download 5.
        assertEquals(List.of("5|1", "5|2", "5|3"), rows("SELECT * FROM EDRDownloadMapping ORDER BY 2"));

        // A fourth URL puts the tables outside the shape the step maps.
        sql("DELETE FROM EDRDownloadMapping", "INSERT INTO EDRDownloadUrl VALUES (4, 'http://localhost/d')");
        plugin.migrateFileDownloadEntry("DCEE");
        // With four URLs nothing is mapped, and both source tables are emptied.
        assertEquals(List.of(), rows("SELECT * FROM EDRDownloadMapping"));
        assertEquals(List.of(), rows("SELECT * FROM EDRFileDownload"));
        assertEquals(List.of(), rows("SELECT * FROM EDRDownloadUrl"));
    }

    @Test
    void behaviourIdsFollowTheIoaMapOnEveryPage() throws Exception {
        // There are 250 rows: 249 with IOA 77, which maps to 9001, and one with 78, which has no
        // behaviour.
        sql("INSERT INTO EDRBehaviour VALUES (9001, 77, 'IOA')",
            "INSERT INTO EDRProcessBehaviour SELECT X, 77 FROM SYSTEM_RANGE(1, 249)",
            "INSERT INTO EDRProcessBehaviour VALUES (250, 78)");
        plugin.updateBehaviourIoaId("DCEE");

        // All 249 rows of 77 get 9001, and 78 stays as it is.
        assertEquals(List.of("78|1", "9001|249"),
            rows("SELECT PROCESS_BEHAVIOUR_ID, COUNT(*) FROM EDRProcessBehaviour GROUP BY PROCESS_BEHAVIOUR_ID ORDER BY 1"));
        // The flag marks the IOA migration done.
        assertEquals("true", edrParam("EDRIOAMigrationStatus"));
    }

    @Test
    void cloudFilesUnderTheServerHomeAreDeleted(@TempDir Path serverHome) throws Exception {
        System.setProperty("server.home", serverHome.toString());
        Path conf = serverHome.resolve("conf"), edr = conf.resolve("EDR");
        // The first list holds the files the cleanup deletes. The second holds neighbours in the
        // same folders that must stay.
        List<Path> cloudFiles = Arrays.asList(conf.resolve("isu/update.zip"), edr.resolve("gridadmin/grid.json"),
            edr.resolve("bean.xml"), edr.resolve("Queue/edr-event-data.json"), conf.resolve("productresource.properties"));
        List<Path> otherFiles = Arrays.asList(conf.resolve("server.properties"), edr.resolve("Queue/other.json"));
        for (Path file : (Iterable<Path>) Stream.concat(cloudFiles.stream(), otherFiles.stream())::iterator) {
            Files.createDirectories(file.getParent());
            Files.createFile(file);
        }
        // Any product name: this step does not check it.
        plugin.handlePostInstall(113243400, "DC");

        // The isu and gridadmin folders go entirely, not just their files.
        assertFalse(Files.exists(conf.resolve("isu")));
        assertFalse(Files.exists(edr.resolve("gridadmin")));
        cloudFiles.forEach(file -> assertFalse(Files.exists(file), file.toString()));
        otherFiles.forEach(file -> assertTrue(Files.exists(file), file.toString()));
        // Value 2 is stored once the cleanup has run.
        assertEquals("2", edrParam("EDRCloudFilesCleanup"));
    }
}
