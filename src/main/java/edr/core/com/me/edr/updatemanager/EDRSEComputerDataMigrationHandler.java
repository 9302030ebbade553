/*
 * Registers a customer's EDRSE computers that have no ManagedEDRComponent row yet. migrateData
 * gets resource IDs from getUnRegisteredComputersResList, which runs the query built by
 * getUnRegisteredComputersSQ. It passes each ID, with the stored customer ID, to
 * EDRComponentManageHandler.setComponentData and saves the returned rows in one persistence
 * update.
 */
package edr.core.com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.addon.EDRComponentManageHandler;

import java.util.ArrayList;
import java.util.Iterator;

public class EDRSEComputerDataMigrationHandler {

    long customerID = 0;

    /**
     * The Long is unboxed into a primitive field, so a null customer ID throws a
     * NullPointerException here.
     */
    public EDRSEComputerDataMigrationHandler(final Long customerID) {
        this.customerID = customerID;
    }
    /**
     * Register EDRSE managed computers with ManagedEDRComponent
     *
     * @throws DataAccessException
     */
    public void migrateData() throws DataAccessException {
        // Rows for every resource are collected into this one object, so all of them are written
        // by the single update call at the end.
        final WritableDataObject object = new WritableDataObject();
        final ArrayList resList = this.getUnRegisteredComputersResList();
        for (final Object res : resList) {
            final Row componentRow = EDRComponentManageHandler.getInstance().setComponentData(
                    (Long) res, this.customerID);
            object.addRow(componentRow);
        }
        SyMUtil.getPersistence().update(object);
    }
    /**
     * GET SQ FOR UN-REGISTERED COMPUTERS(RESOURCES)
     *
     * @return SelectQuery
     */
    private SelectQuery getUnRegisteredComputersSQ() {
        final SelectQuery sq = new SelectQueryImpl(new Table("Resource"));
        sq.addSelectColumn(new Column("Resource", "*"));
        sq.addSelectColumn(new Column("EDRSEComputers", "*"));
        // The inner join (type 2) keeps only resources listed in EDRSEComputers. The left join
        // (type 1) below keeps those resources even when ManagedEDRComponent has no matching row.
        sq.addJoin(new Join("Resource", "EDRSEComputers", new String[] { "RESOURCE_ID" },
                new String[] { "RESOURCE_ID" }, 2));
        sq.addJoin(new Join("EDRSEComputers", "ManagedEDRComponent", new String[] { "RESOURCE_ID" },
                new String[] { "RESOURCE_ID" }, 1));
        final Criteria customerCri = new Criteria(new Column("Resource", "CUSTOMER_ID"),
                this.customerID, 0);
        // A null COMPONENT_ID is what the left join yields when a resource has no component row,
        // so this keeps only computers not yet registered.
        final Criteria unRegisteredResCri = new Criteria(new Column("ManagedEDRComponent",
                "COMPONENT_ID"), null, 0);
        sq.setCriteria(customerCri.and(unRegisteredResCri));
        return sq;
    }
    /**
     * UN-REGISTERED COMPUTERS(RESOURCES)
     *
     * @return ArrayList
     * @throws DataAccessException
     */
    private ArrayList getUnRegisteredComputersResList() throws DataAccessException {
        final ArrayList resList = new ArrayList();
        final DataObject dataObject = SyMUtil.getPersistence().get(this.getUnRegisteredComputersSQ());
        // Only EDRSEComputers rows are read. Because of the inner join, each one has a RESOURCE_ID
        // that belongs to this customer in Resource.
        final Iterator resourceIt = dataObject.getRows("EDRSEComputers");
        while (resourceIt.hasNext()) {
            final Long resourceID = (Long) ((Row) resourceIt.next()).get("RESOURCE_ID");
            resList.add(resourceID);
        }
        return resList;
    }

}
