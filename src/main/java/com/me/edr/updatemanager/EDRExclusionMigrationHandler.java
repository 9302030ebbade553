/*
 * Rebuilds one customer's exclusion setup in the EDR tables: the exclusions linked to that
 * customer's exclusion groups are split into new EdrExclusionGroup rows of up to 50 each, every
 * group paired with a freshly created EdrConfig row, and each trashed, deleted exclusion
 * collection becomes a deleted EdrConfig row. All new rows gather in the shared exclusionDO, so
 * updateExclusions and generateTrash must both run before migrateEDRExclusion adds it in a single
 * persistence call. The EXCLUSION_MIGRATION parameter then records the outcome: 1 after a
 * successful add, 5 after any failure.
 */
package com.me.edr.updatemanager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.edr.core.Exclusion.EDRExclusionConstant;
import com.me.edr.core.configuration.EDRCollectionConstant;
import com.me.edr.core.edrconfig.EDRConfigHandler;
import com.me.edr.core.util.EDRLogger;
import com.me.edr.core.util.EDRParamHandler;
import com.me.edr.framework.metadata.EDRMetaDataUtil;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.Level;

public class EDRExclusionMigrationHandler {
	/**
	 * Collects every row built by the grouping, mapping and trash steps; it is created with the
	 * instance, and nothing is written until migrateEDRExclusion adds it.
	 */
	DataObject exclusionDO = SyMUtil.getPersistence().constructDataObject();
	static final String EXCLUSION_MIGRATION = "EXCLUSION_MIGRATION";
	static final String EXCLUSION_MIGRATION_YET_TO_START = "1";
	static final String EXCLUSION_MIGRATION_PPM_FAILURE = "5";
	
	long customerID;

	/**
	 * Logs the start and returns the migration result, which can only be TRUE, since failures
	 * surface as exceptions.
	 */
	public Boolean executeEDRPatch() throws Exception {
		EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Starting EDR Migration");
		return this.migrateEDRExclusion();
	}
	
	public EDRExclusionMigrationHandler(Long customerID) throws DataAccessException {
		
		this.customerID = customerID;
	}


	public Boolean migrateEDRExclusion() throws Exception {
		try {
			updateExclusions();
			generateTrash();
			// The add comes before the parameter update, so success is recorded only once every
			// row is stored; if the add throws, the catch block records 5 instead.
			SyMUtil.getPersistence().add(exclusionDO);
			EDRParamHandler.getInstance().addOrUpdateEDRParams(EXCLUSION_MIGRATION, EXCLUSION_MIGRATION_YET_TO_START);
			return Boolean.TRUE;
		} catch (Exception exception) {
			EDRLogger.MIGRATION_LOGGER.log(Level.INFO, "Exception in Migrating exclusion : {0}",exception);
			EDRParamHandler.getInstance().addOrUpdateEDRParams(EXCLUSION_MIGRATION, EXCLUSION_MIGRATION_PPM_FAILURE);
            // Any failure is rethrown as a new exception carrying only a fixed message; the
            // underlying exception reaches only the log.
            throw new Exception("Exception in migrateEDRExclusion");
		}
	}

	public void updateExclusions() throws Exception {

		SelectQuery exclusionQuery = getExclusionQuery();
		DataObject allExclusionsDO = SyMUtil.getPersistence().get(exclusionQuery);
		
		groupExclusions(allExclusionsDO);
	}

	public SelectQuery getExclusionQuery() {
		SelectQuery exclusionQuery = new SelectQueryImpl(Table.getTable("Exclusion"));
		exclusionQuery.addSelectColumn(new Column("Exclusion", "EXCLUSION_ID"));
		// The joins keep only exclusions reachable through ExclusionGroupToExclusion from an
		// ExclusionGroup, so the customer criteria below filters by the owning group.
		exclusionQuery.addJoin(new Join("Exclusion", "ExclusionGroupToExclusion", new String[] { "EXCLUSION_ID" },
				new String[] { "EXCLUSION_ID" }, 2));
		exclusionQuery.addJoin(new Join("ExclusionGroupToExclusion", "ExclusionGroup",
				new String[] { "EXCLUSION_GROUP_ID" }, new String[] { "EXCLUSION_GROUP_ID" }, 2));

		Criteria customerIdCriteria = new Criteria(new Column("ExclusionGroup", "CUSTOMER_ID"),
				customerID, 0);
		exclusionQuery.setCriteria(customerIdCriteria);
		return exclusionQuery;
	}

