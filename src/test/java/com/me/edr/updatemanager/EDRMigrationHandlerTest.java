/*
 * Checks the incident and meta data migrations. Incidents move into MEEDRIncident with new ids,
 * and their actions and alert mappings are carried to those ids in EDRIncidentMitigation and
 * EDRIncidentAlertMapping. In SaaS mode, incidents are read from EDRIncident instead of Incident.
 * MetaData rows are copied unchanged into EDRMetaData.
 */
package com.me.edr.updatemanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class EDRMigrationHandlerTest extends MigrationTestBase {

    @Test
    void incidentsMoveWithTheirActionsAndAlertsToTheNewIds() throws Exception {
        // Incident 502 is inserted before 501. The expected order by the new INCIDENT_ID puts
        // Suspicious (501) first, so the new ids follow the old ids' order. Actions of 999 and the
        // alert of 998 belong to no incident.
        sql("INSERT INTO Incident VALUES (502, 'Ransomware', 'r', 1, 0, 1, 'AV', 3, 1, 41, 42, 10, 20, 30, 7, 40),"
                + " (501, 'Suspicious', 's', 2, 1, 2, 'ML', 1, 1, 31, 32, 11, 21, 31, 8, 41)",
            "INSERT INTO EDRIncidentAction (INCIDENT_ID, KILL, CLEAN_UP, RESTORE, QUARANTINE) VALUES (501, 1, 0, 1, 0), (999, 1, 1, 1, 1)",
            "INSERT INTO IncidentAlertMapping (INCIDENT_ID, ALERT_ID, REASON) VALUES (502, 12, 1), (998, 13, 2)");
        plugin.initiateIncidentMigration("DCEE");

        // Every other column is copied as it was, as the two full rows show.
        assertEquals(List.of("Suspicious|s|2|1|2|ML|1|1|31|32|11|21|31|8|41", "Ransomware|r|1|0|1|AV|3|1|41|42|10|20|30|7|40"),
            rows("SELECT NAME, REMARKS, INCIDENT_STATUS, TICKET_STATUS, TYPE, MULTIPLE_DETECTION_SOURCE, STORY_VIEW_COUNT, CUSTOMER_ID,"
                + " FIRST_COMPONENT_ID, PROCESS_ID, FIRST_OCCURRENCE_TIME, LAST_OCCURRENCE_TIME, LAST_UPDATED_TIME, LAST_MODIFIED_BY,"
                + " ALERT_RAISED_TIME FROM MEEDRIncident ORDER BY INCIDENT_ID"));
        // Those of an incident that was not migrated are dropped.
        assertEquals(List.of("Suspicious|1|0|1|0"), rows("SELECT i.NAME, m.KILL, m.CLEAN_UP, m.RESTORE, m.QUARANTINE"
            + " FROM EDRIncidentMitigation m LEFT JOIN MEEDRIncident i ON i.INCIDENT_ID = m.INCIDENT_ID"));
        // The alert of 502 follows Ransomware to its new id. The LEFT JOIN would show a null name
        // for a mapping left pointing at no incident.
        assertEquals(List.of("Ransomware|12|1"), rows("SELECT i.NAME, a.ALERT_ID, a.REASON"
            + " FROM EDRIncidentAlertMapping a LEFT JOIN MEEDRIncident i ON i.INCIDENT_ID = a.INCIDENT_ID"));
    }

    @Test
    void sasModeMigratesTheIncidentsOfEDRIncident() throws Exception {
        System.setProperty("sas", "true");
        // Each source table gets one incident, so the name that arrives shows which table was
        // read.
        sql("INSERT INTO Incident (INCIDENT_ID, NAME) VALUES (1, 'On premises')",
            "INSERT INTO EDRIncident (INCIDENT_ID, NAME) VALUES (2, 'Cloud')");
        plugin.initiateIncidentMigration("DCEE");

        assertEquals(List.of("Cloud"), rows("SELECT NAME FROM MEEDRIncident"));
    }

    @Test
    void metaDataIsCopiedIntoEDRMetaData() throws Exception {
        // Two rows with distinct keys, so the copy is checked column by column.
        sql("INSERT INTO MetaData VALUES ('policy', 'policy.json', 'EDR/policy.json', 5, 1), ('rules', 'rules.json', 'EDR/rules.json', 6, 2)");
        plugin.initiateMetaDataMigration("DCEE");

        assertEquals(List.of("policy|policy.json|EDR/policy.json|5|1", "rules|rules.json|EDR/rules.json|6|2"),
            rows("SELECT * FROM EDRMetaData ORDER BY FILE_KEY"));
    }
}
