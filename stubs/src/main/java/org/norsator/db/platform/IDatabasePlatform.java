// Stand-in for the sync engine's API: the database platform, which reads table metadata.
package org.norsator.db.platform;

import org.norsator.db.model.Table;

public interface IDatabasePlatform {

    Table getTableFromCache(String tableName, boolean forceReread);
}
