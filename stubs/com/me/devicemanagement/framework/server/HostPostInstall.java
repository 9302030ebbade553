// Stand-in for the host server's start of the post-install: main(buildNo, productName) calls the
// plug-in on the database that the setting db.url names.
package com.me.devicemanagement.framework.server;

import com.me.edr.updatemanager.MEEDRMigrationServicePlugin;

public class HostPostInstall {
    public static void main(String[] args) throws Exception {
        MEEDRMigrationServicePlugin.getInstance().handlePostInstall(Integer.parseInt(args[0]), args[1]);
    }
}
