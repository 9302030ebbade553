package com.me.edr.core.addon;

import com.adventnet.persistence.Row;

public class EDRComponentManageHandler
{
    private static EDRComponentManageHandler edrComponentManageHandler = null;

    /**
     * One shared instance, created on the first call.
     */
    public static EDRComponentManageHandler getInstance() {
        if (edrComponentManageHandler == null) {
            edrComponentManageHandler = new EDRComponentManageHandler();
        }
        return edrComponentManageHandler;
    }

    /**
     * Returns a new, unsaved ManagedEDRComponent row for the computer; its COMPONENT_ID is generated
     * when it is added.
     */
    public Row setComponentData(Long resourceId, Long customerId) {
        // Nothing is written here; the caller must add the row to a DataObject and persist it.
        Row componentRow = new Row("ManagedEDRComponent");
        componentRow.set("RESOURCE_ID", resourceId);
        componentRow.set("CUSTOMER_ID", customerId);
        return componentRow;
    }
}
