// Stand-in for the sync engine's API: builds captured data from rows already in the database.
package org.norsator.symmetric.service;

import org.norsator.symmetric.model.Data;

public interface IDataService {

    /** The row that the where clause names, as CSV row data; every value empty when none matches. */
    Data createData(String catalogName, String schemaName, String tableName, String whereClause);
}
