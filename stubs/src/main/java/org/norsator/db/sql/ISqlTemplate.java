// Stand-in for the sync engine's API: the engine's SQL template; args may be null.
package org.norsator.db.sql;

import java.util.List;

public interface ISqlTemplate {

    int queryForInt(String sql, Object... args);

    String queryForString(String sql, Object... args);

    List<Row> query(String sql, Object... args);

    /** The first row, or null when the query finds none. */
    Row queryForRow(String sql, Object... args);
}
