/*
 * Builds per-customer EDR metadata folder paths from the server home that the util access API
 * reports.
 */
package com.me.edr.framework.metadata;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;

import java.io.File;

public class EDRMetaDataUtil
{
    private static EDRMetaDataUtil edrMetaDataUtil = null;

    public static EDRMetaDataUtil getInstance() {
        if (edrMetaDataUtil == null) {
            edrMetaDataUtil = new EDRMetaDataUtil();
        }
        return edrMetaDataUtil;
    }

    /**
     * The customer's EDR meta file path, under the server home.
     */
    public String getEdrMetaFilePath(Long customerId) {
        // For example, server home /srv with customer 5 gives /srv/EDR/metadata/5 where the
        // separator is a slash. A null customer id ends the path in "null", because string
        // concatenation prints it that way.
        return ApiFactoryProvider.getUtilAccessAPI().getServerHome() + File.separator + "EDR" + File.separator + "metadata"
                + File.separator + customerId;
    }
}
