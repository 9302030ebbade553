// Stand-in for the host server's persistence framework: a delete query.
package com.adventnet.ds.query;

import java.util.List;

public interface DeleteQuery {
    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    /** The DELETE statement; the values are appended to params. */
    String toSQL(List<Object> params);
}
