// Stand-in for the sync engine's API: a table's name and its columns in table order.
package org.norsator.db.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Table {

    private final String name;

    private final Column[] columns;

    public Table(String name, Column... columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public Column getColumn(int index) {
        return columns[index];
    }

    public String[] getColumnNames() {
        return Arrays.stream(columns).map(Column::getName).toArray(String[]::new);
    }

    public String[] getPrimaryKeyColumnNames() {
        return Arrays.stream(columns).filter(Column::isPrimaryKey).map(Column::getName).toArray(String[]::new);
    }

    /**
     * A copy holding the named columns in the given order; with setPrimaryKeys the named key
     * columns become the primary key, else each column keeps its own flag.
     */
    public Table copyAndFilterColumns(String[] columnNames, String[] pkColumnNames, boolean setPrimaryKeys) {
        List<Column> kept = new ArrayList<Column>();
        for (String columnName : columnNames) {
            for (Column column : columns) {
                if (column.getName().equalsIgnoreCase(columnName)) {
                    boolean primaryKey = setPrimaryKeys ? Arrays.stream(pkColumnNames).anyMatch(columnName::equalsIgnoreCase) : column.isPrimaryKey();
                    kept.add(new Column(column.getName(), column.isOfNumericType(), primaryKey));
                }
            }
        }
        return new Table(name, kept.toArray(new Column[0]));
    }
}
