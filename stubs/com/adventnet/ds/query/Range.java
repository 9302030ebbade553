// Stand-in for the host server's persistence framework: a page of a query, the start 1-based.
package com.adventnet.ds.query;

import java.util.List;

public class Range {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public String toSQL(List<Object> params) {
        params.add(startIndex - 1);
        params.add(numOfObjects);
        return " OFFSET ? ROWS FETCH NEXT ? ROWS ONLY";
    }
}
