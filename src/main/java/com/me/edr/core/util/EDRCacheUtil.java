package com.me.edr.core.util;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.HashMap;
import java.util.Iterator;

public class EDRCacheUtil
{
    private static EDRCacheUtil edrCacheUtil = null;

    /**
     * Once filled, this map is kept for the life of the instance, so behaviours added later are
     * not seen.
     */
    private HashMap<String, String> ioaBehaviourIdMap = new HashMap<>();

    public static EDRCacheUtil getInstance() {
        if (edrCacheUtil == null) {
            edrCacheUtil = new EDRCacheUtil();
        }
        return edrCacheUtil;
    }

    /**
     * Maps each behaviour's IOA_ID to its BEHAVIOUR_ID, read from EDRBehaviour and kept once it
     * holds any entry; an empty map is read again on the next call.
     */
    public HashMap<String, String> getIOABehaviourIdMap() throws DataAccessException {
        if (ioaBehaviourIdMap.isEmpty()) {
            HashMap<String, String> behaviourIdMap = new HashMap<>();
            Iterator<Row> behaviourItr = SyMUtil.getPersistence().get("EDRBehaviour", null).getRows("EDRBehaviour");
            while (behaviourItr.hasNext()) {
                Row behaviourRow = behaviourItr.next();
                // Behaviours without an IOA_ID are skipped and get no entry.
                if (behaviourRow.get("IOA_ID") != null) {
                    // With duplicate IOA_IDs, the last row read wins.
                    behaviourIdMap.put(behaviourRow.getString("IOA_ID"), behaviourRow.getString("BEHAVIOUR_ID"));
                }
            }
            // The map is built locally and swapped in whole, so a failed read leaves the old empty
            // map in place.
            ioaBehaviourIdMap = behaviourIdMap;
        }
        return ioaBehaviourIdMap;
    }
}
