/*
 * Reads and upserts rows of EDRParams keyed by PARAM_NAME through the server persistence. Both
 * methods fetch with the same equality criteria from getParamCriteria. Beyond a lazily created
 * singleton, the handler keeps no state between calls.
 */
package com.me.edr.core.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Reads and writes the add-on's parameters in EDRParams.
 */
public class EDRParamHandler
{
    private static EDRParamHandler edrParamHandler = null;

    public static EDRParamHandler getInstance() {
        if (edrParamHandler == null) {
            edrParamHandler = new EDRParamHandler();
        }
        return edrParamHandler;
    }

    /**
     * Returns null when the param was never stored.
     */
    public String getEDRParam(String paramName) throws DataAccessException {
        Row paramRow = SyMUtil.getPersistence().get("EDRParams", getParamCriteria(paramName)).getRow("EDRParams");
        return paramRow == null ? null : paramRow.getString("PARAM_VALUE");
    }

    public void addOrUpdateEDRParams(String paramName, String paramValue) throws DataAccessException {
        // Reading the DataObject first lets one update call either insert a new row or change the
        // row found.
        DataObject paramDO = SyMUtil.getPersistence().get("EDRParams", getParamCriteria(paramName));
        Row paramRow = paramDO.getRow("EDRParams");
        // When no row is stored under the name, a new row is built with name and value and added,
        // so the update below inserts it.
        if (paramRow == null) {
            paramRow = new Row("EDRParams");
            paramRow.set("PARAM_NAME", paramName);
            paramRow.set("PARAM_VALUE", paramValue);
            paramDO.addRow(paramRow);
        } else {
            paramRow.set("PARAM_VALUE", paramValue);
            // Marking the row updated is what makes the update call below write the new value.
            paramDO.updateRow(paramRow);
        }
        SyMUtil.getPersistence().update(paramDO);
    }

    private Criteria getParamCriteria(String paramName) {
        // Comparator 0 is equality, the value the Criteria stub names EQUAL.
        return new Criteria(new Column("EDRParams", "PARAM_NAME"), paramName, 0);
    }
}
