// Stand-in for the host server's database utilities.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

public class DBUtil {
    /** The count that the query's count column gives. */
    public static int getRecordCount(SelectQuery query) throws DataAccessException {
        Column countColumn = query.getSelectColumns().get(0);
        return SyMUtil.getPersistence().get(query).getRow(countColumn.getTableName()).getInt(countColumn.getColumnName());
    }
}
