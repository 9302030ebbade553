/*
 * Holds one java.util.logging logger, named EDRMigrationLogger, shared by migration code.
 */
package com.me.edr.core.util;

import java.util.logging.Logger;

public class EDRLogger
{
    public static final Logger MIGRATION_LOGGER = Logger.getLogger("EDRMigrationLogger");
}
