// Stand-in for the sync engine's API: a trigger that captures one table.
package org.norsator.symmetric.model;

public class Trigger {

    private final String triggerId;

    private final String sourceCatalogName;

    private final String sourceSchemaName;

    private final String sourceTableName;

    public Trigger(String triggerId, String sourceCatalogName, String sourceSchemaName, String sourceTableName) {
        this.triggerId = triggerId;
        this.sourceCatalogName = sourceCatalogName;
        this.sourceSchemaName = sourceSchemaName;
        this.sourceTableName = sourceTableName;
    }

    public String getTriggerId() {
        return triggerId;
    }

    public String getSourceCatalogName() {
        return sourceCatalogName;
    }

    public String getSourceSchemaName() {
        return sourceSchemaName;
    }

    public String getSourceTableName() {
        return sourceTableName;
    }
}
