/*
 * Hands out the add-on status API as a new CloudAddonStatusService on every call.
 */
package com.me.edr.framework.factory;

import com.me.devicemanagement.framework.server.cloud.CloudAddonStatusService;

public class EDRApiFactoryProvider
{
    public static EDRAddonAPI getEDRAddonAPI() {
        return new CloudAddonStatusService();
    }
}
