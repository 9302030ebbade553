// Stand-in for the host's cloud add-on service, a billing-type service that tells in SAS mode
// whether the customer has the add-on. It answers 0, not subscribed; only a test's own call sets
// another answer.
package com.me.devicemanagement.framework.server.cloud;

import com.me.edr.framework.factory.EDRAddonAPI;

public class CloudAddonStatusService implements EDRAddonAPI {
    private static int addonStatus = 0;

    /** For tests only. */
    public static void setAddonStatusForTest(int status) {
        addonStatus = status;
    }

    public int getEDRAddonStatusAsInt(Long customerId) {
        return addonStatus;
    }
}
