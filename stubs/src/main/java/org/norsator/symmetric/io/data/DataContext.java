// Stand-in for the sync engine's API: what the writer shares with its filters while a batch loads.
package org.norsator.symmetric.io.data;

import java.util.HashMap;
import java.util.Map;

import org.norsator.db.sql.ISqlTransaction;

public class DataContext {

    private final Map<String, Object> values = new HashMap<String, Object>();

    private Batch batch;

    private ISqlTransaction transaction;

    public Object get(String name) {
        return values.get(name);
    }

    public void put(String name, Object value) {
        values.put(name, value);
    }

    public Batch getBatch() {
        return batch;
    }

    public void setBatch(Batch batch) {
        this.batch = batch;
    }

    /** The transaction that the writer opened, or null outside a writer. */
    public ISqlTransaction findTransaction() {
        return transaction;
    }

    public void setTransaction(ISqlTransaction transaction) {
        this.transaction = transaction;
    }
}
