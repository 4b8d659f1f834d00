// Stand-in for the sync engine that the filters are loaded into: parameters from a properties
// file, SQL and table metadata over JDBC (embedded H2), a trigger for each existing table.
package org.norsator.standin;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.norsator.db.model.Column;
import org.norsator.db.model.Table;
import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;

public class StandInEngine implements ISymmetricEngine, IParameterService, ITriggerRouterService, IDatabasePlatform, IDataService {

    private static final Set<Integer> NUMERIC_TYPES = Set.of(Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT, Types.REAL, Types.FLOAT,
            Types.DOUBLE, Types.NUMERIC, Types.DECIMAL);

    private final Properties properties;

    private final JdbcSqlTemplate sqlTemplate;

    private final Map<String, Table> tables = new HashMap<String, Table>();

    /** Reads db.url and, when set, runs the H2 script in db.script once. */
    public StandInEngine(Properties properties) {
        this.properties = properties;
        sqlTemplate = new JdbcSqlTemplate(properties.getProperty("db.url"));
        String script = properties.getProperty("db.script");
        if (script != null) {
            sqlTemplate.update("runscript from ?", script);
        }
    }

    public String getString(String name, String defaultValue) {
        return properties.getProperty(name, defaultValue);
    }

    public IParameterService getParameterService() {
        return this;
    }

    public JdbcSqlTemplate getSqlTemplate() {
        return sqlTemplate;
    }

    public ITriggerRouterService getTriggerRouterService() {
        return this;
    }

    public IDatabasePlatform getDatabasePlatform() {
        return this;
    }

    public IDataService getDataService() {
        return this;
    }

    /** The table's columns in table order, with their key and numeric flags; null when it does not exist. */
    public synchronized Table getTableFromCache(String tableName, boolean forceReread) {
        String name = tableName.toLowerCase();
        if (forceReread || !tables.containsKey(name)) {
            tables.put(name, readTable(name));
        }
        return tables.get(name);
    }

    private Table readTable(String name) {
        try (Connection connection = sqlTemplate.getConnection()) {
            DatabaseMetaData metaData = connection.getMetaData();
            Set<String> keys = new HashSet<String>();
            try (ResultSet resultSet = metaData.getPrimaryKeys(null, null, name)) {
                while (resultSet.next()) {
                    keys.add(resultSet.getString("COLUMN_NAME"));
                }
            }
            List<Column> columns = new ArrayList<Column>();
            try (ResultSet resultSet = metaData.getColumns(null, null, name, null)) {
                while (resultSet.next()) {
                    String columnName = resultSet.getString("COLUMN_NAME");
                    columns.add(new Column(columnName, NUMERIC_TYPES.contains(resultSet.getInt("DATA_TYPE")), keys.contains(columnName)));
                }
            }
            return columns.isEmpty() ? null : new Table(name, columns.toArray(new Column[0]));
        } catch (SQLException e) {
            throw new SymmetricException("Failed to read the metadata of " + name, e);
        }
    }

    public Set<TriggerRouter> getTriggerRouterForTableForCurrentNode(String catalogName, String schemaName, String tableName, boolean refreshCache) {
        Set<TriggerRouter> triggerRouters = new HashSet<TriggerRouter>();
        if (getTableFromCache(tableName, refreshCache) != null) {
            triggerRouters.add(new TriggerRouter(new Trigger(tableName, catalogName, schemaName, tableName)));
        }
        return triggerRouters;
    }

    public TriggerHistory getNewestTriggerHistoryForTrigger(String triggerId, String catalogName, String schemaName, String tableName) {
        Table table = getTableFromCache(tableName, false);
        // triggerId, catalogName and schemaName are ignored: the history is built from the table's
        // current metadata, so a table that does not exist gives a NullPointerException here.
        return new TriggerHistory(table.getColumnNames(), table.getPrimaryKeyColumnNames());
    }

    public Data createData(String catalogName, String schemaName, String tableName, String whereClause) {
        Table table = getTableFromCache(tableName, false);
        String[] columnNames = table.getColumnNames();
        // catalogName and schemaName are ignored, and the where clause goes into the SQL text as
        // given.
        Row row = sqlTemplate.queryForRow("select " + String.join(", ", columnNames) + " from " + table.getName() + " where " + whereClause);
        String[] values = new String[columnNames.length];
        // With no matching row every value stays null, which CsvData writes as an empty unquoted
        // field.
        for (int i = 0; row != null && i < columnNames.length; i++) {
            values[i] = row.getString(columnNames[i]);
        }
        return new Data(values);
    }
}
