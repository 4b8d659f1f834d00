// Stand-in for the sync engine's API: the columns and key that a trigger captured.
package org.norsator.symmetric.model;

public class TriggerHistory {

    private final String[] parsedColumnNames;

    private final String[] parsedPkColumnNames;

    public TriggerHistory(String[] parsedColumnNames, String[] parsedPkColumnNames) {
        this.parsedColumnNames = parsedColumnNames;
        this.parsedPkColumnNames = parsedPkColumnNames;
    }

    public String[] getParsedColumnNames() {
        return parsedColumnNames;
    }

    public String[] getParsedPkColumnNames() {
        return parsedPkColumnNames;
    }
}
