/*
 * Gives migration code the server's lite persistence by passing the call straight to SyMUtil.
 */
package com.me.edr.core.util;

import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.util.SyMUtil;

public class EDRDBUtil
{
    public static Persistence getPersistenceLite() {
        return SyMUtil.getPersistenceLite();
    }
}
