// Stand-in for the sync engine's SQL template and the writer's open transaction, over JDBC.
package org.norsator.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.norsator.db.sql.ISqlTemplate;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.SymmetricException;

public class JdbcSqlTemplate implements ISqlTemplate, ISqlTransaction {

    private final String url;

    /** The transaction's connection; null for the template, which takes a connection per call. */
    private final Connection connection;

    public JdbcSqlTemplate(String url) {
        this(url, null);
    }

    private JdbcSqlTemplate(String url, Connection connection) {
        this.url = url;
        this.connection = connection;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url);
    }

    public JdbcSqlTemplate startTransaction() {
        try {
            Connection transactionConnection = getConnection();
            transactionConnection.setAutoCommit(false);
            return new JdbcSqlTemplate(url, transactionConnection);
        } catch (SQLException e) {
            throw new SymmetricException("Failed to open a transaction on " + url, e);
        }
    }

    public void commit() throws SQLException {
        connection.commit();
    }

    public void rollback() throws SQLException {
        connection.rollback();
    }

    public void close() throws SQLException {
        connection.close();
    }

    public int update(String sql, Object... args) {
        return execute(sql, args, PreparedStatement::executeUpdate);
    }

    /** Each row maps the lower-case column label to the value as the database writes it as text. */
    public List<Row> query(String sql, Object... args) {
        return execute(sql, args, statement -> {
            List<Row> rows = new ArrayList<Row>();
            try (ResultSet resultSet = statement.executeQuery()) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                while (resultSet.next()) {
                    Row row = new Row();
                    for (int i = 1; i <= metaData.getColumnCount(); i++) {
                        row.put(metaData.getColumnLabel(i).toLowerCase(), resultSet.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        });
    }

    public Row queryForRow(String sql, Object... args) {
        List<Row> rows = query(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public String queryForString(String sql, Object... args) {
        Row row = queryForRow(sql, args);
        return row == null ? null : row.getString(row.keySet().iterator().next());
    }

    public int queryForInt(String sql, Object... args) {
        Row row = queryForRow(sql, args);
        return row == null ? 0 : row.getInt(row.keySet().iterator().next());
    }

    private interface Work<T> {
        T run(PreparedStatement statement) throws SQLException;
    }

    private <T> T execute(String sql, Object[] args, Work<T> work) {
        try {
            Connection current = connection != null ? connection : getConnection();
            try (PreparedStatement statement = current.prepareStatement(sql)) {
                for (int i = 0; args != null && i < args.length; i++) {
                    statement.setObject(i + 1, args[i]);
                }
                return work.run(statement);
            } finally {
                if (connection == null) {
                    current.close();
                }
            }
        } catch (SQLException e) {
            throw new SymmetricException("Failed to run " + sql, e);
        }
    }
}
