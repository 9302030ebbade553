/*
 * Runs one-time EDR migrations after an install, choosing steps by comparing the given build
 * number against fixed thresholds. handlePostInstall is the only entry point that sequences the
 * steps. Each step either hands off to a migration handler built for the default customer or runs
 * its own select, update or delete queries through SyMUtil persistence. Many steps act only when
 * the product name contains "DCEE". Some steps record their outcome in EDR parameters. The class
 * keeps no state apart from its lazily created shared instance, so the steps share only the
 * database and the files under the server's conf directory.
 */
package com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRCacheUtil;
import com.me.edr.core.util.EDRDBUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.core.util.EDRParamHandler;

import edr.core.com.me.edr.updatemanager.EDRSEComputerDataMigrationHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

public class MEEDRMigrationServicePlugin {

    private static MEEDRMigrationServicePlugin edrMigrationServicePlugin = null;

    /**
     * Creates the shared instance on first call and returns that same object afterwards; the
     * instance has no fields, so every method works only on data it reads itself.
     */
    public static MEEDRMigrationServicePlugin getInstance() {
        if (edrMigrationServicePlugin == null) {
            edrMigrationServicePlugin = new MEEDRMigrationServicePlugin();
        }
        return edrMigrationServicePlugin;
    }

    /**
     * Applies the PPM migrations that are due for the given build number.
     */
    public void handlePostInstall(int buildNo, String productName) throws Exception {
        // The promo-licence step runs on every call, whatever the build number.
        modifyEDRAddonPromoLicense(productName);
        // Each block runs when buildNo is below its threshold, so older builds run more blocks, in
        // the order written. For example, 113241000 skips every block up to and including the
        // 113240401 check. It then runs the incident and metadata, NGAV-tour, resource,
        // file-download and IOA blocks, and skips cloud cleanup because it is below 113241001. A
        // step that throws stops all later steps.
        if (buildNo < 112233001) {
            removeOldEDRBinaryChecksum();
        }
        if (buildNo < 112233901) {
            initiateExclusionMigration(productName);
            cleanEDROldAlertsBeforeNGAV();
        }
        if (buildNo < 112234101) {
            // For builds below 112234101 this runs here and again in the 113241401 block.
            updateNGAVUserParamsForTour(productName);
        }
        if (buildNo < 113240401) {
            addonStatusDataMigration(productName);
        }
        if (buildNo < 113241201) {
            initiateIncidentMigration(productName);
            initiateMetaDataMigration(productName);
        }
        if (buildNo < 113241401) {
            updateNGAVUserParamsForTour(productName);
            // The grace flag is added only when it has never been set, so an existing value, even
            // "false", is kept.
            if (productName.contains("DCEE") && null == EDRParamHandler.getInstance().getEDRParam("EDR_ARW_GRACE_ELIGIBLE")) {
                EDRParamHandler.getInstance().addOrUpdateEDRParams("EDR_ARW_GRACE_ELIGIBLE", "true");
            }
        }
        // This range and the ones below also have a lower bound, so builds older than that bound
        // skip these steps.
        if (buildNo >= 113240605 && buildNo < 113241601) {
            migrateResources(productName);
        }

        if (buildNo >= 112233801 && buildNo < 113243201) {
            migrateFileDownloadEntry(productName);
        }
        // Update EDRProcessBehaviour ids based on IOA_ID
        if (buildNo < 113243401) {
            updateBehaviourIoaId(productName);
        }

        //Clear already downloaded cloud files
        if (buildNo >= 113241001 && buildNo < 113243501) {
            clearCloudFiles(buildNo);
        }
    }

    public void updateNGAVUserParamsForTour(String productName) {
        try {
            // Any exception from the user-parameter update is logged and swallowed, so
            // handlePostInstall goes on with its next step.
            if (productName.contains("DCEE")) {
                SyMUtil.updateUserParamForAllUsers("EDR_NGEN_AV_INTRODUCED", "true");
            }
        } catch (Exception e) {
            EDRLogger.MIGRATION_LOGGER.log(Level.SEVERE, "Error while applying PPM for EDR(NGEN AV)", e);
        }
    }

