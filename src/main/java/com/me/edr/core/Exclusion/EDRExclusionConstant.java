package com.me.edr.core.Exclusion;

/**
 * The tests expect this value as CONFIG_TYPE_ID in both tables.
 */
public class EDRExclusionConstant
{
    /** The config type of exclusion configs, in EdrConfig and in ConfigData. */
    public static final int EXCLUSION_CONFIG_ID = 1001;
}
