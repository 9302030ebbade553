package com.me.edr.core.configuration;

/**
 * Only deleted collections in this state become deleted exclusion configs.
 */
public class EDRCollectionConstant
{
    /** COLLECTION_STATE of a collection moved to the trash. */
    public static final int TRASH_COLL_STATE = 4;
}
