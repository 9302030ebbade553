// Stand-in for the host server's persistence framework: a select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void setRange(Range range);

    void addSortColumn(SortColumn sortColumn);

    List<Column> getSelectColumns();

    /** FROM, joins, WHERE, ORDER BY and the range; the values are appended to params. */
    String toSQL(List<Object> params);
}
