// Stand-in for the sync engine's API: a filter that the database writer calls around each batch.
package org.norsator.symmetric.io.data.writer;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

public interface IDatabaseWriterFilter {

    /** Returns false to keep the row from being written. */
    boolean beforeWrite(DataContext context, Table table, CsvData data);

    void afterWrite(DataContext context, Table table, CsvData data);

    boolean handlesMissingTable(DataContext context, Table table);

    void earlyCommit(DataContext context);

    void batchComplete(DataContext context);

    void batchCommitted(DataContext context);

    void batchRolledback(DataContext context);
}
