/*
 * Moves one customer's EDR add-on state into the EDRAddonStatus table. migrateAddonStatus reads
 * the add-on status and inserts or updates that customer's status row. It then copies the stored
 * disable remarks into the row's INFO_VALUE and finally deletes the customer's EDRAddonInfo rows.
 * The status comes from agent records on a non-SAS setup and from the add-on API on SAS, and the
 * steps share only the customer ID held by the instance.
 */
package com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.service.MEAgentHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.factory.EDRApiFactoryProvider;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class EDRAddonStatusMigrationHandler
{
    /**
     * Customer whose rows every step reads and writes; the constructor unboxes its Long argument,
     * so passing null throws NullPointerException.
     */
    long customerID;
    
    public EDRAddonStatusMigrationHandler(Long customerID){
        this.customerID = customerID;
    }
    
    public void migrateAddonStatus() throws DataAccessException {
        // getMEEDRAddonStatus gives null when no agent row matches on a non-SAS setup; then no
        // status row is written.
        Integer addonStatus = this.getMEEDRAddonStatus(customerID);
        if (addonStatus != null) {
            this.addOrUpdateEDRAddonStatus(customerID, addonStatus);
        }
        // Runs after the status write because updateEDRDisableReason changes only an existing row;
        // the remarks thus overwrite the INFO_VALUE that a positive status has just cleared.
        String reason = EDRParamHandler.getInstance().getEDRParam("edr_disable_remarks");
        if(reason!= null){
            this.updateEDRDisableReason(reason, customerID);
        }
        // Deletion runs whether or not a status or remarks were found; an exception thrown by an
        // earlier step stops the method before it.
        this.clearAddonInfo(customerID);
    }
    
    public Integer getMEEDRAddonStatus(Long customerId){
        Integer status = null;
        // Off SAS, the status is read from the EDR agent records whose tenant reference matches
        // the customer; if several match, the loop keeps the last one's STATUS, and if none match
        // the result stays null.
        if(!CustomerInfoUtil.isSAS()) {
            Criteria targetIdCriteria = new Criteria(Column.getColumn("MeTenantDetails", "TENANT_REF_ID"), customerId, 0);
            Criteria addonNameCriteria = new Criteria(Column.getColumn("MeApplicationAgent", "APPLICATION_AGENT_NAME"), "EDR", 0);
            JSONArray meAgentArray = MEAgentHandler.getInstance().getMeApplicationAgents(addonNameCriteria, targetIdCriteria);
            for (int i = 0; i < meAgentArray.length(); i++) {
                JSONObject addonObj = meAgentArray.getJSONObject(i);
                status = (Integer) addonObj.get("STATUS");
            }
        }
        else {
            // On SAS the result defaults to 0, so a failed API call is logged and reported as
            // status 0 rather than null.
            status = 0;
            try{
                status = EDRApiFactoryProvider.getEDRAddonAPI().getEDRAddonStatusAsInt(customerId);
            }catch(Exception exp){
                EDRLogger.MIGRATION_LOGGER.log(Level.SEVERE, "Exception occurred while trying to fetch addon status from DC Cloud Service", exp);
            }
        }
        return status;
    }
    
    /**
     * Selects every column of the customer's EDRAddonStatus rows; addOrUpdateEDRAddonStatus uses
     * it to find the row to change.
     */
    public SelectQuery getEDRAddonStatusSQ(long customerID) {
        final SelectQuery sq = new SelectQueryImpl(new Table("EDRAddonStatus"));
        sq.addSelectColumn(new Column("EDRAddonStatus", "*"));
        sq.setCriteria(new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, 0));
        return sq;
    }
    
    public void addOrUpdateEDRAddonStatus(long customerID, int status) throws DataAccessException {
        final DataObject addonStatusDO = SyMUtil.getPersistence().get(this.getEDRAddonStatusSQ(customerID));
        // With no row yet, a new one is built for the customer; otherwise the first fetched row is
        // changed in place.
        if (addonStatusDO.isEmpty()) {
            final Row addonStatusRow = new Row("EDRAddonStatus");
            addonStatusRow.set("CUSTOMER_ID", customerID);
            addonStatusRow.set("ADDON_STATUS", status);
            // A positive status clears any stored remarks, e.g. status 1 leaves INFO_VALUE null,
            // while status 0 keeps the earlier value.
            if (status > 0) {
                addonStatusRow.set("INFO_VALUE", null);
            }
            addonStatusDO.addRow(addonStatusRow);
        }
        else {
            final Row addonStatusRow = addonStatusDO.getRow("EDRAddonStatus");
            addonStatusRow.set("ADDON_STATUS", status);
            if (status > 0) {
                addonStatusRow.set("INFO_VALUE", null);
            }
            addonStatusDO.updateRow(addonStatusRow);
        }
        // One update call persists either the added row or the changed row.
        SyMUtil.getPersistence().update(addonStatusDO);
    }
    
    public void updateEDRDisableReason(String reason, Long customerID) throws DataAccessException {
        final Criteria criteria = new Criteria(new Column("EDRAddonStatus", "CUSTOMER_ID"), customerID, 0);
        final DataObject addonStatusDO = SyMUtil.getPersistence().get("EDRAddonStatus", criteria);
        // With no status row for the customer, the remarks are dropped without error.
        if (!addonStatusDO.isEmpty()) {
            final Row addonStatusRow = addonStatusDO.getRow("EDRAddonStatus");
            addonStatusRow.set("INFO_VALUE", reason);
            addonStatusDO.updateRow(addonStatusRow);
            SyMUtil.getPersistence().update(addonStatusDO);
        }
    }
    
    public void clearAddonInfo(long customerID) throws DataAccessException {
        final DeleteQuery dq = new DeleteQueryImpl("EDRAddonInfo");
        dq.setCriteria(new Criteria(new Column("EDRAddonInfo", "CUSTOMER_ID"), customerID, 0));
        SyMUtil.getPersistence().delete(dq);
    }

}
