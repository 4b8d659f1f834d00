// Stand-in for the part of the sync engine that loads the filters and drives them: it reads the
// engine properties, loads the extensions of the engine's node group, then runs one command.
package org.norsator.standin;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.norsator.db.model.Table;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.rws.RWSTransactionsLoadFilter;
import org.norsator.rws.RWSTransactionsLoadFilterV2;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.ext.INodeGroupExtensionPoint;
import org.norsator.symmetric.ext.ISymmetricEngineAware;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.io.data.writer.IDatabaseWriterFilter;

public class Runner {

    /** A batch file: a header of column names, then rows; an unquoted empty value is null. */
    private static final CSVFormat BATCH_FILE_FORMAT = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setQuoteMode(QuoteMode.ALL_NON_NULL).get();

    private final StandInEngine engine;

    private final String nodeGroupId;

    private final List<Object> extensions = new ArrayList<Object>();

    /**
     * Creates the engine, then each class listed in extensions; keeps those whose node groups
     * include group.id and hands each the engine.
     */
    public Runner(Properties properties) throws ReflectiveOperationException {
        engine = new StandInEngine(properties);
        nodeGroupId = properties.getProperty("group.id");
        for (String className : properties.getProperty("extensions", "").split(",")) {
            Object extension = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            if (extension instanceof INodeGroupExtensionPoint
                    && !Arrays.asList(((INodeGroupExtensionPoint) extension).getNodeGroupIdsToApplyTo()).contains(nodeGroupId)) {
                continue;
            }
            if (extension instanceof ISymmetricEngineAware) {
                ((ISymmetricEngineAware) extension).setSymmetricEngine(engine);
            }
            extensions.add(extension);
        }
    }

    /**
     * Loads one batch: batch.properties (batch.id, channel.id, source.node.id) and one CSV file per
     * table, named after the table, go through the filters in one database transaction.
     */
    public void load(File batchDirectory) throws IOException, SQLException {
        Properties batchProperties = read(new File(batchDirectory, "batch.properties"));
        DataContext context = new DataContext();
        context.setBatch(new Batch(Batch.BatchType.LOAD, Long.parseLong(batchProperties.getProperty("batch.id")), batchProperties.getProperty("channel.id"),
                BinaryEncoding.BASE64, batchProperties.getProperty("source.node.id"), nodeGroupId, false));
        List<IDatabaseWriterFilter> filters = getExtensions(IDatabaseWriterFilter.class);
        JdbcSqlTemplate transaction = engine.getSqlTemplate().startTransaction();
        context.setTransaction(transaction);
        try {
            File[] files = batchDirectory.listFiles((directory, name) -> name.endsWith(".csv"));
            Arrays.sort(files);
            for (File file : files) {
                String tableName = file.getName().substring(0, file.getName().length() - ".csv".length());
                Table table = engine.getTableFromCache(tableName, false);
                if (table == null) {
                    throw new SymmetricException("No table " + tableName + " for " + file);
                }
                try (CSVParser parser = CSVParser.parse(file, StandardCharsets.UTF_8, BATCH_FILE_FORMAT)) {
                    for (CSVRecord record : parser) {
                        String[] values = Arrays.stream(table.getColumnNames()).map(column -> record.isMapped(column) ? record.get(column) : null).toArray(String[]::new);
                        write(context, filters, table, values, transaction);
                    }
                }
            }
            for (IDatabaseWriterFilter filter : filters) {
                filter.batchComplete(context);
            }
            transaction.commit();
            for (IDatabaseWriterFilter filter : filters) {
                filter.batchCommitted(context);
            }
        } catch (RuntimeException | IOException | SQLException e) {
            transaction.rollback();
            for (IDatabaseWriterFilter filter : filters) {
                filter.batchRolledback(context);
            }
            throw e;
        } finally {
            transaction.close();
        }
    }

    /** The row is inserted, or updated where its key exists, only when every filter returns true. */
    private void write(DataContext context, List<IDatabaseWriterFilter> filters, Table table, String[] values, JdbcSqlTemplate transaction) {
        CsvData data = new CsvData(values);
        boolean write = true;
        for (IDatabaseWriterFilter filter : filters) {
            write &= filter.beforeWrite(context, table, data);
        }
        if (write) {
            transaction.update("merge into " + table.getName() + " (" + String.join(", ", table.getColumnNames()) + ") values ("
                    + String.join(", ", Collections.nCopies(values.length, "?")) + ")", (Object[]) values);
            for (IDatabaseWriterFilter filter : filters) {
                filter.afterWrite(context, table, data);
            }
        }
    }

    /** Posts the sales listed in the CSV files of the V2 filter's directory. */
    public void files() {
        List<RWSTransactionsLoadFilterV2> filters = getExtensions(RWSTransactionsLoadFilterV2.class);
        if (filters.isEmpty()) {
            throw new SymmetricException("RWSTransactionsLoadFilterV2 is not loaded on node group " + nodeGroupId);
        }
        filters.get(0).processTransactionsFromFile();
    }

    /** Reposts the settlement rows listed in D:/repost.csv. */
    public void reprocess() {
        RWSTransactionsLoadFilter.reprocessTransactions(engine);
    }

    private <T> List<T> getExtensions(Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Object extension : extensions) {
            if (type.isInstance(extension)) {
                found.add(type.cast(extension));
            }
        }
        return found;
    }

    private static Properties read(File file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = new FileReader(file, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    /** Usage: Runner engine.properties load batch-directory | files | reprocess */
    public static void main(String[] args) {
        try {
            Runner runner = new Runner(read(new File(args[0])));
            switch (args[1]) {
            case "load":
                runner.load(new File(args[2]));
                break;
            case "files":
                runner.files();
                break;
            case "reprocess":
                runner.reprocess();
                break;
            default:
                throw new IllegalArgumentException("Unknown command " + args[1] + ", expected load, files or reprocess");
            }
            System.out.println(args[1] + " done");
        } catch (Exception e) {
            System.err.println("Failed: " + e);
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.err.println("Caused by: " + cause);
            }
            System.exit(1);
        }
    }
}
