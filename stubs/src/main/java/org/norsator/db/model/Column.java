// Stand-in for the sync engine's API: a column of a table, as read from JDBC metadata.
package org.norsator.db.model;

public class Column {

    private final String name;

    private final boolean numeric;

    private final boolean primaryKey;

    public Column(String name, boolean numeric, boolean primaryKey) {
        this.name = name;
        this.numeric = numeric;
        this.primaryKey = primaryKey;
    }

    public String getName() {
        return name;
    }

    public boolean isOfNumericType() {
        return numeric;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }
}