    /**
     * Resets the promo status to "1" unless it already holds "2" or "3". For example, null, "" or
     * "4" become "1", while "2" stays "2". If reading the parameter throws, the status is also
     * forced to "1".
     */
    private void modifyEDRAddonPromoLicense(String productName) {
        String EDR_PROMO_ADDON_STATUS = "EDR_PROMO_ADDON_STATUS";
        String CHECK_PROMO_STATUS = "1";
        String ENABLE_ON_START = "2";
        String PROMO_UNAVAILABLE = "3";
        if (productName.contains("DCEE")) {
            try {
                String currentPromoStatus = SyMUtil.getSyMParameter(EDR_PROMO_ADDON_STATUS);
                if (currentPromoStatus == null || currentPromoStatus.isEmpty()) {
                    SyMUtil.updateSyMParameter(EDR_PROMO_ADDON_STATUS, CHECK_PROMO_STATUS);
                } else {
                    if (!currentPromoStatus.equals(PROMO_UNAVAILABLE) && !currentPromoStatus.equals(ENABLE_ON_START)) {
                        SyMUtil.updateSyMParameter(EDR_PROMO_ADDON_STATUS, CHECK_PROMO_STATUS);
                    }
                }
            } catch (Exception exp) {
                // This write is outside the try, so an exception here propagates to
                // handlePostInstall.
                SyMUtil.updateSyMParameter(EDR_PROMO_ADDON_STATUS, CHECK_PROMO_STATUS);
            }
        }
    }
    
    private void initiateExclusionMigration(String productName) throws Exception {
        if (productName.contains("DCEE")) {
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Starting EDR PPM ");
            // Exceptions from the exclusion handler are not caught here and abort the remaining
            // post-install steps.
            EDRExclusionMigrationHandler exclusionMigrationHandler = new EDRExclusionMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
            exclusionMigrationHandler.executeEDRPatch();
        }
    }

    //Change the Addon Status Column Entry
    public void addonStatusDataMigration(String productName) throws Exception {
        if (productName.contains("DCEE")) {
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Starting EDR PPM");
            EDRAddonStatusMigrationHandler addonStatusMigrationHandler = new EDRAddonStatusMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
            addonStatusMigrationHandler.migrateAddonStatus();
        }
    }

    public void migrateFileDownloadEntry(String productName) throws Exception {
        if (productName.contains("DCEE")) {
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Starting EDR PPM");
            migrateIntoEDRFileDownloadMapping();
        }
    }

    public void initiateIncidentMigration(String productName) throws Exception {
        try {
            if (productName.contains("DCEE")) {
                EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Starting EDR PPM ");
                EDRMigrationHandler edrMigrationHandler = new EDRMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
                // The map returned by the incident-table migration feeds the two mapping
                // migrations that follow, so this call must run first.
                HashMap<Object, Object> incidentMap = edrMigrationHandler.migrateIncidentTable();
                edrMigrationHandler.migrateIncidentActionMapping(incidentMap);
                edrMigrationHandler.migrateAlertMapping(incidentMap);
            }
        } catch (Exception exception) {
            EDRLogger.MIGRATION_LOGGER.log(Level.SEVERE, "Error while applying PPM for initiateIncidentMigration", exception);
            // The original cause is only logged above; the rethrown exception carries just this
            // message.
            throw new Exception("Exception in EDR PPM Incident Migration");
        }
    }

    public void initiateMetaDataMigration(String productName) throws Exception {
        try {
            if (productName.contains("DCEE")) {
                EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Starting EDR PPM ");
                EDRMigrationHandler edrMigrationHandler = new EDRMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
                edrMigrationHandler.migrateMetaDataInfo();
            }
        } catch (Exception exception) {
            EDRLogger.MIGRATION_LOGGER.log(Level.SEVERE, "Error while applying PPM for initiateMetaDataMigration", exception);
            throw new Exception("Exception in EDR PPM InitiateMetaDataMigration");
        }
    }

    public void migrateResources(String productName) throws Exception {
        if (productName.contains("DCEE")) {
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Starting EDR PPM");
            EDRSEComputerDataMigrationHandler computerDataMigrationHandler = new EDRSEComputerDataMigrationHandler(CustomerInfoUtil.getInstance().getDefaultCustomer());
            computerDataMigrationHandler.migrateData();
        }
    }