	public void groupExclusions(DataObject allExclusionsDO) throws Exception {

		Iterator<Row> iterator = allExclusionsDO.getRows("Exclusion");

		// The first config is created before the loop, so createConfig is called even when the
		// customer has no exclusions; in that case the count stays 0 and neither row is added to
		// exclusionDO.
		Row edrConfigData = EDRConfigHandler.getInstance().createConfig(
				EDRExclusionConstant.EXCLUSION_CONFIG_ID, customerID,
				EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID), null);

		Object edrCfgID = edrConfigData.get("EDR_CONFIG_ID");
		Row exclusionGroupRow = new Row("EdrExclusionGroup");
		// The group ID is read from the new row before it is stored and is written into each
		// mapping row of this group.
		Object groupId = exclusionGroupRow.get("EXCLUSION_GROUP_ID");
		exclusionGroupRow.set("EDR_CONFIG_ID", edrCfgID);
		exclusionGroupRow.set("CUSTOMER_ID", customerID);
		
		int exclusionCount = 0;
		while(iterator.hasNext()) {
			exclusionCount++;
			Row exclusionRow = iterator.next();
			Object exclusionId = exclusionRow.get("EXCLUSION_ID");
			this.mapExclusionToGroupId(exclusionId, groupId, exclusionDO);
			// each group holds at most 50 exclusions
			if(exclusionCount%50 == 0) {
				// Both rows of the full group join exclusionDO here; with 120 exclusions, groups
				// close after the 50th and 100th inside the loop, and the remaining 20 fall to the
				// check after it.
				exclusionDO.addRow(edrConfigData);
				exclusionDO.addRow(exclusionGroupRow);
				// Current config and exclusion group are full. Start a new one
				edrConfigData = EDRConfigHandler.getInstance().createConfig(
						EDRExclusionConstant.EXCLUSION_CONFIG_ID, customerID,
						EDRMetaDataUtil.getInstance().getEdrMetaFilePath(customerID), null);

				edrCfgID = edrConfigData.get("EDR_CONFIG_ID");
				exclusionGroupRow = new Row("EdrExclusionGroup");
				exclusionGroupRow.set("EDR_CONFIG_ID", edrCfgID);
				exclusionGroupRow.set("CUSTOMER_ID", customerID);
				groupId = exclusionGroupRow.get("EXCLUSION_GROUP_ID");
			}
		}
		// A remainder exists only when the total is not a multiple of 50; for example, 100
		// exclusions leave 0 here, so no empty group is added.
		if((exclusionCount%50 > 0)) {
			exclusionDO.addRow(edrConfigData);
			exclusionDO.addRow(exclusionGroupRow); //addition for the last, partially filled config and exclusionGroup
		}
			
	}
	
	public void generateTrash() throws DataAccessException, SQLException {
		SelectQuery query = this.generateTrashSelectQuery();
		// Only collections in the trash state, flagged deleted, owned by this customer and tied to
		// the exclusion config type are picked.
		Criteria collStateCri = new Criteria(Column.getColumn("Collection", "COLLECTION_STATE"), EDRCollectionConstant.TRASH_COLL_STATE, 0);
		Criteria isDeleteCri = new Criteria(Column.getColumn("Collection", "IS_DELETED"), Boolean.TRUE, 0);
		Criteria customerIDCri = new Criteria(Column.getColumn("CollnToCustomerRel", "CUSTOMER_ID"), customerID,0);
		Criteria cfgIDCri = new Criteria(Column.getColumn("ConfigData", "CONFIG_ID"), EDRExclusionConstant.EXCLUSION_CONFIG_ID,0);
		query.setCriteria(collStateCri.and(isDeleteCri).and(customerIDCri).and(cfgIDCri));
		
		DataObject trashDO = SyMUtil.getPersistence().get(query);
		// With no matching collection, nothing is added to exclusionDO.
		if(trashDO.getRows("Collection").hasNext()){
			this.createTrashConfig(trashDO, exclusionDO);
		}
	}
	
	public void createTrashConfig(DataObject trashDO,DataObject exclusionDO) throws DataAccessException,SQLException{
		Iterator<Row> collectionItr = trashDO.getRows("Collection");
		while(collectionItr.hasNext()){
			Row collectionRow = collectionItr.next();
			// The customer and metadata rows for this collection are looked up by collection ID
			// inside the same fetched DataObject, not with another query.
			Criteria collToCustCriteria = new Criteria(Column.getColumn("CollnToCustomerRel", "COLLECTION_ID"), collectionRow.getLong("COLLECTION_ID"), 0);
			Criteria collMetaCriteria = new Criteria(Column.getColumn("CollectionMetaData", "COLLECTION_ID"), collectionRow.getLong("COLLECTION_ID"), 0);
			Row collToCustRow = trashDO.getRow("CollnToCustomerRel",collToCustCriteria);
			Row collMetaRow = trashDO.getRow("CollectionMetaData", collMetaCriteria);
			Row edrConfigData = new Row("EdrConfig");
			// Each trash config keeps the collection's modified time and file path and is marked
			// deleted, with the exclusion config type.
			edrConfigData.set("MODIFIED_TIME", collectionRow.getLong("MODIFIED_TIME")); 
			edrConfigData.set("CUSTOMER_ID", collToCustRow.getLong("CUSTOMER_ID")); 
			edrConfigData.set("CONFIG_TYPE_ID", EDRExclusionConstant.EXCLUSION_CONFIG_ID);
			edrConfigData.set("IS_DELETED", Boolean.TRUE);
			edrConfigData.set("FILEPATH",  collMetaRow.getString("COLLECTION_FILE_PATH"));

			// FILEID & CONFIG_VERSION are not set for trash configs
			exclusionDO.addRow(edrConfigData);
		}
	}
	
	public SelectQuery generateTrashSelectQuery() {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Collection"));
		query.addSelectColumn(new Column("Collection", "COLLECTION_ID"));
		query.addSelectColumn(new Column("Collection", "MODIFIED_TIME"));
		query.addSelectColumn(new Column("Collection", "IS_DELETED"));

		query.addSelectColumn(new Column("CollnToCustomerRel", "COLLECTION_ID"));
		query.addSelectColumn(new Column("CollnToCustomerRel", "CUSTOMER_ID"));
		query.addSelectColumn(new Column("CollectionMetaData", "COLLECTION_ID"));
		query.addSelectColumn(new Column("CollectionMetaData", "DOMAIN_NETBIOS_NAME"));
		query.addSelectColumn(new Column("CollectionMetaData", "COLLECTION_FILE_PATH"));

		query.addJoin(new Join("Collection", "CollectionMetaData", new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		// CollectionStatus and ConfigData supply no selected columns; ConfigData is joined so
		// generateTrash can filter on CONFIG_ID.
		query.addJoin(new Join("Collection", "CollectionStatus", new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("Collection", "CollnToCustomerRel", new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("Collection", "CfgDataToCollection", new String[] { "COLLECTION_ID" },
				new String[] { "COLLECTION_ID" }, 2));
		query.addJoin(new Join("CfgDataToCollection", "ConfigData", new String[] { "CONFIG_DATA_ID" },
				new String[] { "CONFIG_DATA_ID" }, 2));

		return query;
	}

	/**
	 * Links one exclusion to a group by adding an EdrExclusionGroupToExclusion row to finalDO;
	 * nothing is persisted here.
	 */
	public void mapExclusionToGroupId(Object exclusionID, Object groupID, DataObject finalDO) throws DataAccessException {

		Row exclusionGroupToExclusionRow = new Row("EdrExclusionGroupToExclusion");
		exclusionGroupToExclusionRow.set("EXCLUSION_ID", exclusionID);
		exclusionGroupToExclusionRow.set("EXCLUSION_GROUP_ID", groupID);
		finalDO.addRow(exclusionGroupToExclusionRow);
	}
}
