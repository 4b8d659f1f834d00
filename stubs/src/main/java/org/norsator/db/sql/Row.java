// Stand-in for the sync engine's API: one result row, a map of column name to value.
package org.norsator.db.sql;

import java.util.LinkedHashMap;

public class Row extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public int getInt(String columnName) {
        return Integer.parseInt(getString(columnName));
    }
}
