// Stand-in for the host server's persistence framework: a select query turned into SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public String toSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder(" FROM ").append(table.getTableName());
        joins.forEach(join -> sql.append(join.toSQL()));
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        for (int i = 0; i < sortColumns.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(sortColumns.get(i).toSQL());
        }
        if (range != null) {
            sql.append(range.toSQL(params));
        }
        return sql.toString();
    }
}
