package com.me.edr.framework.factory;

/**
 * The add-on's status as the cloud service knows it.
 */
public interface EDRAddonAPI
{
    /**
     * The tests store whatever number this returns as the add-on status.
     */
    int getEDRAddonStatusAsInt(Long customerId) throws Exception;
}
