// Stand-in for the host server's persistence framework: deletes the rows of one table that the
// joins and the criteria match.
package com.adventnet.ds.query;

import java.util.List;

public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private final SelectQuery matchQuery;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
        this.matchQuery = new SelectQueryImpl(new Table(tableName));
    }

    public void setCriteria(Criteria criteria) {
        matchQuery.setCriteria(criteria);
    }

    public void addJoin(Join join) {
        matchQuery.addJoin(join);
    }

    public String toSQL(List<Object> params) {
        return "DELETE FROM " + tableName + " WHERE _ROWID_ IN (SELECT " + tableName + "._ROWID_" + matchQuery.toSQL(params) + ")";
    }
}
