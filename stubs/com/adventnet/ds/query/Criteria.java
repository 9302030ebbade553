// Stand-in for the host server's persistence framework: a where clause whose values go to the
// database as parameters. Comparators: 0 equal (null: IS NULL), 1 not equal, 12 contains.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.util.List;
import java.util.Objects;

public class Criteria {
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int CONTAINS = 12;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final String operator;
    private final Criteria right;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.operator = null;
        this.right = null;
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.operator = operator;
        this.right = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    /** The SQL condition; its values are appended to params in order. */
    public String toSQL(List<Object> params) {
        if (operator != null) {
            return "(" + left.toSQL(params) + " " + operator + " " + right.toSQL(params) + ")";
        }
        String name = column.toSQL();
        if (value == null && comparator != CONTAINS) {
            return name + (comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
        }
        params.add(value);
        switch (comparator) {
            case EQUAL:
                return name + " = ?";
            case NOT_EQUAL:
                return name + " <> ?";
            case CONTAINS:
                return caseSensitive ? "LOCATE(?, " + name + ") > 0" : "LOCATE(LOWER(?), LOWER(" + name + ")) > 0";
            // Comparators other than 0, 1 and 12 are refused in this stub, whereas the framework's
            // Criteria also accepts others, such as greater-than and like.
            default:
                throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
    }

    /** Whether a row already read matches, for lookups inside a DataObject (equal only). */
    public boolean matches(Row row) {
        if (operator != null) {
            boolean leftMatch = left.matches(row), rightMatch = right.matches(row);
            return "AND".equals(operator) ? leftMatch && rightMatch : leftMatch || rightMatch;
        }
        if (comparator != EQUAL) {
            throw new UnsupportedOperationException("Only comparator 0 is matched in memory");
        }
        return Objects.equals(row.get(column.getColumnName()), value);
    }
}
