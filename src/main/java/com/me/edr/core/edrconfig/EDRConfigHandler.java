package com.me.edr.core.edrconfig;

import com.adventnet.persistence.Row;

public class EDRConfigHandler
{
    /** The version a new config starts at. */
    private static final int INITIAL_CONFIG_VERSION = 1;

    private static EDRConfigHandler edrConfigHandler = null;

    /**
     * One shared instance, created on the first call.
     */
    public static EDRConfigHandler getInstance() {
        if (edrConfigHandler == null) {
            edrConfigHandler = new EDRConfigHandler();
        }
        return edrConfigHandler;
    }

    /**
     * Returns a new, unsaved EdrConfig row; its EDR_CONFIG_ID is generated when it is added.
     */
    public Row createConfig(Integer configTypeId, Long customerId, String filePath, Long fileId) {
        Row edrConfigRow = new Row("EdrConfig");
        edrConfigRow.set("CONFIG_TYPE_ID", configTypeId);
        edrConfigRow.set("CUSTOMER_ID", customerId);
        edrConfigRow.set("FILEPATH", filePath);
        // Stamped with the current time in epoch milliseconds, so it is the creation time.
        edrConfigRow.set("MODIFIED_TIME", System.currentTimeMillis());
        edrConfigRow.set("IS_DELETED", Boolean.FALSE);
        edrConfigRow.set("FILEID", fileId);
        edrConfigRow.set("CONFIG_VERSION", INITIAL_CONFIG_VERSION);
        return edrConfigRow;
    }
}
