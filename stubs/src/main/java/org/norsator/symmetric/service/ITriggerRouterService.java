// Stand-in for the sync engine's API: the triggers that capture the tables of this node.
package org.norsator.symmetric.service;

import java.util.Set;

import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;

public interface ITriggerRouterService {

    Set<TriggerRouter> getTriggerRouterForTableForCurrentNode(String catalogName, String schemaName, String tableName, boolean refreshCache);

    TriggerHistory getNewestTriggerHistoryForTrigger(String triggerId, String catalogName, String schemaName, String tableName);
}
