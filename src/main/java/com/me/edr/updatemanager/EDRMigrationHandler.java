/*
 * Copies legacy EDR data into new tables in batches through the persistence layer.
 * migrateIncidentTable pages the incident table chosen by EDRMigrationUtil in ascending
 * INCIDENT_ID order. It writes one MEEDRIncident row per source row and returns a map from each
 * old INCIDENT_ID to the value read from the new row's INCIDENT_ID. That map must then be passed
 * to migrateIncidentActionMapping and migrateAlertMapping, so both run after it. Each of them
 * rewrites incident keys through the map and drops rows whose incident was not migrated, while
 * migrateMetaDataInfo needs no map and copies MetaData in one unpaged read.
 */
package com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class EDRMigrationHandler
{
    long customerID;
    /**
     * Page size for the three paged loops, so at most this many source rows are fetched and
     * written per batch.
     */
    public static final int INCIDENT_THRESHOLD = 10000;

    /**
     * The Long argument is unboxed into the primitive field, so passing null throws
     * NullPointerException here.
     */
    public EDRMigrationHandler(final Long customerID) throws DataAccessException
    {
        this.customerID = customerID;
    }

    /**
     * Repeats a paged read until a page comes back empty and hands each non-empty page to
     * migrateIncidentData, which writes the new rows and fills incidentMap; the map returned is
     * the one filled across every page.
     */
    public HashMap<Object, Object> migrateIncidentTable() throws DataAccessException
    {
        EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Initiating INCIDENT Table Migration");

        final HashMap<Object, Object> incidentMap = new HashMap<>();

        // Each query uses the current offset with the fixed limit, so the offset takes the values
        // 1, 10001, 20001 and so on.
        int offset = 1;

        final int limit = INCIDENT_THRESHOLD;

        while (true)
        {
            final SelectQuery query = getIncidentTableSQ();
            query.setRange(new Range(offset, limit));
            // A fixed ascending sort on INCIDENT_ID gives every page the same row order, so
            // consecutive windows line up instead of depending on whatever order the database
            // returns.
            query.addSortColumn(new SortColumn(EDRMigrationUtil.getInstance().getIncidentTableName(), "INCIDENT_ID", true));

            final DataObject incidentDO = SyMUtil.getPersistence().get(query);

            // An empty page ends the loop; on an empty source table the first query stops it, and
            // an empty map is returned with nothing written.
            if (incidentDO.getRows(EDRMigrationUtil.getInstance().getIncidentTableName()).hasNext())
            {
                // The offset is advanced before the page is migrated; a DataAccessException from
                // the write leaves the loop and ends the whole migration with the earlier pages
                // already stored.
                offset += limit;

                migrateIncidentData(incidentDO, incidentMap);
            }
            else
            {
                break;
            }
        }
        return incidentMap;
    }

    /**
     * Builds one MEEDRIncident row per source row, copying the listed columns one to one, records
     * the old-to-new id pair in incidentMap, and adds all rows of the page with a single
     * persistence call.
     */
    private void migrateIncidentData(final DataObject incidentDO, final HashMap<Object, Object> incidentMap) throws DataAccessException
    {
        EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Migrating the INCIDENT to EDRINCIDENT");

        final WritableDataObject object = new WritableDataObject();

        final Iterator<Row> incidentItr = incidentDO.getRows(EDRMigrationUtil.getInstance().getIncidentTableName());

        while (incidentItr.hasNext())
        {
            final Row incidentRow = incidentItr.next();

            final Row edrIncidentRow = new Row("MEEDRIncident");

            // Maps the old incident id to the new row's generated id
            incidentMap.put(incidentRow.getLong("INCIDENT_ID"), edrIncidentRow.get("INCIDENT_ID"));

            edrIncidentRow.set("NAME", incidentRow.getString("NAME"));

            edrIncidentRow.set("REMARKS", incidentRow.getString("REMARKS"));

            edrIncidentRow.set("INCIDENT_STATUS", incidentRow.getInt("INCIDENT_STATUS"));

            edrIncidentRow.set("TICKET_STATUS", incidentRow.getInt("TICKET_STATUS"));

            edrIncidentRow.set("TYPE", incidentRow.getInt("TYPE"));

            edrIncidentRow.set("MULTIPLE_DETECTION_SOURCE", incidentRow.getString("MULTIPLE_DETECTION_SOURCE"));

            edrIncidentRow.set("STORY_VIEW_COUNT", incidentRow.getInt("STORY_VIEW_COUNT"));

            edrIncidentRow.set("CUSTOMER_ID", incidentRow.getLong("CUSTOMER_ID"));

            edrIncidentRow.set("FIRST_COMPONENT_ID", incidentRow.getLong("FIRST_COMPONENT_ID"));

            edrIncidentRow.set("PROCESS_ID", incidentRow.getLong("PROCESS_ID"));

            edrIncidentRow.set("FIRST_OCCURRENCE_TIME", incidentRow.getLong("FIRST_OCCURRENCE_TIME"));

            edrIncidentRow.set("LAST_OCCURRENCE_TIME", incidentRow.getLong("LAST_OCCURRENCE_TIME"));

            edrIncidentRow.set("LAST_UPDATED_TIME", incidentRow.getLong("LAST_UPDATED_TIME"));

            edrIncidentRow.set("LAST_MODIFIED_BY", incidentRow.getLong("LAST_MODIFIED_BY"));

            edrIncidentRow.set("ALERT_RAISED_TIME", incidentRow.getLong("ALERT_RAISED_TIME"));

            object.addRow(edrIncidentRow);
        }

        if (!object.isEmpty())
        {
            SyMUtil.getPersistence().add(object);
        }
    }

    /**
     * Selects every column of the incident table; the table name is resolved on each call, so it
     * follows CustomerInfoUtil.isSAS() at the time the query is built.
     */
    private SelectQuery getIncidentTableSQ()
    {
        final SelectQuery incidentQuery = new SelectQueryImpl(Table.getTable(EDRMigrationUtil.getInstance().getIncidentTableName()));

        incidentQuery.addSelectColumn(new Column(EDRMigrationUtil.getInstance().getIncidentTableName(), "*"));

        return incidentQuery;
    }

    private SelectQuery getIncidentActionTableSQ()
    {
        final SelectQuery incidentActionQuery = new SelectQueryImpl(Table.getTable("EDRIncidentAction"));

        incidentActionQuery.addSelectColumn(new Column("EDRIncidentAction", "*"));

        return incidentActionQuery;
    }

    private SelectQuery getIncidentAlertMappingTableSQ()
    {
        final SelectQuery incidentAlertQuery = new SelectQueryImpl(Table.getTable("IncidentAlertMapping"));

        incidentAlertQuery.addSelectColumn(new Column("IncidentAlertMapping", "*"));

        return incidentAlertQuery;
    }

    private SelectQuery getMetaDataTableSQ()
    {
        final SelectQuery metaDataTableSQ = new SelectQueryImpl(Table.getTable("MetaData"));

        metaDataTableSQ.addSelectColumn(new Column("MetaData", "*"));

        return metaDataTableSQ;
    }

    /**
     * Copies EDRIncidentAction rows into EDRIncidentMitigation using the same paging as
     * migrateIncidentTable; incidentMap must already hold the ids produced by
     * migrateIncidentTable, or every row is skipped.
     */
    public void migrateIncidentActionMapping(final HashMap<Object, Object> incidentMap) throws DataAccessException
    {
        int offset = 1;

        final int limit = INCIDENT_THRESHOLD;

        while (true)
        {
            final SelectQuery query = getIncidentActionTableSQ();

            query.setRange(new Range(offset, limit));

            query.addSortColumn(new SortColumn("EDRIncidentAction", "INCIDENT_ID", true));

            final DataObject incidentActionDO = SyMUtil.getPersistence().get(query);

            if (incidentActionDO.getRows("EDRIncidentAction").hasNext())
            {
                offset += limit;

                migrateIncidentActionData(incidentActionDO, incidentMap);
            }
            else
            {
                break;
            }
        }
    }

    private void migrateIncidentActionData(final DataObject incidentActionDO, final HashMap<Object, Object> incidentMap) throws DataAccessException
    {
        EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Migrating the INCIDENT to EDRINCIDENTACTIONDATA");

        final WritableDataObject object = new WritableDataObject();

        final Iterator<Row> incidentActionItr = incidentActionDO.getRows("EDRIncidentAction");

        while (incidentActionItr.hasNext())
        {
            final Row incidentActionRow = incidentActionItr.next();

            // Action rows whose old INCIDENT_ID has no entry in the map are dropped without
            // logging; for mapped rows the incident key is replaced by the new id, and only the
            // four action flags are copied.
            if (incidentMap.containsKey(incidentActionRow.getLong("INCIDENT_ID")))
            {
                final Row incidentMitigationRow = new Row("EDRIncidentMitigation");

                incidentMitigationRow.set("INCIDENT_ID", incidentMap.get(incidentActionRow.getLong("INCIDENT_ID")));

                incidentMitigationRow.set("KILL", incidentActionRow.getInt("KILL"));

                incidentMitigationRow.set("CLEAN_UP", incidentActionRow.getInt("CLEAN_UP"));

                incidentMitigationRow.set("RESTORE", incidentActionRow.getInt("RESTORE"));

                incidentMitigationRow.set("QUARANTINE", incidentActionRow.getInt("QUARANTINE"));

                object.addRow(incidentMitigationRow);
            }

        }

        if (!object.isEmpty())
        {
            SyMUtil.getPersistence().add(object);
        }
    }

    /**
     * Copies IncidentAlertMapping rows into EDRIncidentAlertMapping with the same paging, ordered
     * by ALERT_UNIQUE_VALUE_ID, and likewise needs the map filled by migrateIncidentTable.
     */
    public void migrateAlertMapping(final HashMap<Object, Object> incidentMap) throws DataAccessException
    {
        int offset = 1;

        final int limit = INCIDENT_THRESHOLD;

        while (true)
        {
            final SelectQuery query = getIncidentAlertMappingTableSQ();

            query.addSortColumn(new SortColumn("IncidentAlertMapping", "ALERT_UNIQUE_VALUE_ID", true));

            query.setRange(new Range(offset, limit));

            final DataObject incidentAlertDO = SyMUtil.getPersistence().get(query);

            if (incidentAlertDO.getRows("IncidentAlertMapping").hasNext())
            {
                offset += limit;

                migrateIncidentAlertData(incidentAlertDO, incidentMap);
            }
            else
            {
                break;
            }
        }
    }

    private void migrateIncidentAlertData(final DataObject incidentAlertDO, final HashMap<Object, Object> incidentMap) throws DataAccessException
    {
        EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Migrating the INCIDENT to EDRINCIDENTALERTDATA");

        final WritableDataObject object = new WritableDataObject();

        final Iterator<Row> incidentAlertItr = incidentAlertDO.getRows("IncidentAlertMapping");

        while (incidentAlertItr.hasNext())
        {
            final Row incidentAlertRow = incidentAlertItr.next();

            // As with actions, alerts of incidents absent from the map are skipped; ALERT_ID and
            // REASON are copied unchanged, and INCIDENT_ID is rewritten to the new id.
            if (incidentMap.containsKey(incidentAlertRow.getLong("INCIDENT_ID")))
            {
                final Row edrIncidentAlertRow = new Row("EDRIncidentAlertMapping");

                edrIncidentAlertRow.set("INCIDENT_ID", incidentMap.get(incidentAlertRow.getLong("INCIDENT_ID")));

                edrIncidentAlertRow.set("ALERT_ID", incidentAlertRow.getLong("ALERT_ID"));

                edrIncidentAlertRow.set("REASON", incidentAlertRow.getInt("REASON"));

                object.addRow(edrIncidentAlertRow);
            }
        }

        if (!object.isEmpty())
        {
            SyMUtil.getPersistence().add(object);
        }
    }

    /**
     * Reads the whole MetaData table in one unpaged query and copies each row into EDRMetaData, so
     * memory use grows with the table size; it does not use incidentMap and depends on no other
     * step.
     */
    public void migrateMetaDataInfo() throws DataAccessException
    {
        EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Migrating the METADATA to EDRMETADATA");

        final WritableDataObject object = new WritableDataObject();

        final DataObject metaDataDO = SyMUtil.getPersistence().get(getMetaDataTableSQ());

        final Iterator<Row> metaDataDOItr = metaDataDO.getRows("MetaData");

        while (metaDataDOItr.hasNext())
        {
            final Row metaDataRow = metaDataDOItr.next();

            final Row edrMetaDataRow = new Row("EDRMetaData");

            edrMetaDataRow.set("FILE_KEY", metaDataRow.getString("FILE_KEY"));

            edrMetaDataRow.set("FILE_NAME", metaDataRow.getString("FILE_NAME"));

            edrMetaDataRow.set("FILE_PATH", metaDataRow.getString("FILE_PATH"));

            edrMetaDataRow.set("MODIFIED_TIME", metaDataRow.getLong("MODIFIED_TIME"));

            edrMetaDataRow.set("MODIFIED_TIME", metaDataRow.getLong("MODIFIED_TIME"));

            edrMetaDataRow.set("CUSTOMER_ID", metaDataRow.getLong("CUSTOMER_ID"));

            object.addRow(edrMetaDataRow);
        }

        if (!object.isEmpty())
        {
            SyMUtil.getPersistence().add(object);
        }
    }
}
