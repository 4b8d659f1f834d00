// Stand-in for the sync engine's API: the engine that loads the filters and hands itself to them.
package org.norsator.symmetric;

import org.norsator.db.platform.IDatabasePlatform;
import org.norsator.db.sql.ISqlTemplate;
import org.norsator.symmetric.service.IDataService;
import org.norsator.symmetric.service.IParameterService;
import org.norsator.symmetric.service.ITriggerRouterService;

public interface ISymmetricEngine {

    IParameterService getParameterService();

    ISqlTemplate getSqlTemplate();

    ITriggerRouterService getTriggerRouterService();

    IDatabasePlatform getDatabasePlatform();

    IDataService getDataService();
}