    private void removeOldEDRBinaryChecksum() throws Exception {
        EDRLogger.MIGRATION_LOGGER.log(Level.INFO,"Entering into removeOldEDRBinaryChecksum() of SecurityAddonHandlerPlugin");
        // The three criteria differ only in the archive name matched against DOWNLOAD_URL; they
        // are ORed so one delete removes rows for any of them.
        Criteria edrComponentCriteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), "edrComponent.zip",12, false);
        Criteria standalone32Criteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), "Standalone32.zip",12, false);
        Criteria standalone64Criteria = new Criteria(new Column("ChecksumValues", "DOWNLOAD_URL"), "Standalone64.zip",12, false);
        DeleteQuery delQ = new DeleteQueryImpl("ChecksumValues");
        delQ.setCriteria(edrComponentCriteria.or((standalone32Criteria.or(standalone64Criteria))));
        SyMUtil.getPersistenceLite().delete(delQ);
        EDRLogger.MIGRATION_LOGGER.log(Level.INFO,"Exiting into removeOldEDRBinaryChecksum() of SecurityAddonHandlerPlugin");
    }

    /**
     * Clean Old ML and Behaviour Alerts before NGAV
     *
     * @throws java.lang.Exception
     */
    public void cleanEDROldAlertsBeforeNGAV() throws Exception {
        // Process events are cleared before incidents, and a failure in the first delete skips the
        // second. Either failure is logged at INFO and rethrown as a generic exception.
        try {
            cleanEDRProcessEvent();
            cleanEDRIncidents();
        } catch (Exception exception) {
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Exception in cleaning old ML and Behaviour alerts before NGAV : {0}", exception);
            throw new Exception("Exception in  cleanEDROldAlertsBeforeNGAV");
        }
    }

    public void cleanEDRProcessEvent() throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("EDRProcessEvent");
        // Rows to delete are found by chaining EDRProcessEvent through ProcessEventToSusEvent and
        // EDRSuspiciousEvent to IncidentAlertMapping, where a suspicious event's SUP_EVENT_ID
        // matches the mapping's ALERT_ID. This lets the filter test the mapping's REASON.
        deleteQuery.addJoin(new Join("EDRProcessEvent", "ProcessEventToSusEvent", new String[]{"PROCESS_EVENT_ID"}, new String[]{"PROCESS_EVENT_ID"}, 2));
        deleteQuery.addJoin(new Join("ProcessEventToSusEvent", "EDRSuspiciousEvent", new String[]{"SUP_EVENT_ID"}, new String[]{"SUP_EVENT_ID"}, 2));
        deleteQuery.addJoin(new Join("EDRSuspiciousEvent", "IncidentAlertMapping", new String[]{"SUP_EVENT_ID"}, new String[]{"ALERT_ID"}, 2));
        // Matches REASON not equal to 1 (operator 1 is not-equal, value 1), the non-ransomware
        // alerts.
        Criteria notRansomwareCriteria = new Criteria(new Column("IncidentAlertMapping", "REASON"), 1, 1);
        deleteQuery.setCriteria(notRansomwareCriteria);
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    public void cleanEDRIncidents() throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("MEEDRIncident");
        // Deletes every incident whose TYPE is not 1, the same criterion style as the
        // process-event cleanup.
        Criteria notRansomwareCriteria = new Criteria(new Column("MEEDRIncident", "TYPE"), 1, 1);
        deleteQuery.setCriteria(notRansomwareCriteria);
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    //Behaviour ID changes IOA
    public void updateBehaviourIoaId(String productName) throws DataAccessException {
        if (productName.contains("DCEE")) {
            // The map is keyed by the old behaviour id as a string and gives the replacement id as
            // a string.
            HashMap<String, String> edrIoaMap = EDRCacheUtil.getInstance().getIOABehaviourIdMap();
            // Pages of 100 rows are read at offsets 1, 101, 201 and so on until a page comes back
            // empty. Sorting on BEHAVIOUR_ID, a column the migration does not change, keeps page
            // order stable while PROCESS_BEHAVIOUR_ID values are rewritten.
            for (int offset = 1, limit = 100;; offset += limit) {
                SelectQuery query = new SelectQueryImpl(new Table("EDRProcessBehaviour"));
                query.addSelectColumn(new Column("EDRProcessBehaviour", "*"));
                query.setRange(new Range(offset, limit));
                query.addSortColumn(new SortColumn("EDRProcessBehaviour", "BEHAVIOUR_ID", true));
                DataObject processBehaviourDO = SyMUtil.getPersistence().get(query);
                if (!processBehaviourDO.getRows("EDRProcessBehaviour").hasNext()) {
                    break;
                }
                migrateProcessBehaviourData(processBehaviourDO, edrIoaMap);
            }
            // The completion flag is set only after every page is processed; an exception from any
            // page leaves it unset.
            EDRParamHandler.getInstance().addOrUpdateEDRParams("EDRIOAMigrationStatus", Boolean.TRUE.toString());
        }
    }

    /**
     * Replaces each row's PROCESS_BEHAVIOUR_ID with its mapped value, or keeps the old value when
     * the map has no entry. For example, with the map {"42":"1007"}, id 42 becomes 1007 and id 43
     * stays 43. Rows with a null id are left alone. The whole page is written back in one update.
     */
    private void migrateProcessBehaviourData(DataObject processBehaviourDO, HashMap<String, String> edrIoaMap) throws DataAccessException {
        Iterator<Row> processBehaviourItr = processBehaviourDO.getRows("EDRProcessBehaviour");

        while (processBehaviourItr.hasNext()) {
            Row processBehaviourRow = processBehaviourItr.next();
            Long behaviourId = processBehaviourRow.getLong("PROCESS_BEHAVIOUR_ID");
            if (behaviourId != null) {
                String behaviourPkId = edrIoaMap.get(String.valueOf(behaviourId));
                if (behaviourPkId == null) {
                    behaviourPkId = String.valueOf(behaviourId);
                }
                // Long.valueOf throws NumberFormatException if a mapped value is not numeric,
                // which fails the whole migration.
                processBehaviourRow.set("PROCESS_BEHAVIOUR_ID", Long.valueOf(behaviourPkId));
                processBehaviourDO.updateRow(processBehaviourRow);
            }
        }
        SyMUtil.getPersistence().update(processBehaviourDO);
    }

    /**
     * Links the single download entry to each stored URL in EDRDownloadMapping when the data fits
     * that shape, and otherwise empties both source tables. For example, 1 download and 2 URLs
     * give two mapping rows. With 0 or 2 downloads, or 1 download and 4 URLs, both tables are
     * cleared instead. Exceptions are logged at INFO and not rethrown.
     */
    public void migrateIntoEDRFileDownloadMapping() {
        try {
            Criteria criteria = null;
            WritableDataObject object = new WritableDataObject();
            SelectQuery fileDownloadQuery = new SelectQueryImpl(Table.getTable("EDRFILEDOWNLOAD"));
            fileDownloadQuery.addSelectColumn(new Column("EDRFILEDOWNLOAD", "DOWNLOAD_ID").count());
            SelectQuery downloadUrlQuery = new SelectQueryImpl(Table.getTable("EDRDOWNLOADURL"));
            downloadUrlQuery.addSelectColumn(new Column("EDRDOWNLOADURL", "URL_ID").count());
            int fileDownloadCount = DBUtil.getRecordCount(fileDownloadQuery);
            int downloadUrlCount = DBUtil.getRecordCount(downloadUrlQuery);
            // Exactly one download row is required because its DOWNLOAD_ID is paired with every
            // URL row.
            if (fileDownloadCount == 1 && downloadUrlCount <= 3) {
                DataObject fileDownloadDataObject = EDRDBUtil.getPersistenceLite().get("EDRFILEDOWNLOAD", criteria);
                DataObject downloadUrlDataObject = EDRDBUtil.getPersistenceLite().get("EDRDOWNLOADURL", criteria);
                Row fileDownloadRow = fileDownloadDataObject.getRow("EDRFILEDOWNLOAD");
                Long downloadId = fileDownloadRow.getLong("DOWNLOAD_ID");
                Iterator rowItr = downloadUrlDataObject.getRows("EDRDOWNLOADURL");
                while (rowItr.hasNext()) {
                    Row downloadUrlRow = (Row) rowItr.next();
                    Row newRow = new Row("EDRDownloadMapping");
                    newRow.set("DOWNLOAD_ID", downloadId);
                    newRow.set("URL_ID", downloadUrlRow.getLong("URL_ID"));
                    object.addRow(newRow);
                }
                // All mapping rows are collected in one data object and added in a single call.
                SyMUtil.getPersistenceLite().add(object);
            } else {
                // Deleting the values from the tables
                clearEDRFileDownload();
                clearEDRDownloadUrl();

            }

        } catch (Exception e) {
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Exception in migrateIntoEDRFileDownloadMapping : {0}", e);
        }
    }
    
    public void clearEDRFileDownload() throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("EDRFILEDOWNLOAD");
        SyMUtil.getPersistence().delete(deleteQuery);
    }

    public void clearEDRDownloadUrl() throws Exception {
        DeleteQuery deleteQuery = new DeleteQueryImpl("EDRDOWNLOADURL");
        SyMUtil.getPersistence().delete(deleteQuery);
    }
    
    /**
     * Deletes four directories and then thirteen files under the server's conf and conf/EDR
     * directories, skipping and logging any path that is absent. It records the result in
     * EDRCloudFilesCleanup. No exception leaves the method despite the throws clause.
     */
    public void clearCloudFiles(int buildNo) throws Exception {
        try{
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "[MEEDRMigrationServicePlugin] Initiated cloud files clearing : build version : {0}",new Object[]{buildNo});
            String confPath = ApiFactoryProvider.getUtilAccessAPI().getServerHome()+ File.separator + "conf";
            String edrConfPath = confPath + File.separator+ "EDR";
            String[] cloudDirs = { confPath + File.separator + "isu",
                                               edrConfPath + File.separator + "cdn",
                                               edrConfPath + File.separator + "gridadmin", 
                                               edrConfPath + File.separator + "agent-checksums" };
            // Missing directories are only logged and do not change the cleanup status; only
            // missing files do.
            for (String dirPath : cloudDirs) {
                if(ApiFactoryProvider.getFileAccessAPI().isDirectory(dirPath)){
                    ApiFactoryProvider.getFileAccessAPI().deleteDirectory(dirPath); 
                    EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "[MEEDRMigrationServicePlugin] Directory Deleted : {0}",new Object[]{dirPath});
                }else{
                    EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "[MEEDRMigrationServicePlugin] Directory Missing : {0}",new Object[]{dirPath});
                }
            }
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "[MEEDRMigrationServicePlugin] Directory Deletion Completed");
            String[] cloudFiles = { edrConfPath + File.separator + "bean.xml",
                                                edrConfPath + File.separator + "dynamic-value-handlers.xml",
                                                edrConfPath + File.separator + "edr-cloud-addons.xml",
                                                edrConfPath + File.separator + "jobs-details.xml",
                                                edrConfPath + File.separator + "jobs.xml", 
                                                edrConfPath + File.separator + "system-params.xml", 
                                                edrConfPath + File.separator + "Queue"+ File.separator + "edr-detection.json",
                                                edrConfPath + File.separator + "Queue"+ File.separator + "edr-event-data.json",
                                                edrConfPath + File.separator + "Queue"+ File.separator + "edr-health-tracking.json",
                                                edrConfPath + File.separator + "Queue"+ File.separator + "edr-incident-ticket.json",
                                                confPath + File.separator + "local-configuration.properties",
                                                confPath + File.separator + "mqclient.properties",
                                                confPath + File.separator + "productresource.properties" };
            String cleanupStatus = "1";
            for (String fileName : cloudFiles) {
                    if(ApiFactoryProvider.getFileAccessAPI().isFileExists(fileName)) {
                            ApiFactoryProvider.getFileAccessAPI().deleteFile(fileName);
                            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "[MEEDRMigrationServicePlugin] File Deleted : {0}",new Object[]{fileName});
                    }else{
                            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "[MEEDRMigrationServicePlugin] File Missing : {0}",new Object[]{fileName});
                            // A missing file marks the cleanup as "2"; only an exception leaves "0".
                            cleanupStatus = "2";
                    }
            }
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "[MEEDRMigrationServicePlugin] File Deletion Completed");
            // The status is written only after every file has been checked. "1" means all thirteen
            // files existed and were deleted.
            EDRParamHandler.getInstance().addOrUpdateEDRParams("EDRCloudFilesCleanup", cleanupStatus);
        } catch (Exception exp) {
            EDRLogger.MIGRATION_LOGGER.log(Level.SEVERE,
                "[MEEDRMigrationServicePlugin] Exception in cloud files clearing", exp);
            // Any exception, including one partway through the deletions, records "0"; paths
            // already deleted by then stay deleted.
            EDRParamHandler.getInstance().addOrUpdateEDRParams("EDRCloudFilesCleanup", "0");
        } finally {
            EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "[MEEDRMigrationServicePlugin] Completed cloud files clearing");
        }
    }
}
