// Stand-in for the host server's agent service: the application agents of its tenants, read from
// MeApplicationAgent joined to MeTenantDetails.
package com.manageengine.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class MEAgentHandler {
    private static final MEAgentHandler AGENT_HANDLER = new MEAgentHandler();

    public static MEAgentHandler getInstance() {
        return AGENT_HANDLER;
    }

    /** The agents that match all criteria, in the order of their ids, one JSON object of columns each. */
    public JSONArray getMeApplicationAgents(Criteria... criteria) {
        SelectQuery query = new SelectQueryImpl(new Table("MeApplicationAgent"));
        query.addSelectColumn(new Column("MeApplicationAgent", "*"));
        query.addJoin(new Join("MeApplicationAgent", "MeTenantDetails", new String[]{"TENANT_ID"}, new String[]{"TENANT_ID"}, 2));
        query.setCriteria(Arrays.stream(criteria).reduce(Criteria::and).orElse(null));
        query.addSortColumn(new SortColumn("MeApplicationAgent", "AGENT_ID", true));
        JSONArray agents = new JSONArray();
        try {
            Iterator<Row> agentRows = SyMUtil.getPersistence().get(query).getRows("MeApplicationAgent");
            while (agentRows.hasNext()) {
                Row agentRow = agentRows.next();
                JSONObject agent = new JSONObject();
                for (String columnName : agentRow.getColumns()) {
                    agent.put(columnName, agentRow.get(columnName));
                }
                agents.put(agent);
            }
        } catch (DataAccessException exception) {
            throw new IllegalStateException(exception);
        }
        return agents;
    }
}
