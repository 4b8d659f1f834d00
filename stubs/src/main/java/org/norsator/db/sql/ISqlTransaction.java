// Stand-in for the sync engine's API: the database transaction that the writer holds open.
package org.norsator.db.sql;

public interface ISqlTransaction {

    int queryForInt(String sql, Object... args);
}
