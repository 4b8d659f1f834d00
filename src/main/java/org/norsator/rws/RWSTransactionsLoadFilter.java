/*
 * Filter for the configured table on the xcenter and corp node groups that collects incoming rows
 * during a batch and posts them as one JSON array when the batch completes. beforeWrite keeps rows
 * that are new, or that come on the reload channel, in a per-table map stored in the DataContext
 * under the batch's node-batch id. batchComplete converts each matching table's rows to JSON
 * objects, posts them through postPayload, and removes the entry. A static reprocess path instead
 * reads key triples from a CSV file, loads each row from the database and posts it on its own.
 */
package org.norsator.rws;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.sql.Row;
import org.norsator.symmetric.ISymmetricEngine;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RWSTransactionsLoadFilter extends AbstractRwsRestApiFilter {

    final static private Logger log = LoggerFactory.getLogger(RWSTransactionsLoadFilter.class);

    /**
     * Passed to configure so the client secret is masked in the init log.
     */
    private boolean SENSITIVE = true;

    /**
     * LinkedHashMap keeps the header order. The client secret travels as the
     * Ocp-Apim-Subscription-Key header, and the source node and batch ids as custom headers.
     */
    @Override
    protected Map<String, String> getRequestProperties(String sourceNodeId, String batchId, String clientSecret) {
        Map<String, String> requestProperties = new LinkedHashMap<String, String>();
        requestProperties.put("Content-Type", "application/json");
        requestProperties.put("X-Api-Version", "1");
        requestProperties.put("sourceNodeId", sourceNodeId);
        requestProperties.put("batchId", batchId);
        requestProperties.put("Ocp-Apim-Subscription-Key", clientSecret);
        return requestProperties;
    }

    @Override
    protected void init() {
        log.info("Instantiated RWSTransactionsLoadFilter V7");
    }

    @Override
    protected String getEndPointUrl(StringBuilder message) {
        return configure("rws.RWSTransactionsLoadFilter", "endpointUrl", "http://transaction-publish.example/api/v1/transaction", message);
    }

    @Override
    protected int getConnectionTimeout(StringBuilder message) {
        // A non-numeric value makes Integer.valueOf throw NumberFormatException, which doInit
        // rethrows unchanged.
        return Integer.valueOf(configure("rws.RWSTransactionsLoadFilter", "connectionTimeout", "60000", message));
    }

    @Override
    protected String getTableName(StringBuilder message) {
        return configure("rws.RWSTransactionsLoadFilter", "tableName", "rws_ia_vendor_settlement_data", message);
    }

    @Override
    protected String getClientSecret(StringBuilder message) {
        // The default is empty, so configure throws unless this parameter is set to a non-empty
        // value.
        return configure("rws.RWSTransactionsLoadFilter", "clientSecret", "", SENSITIVE, message);
    }

    /**
     * The filter is registered only for these two node groups.
     */
    public String[] getNodeGroupIdsToApplyTo() {
        return new String[] { "xcenter", "corp" };
    }

    /**
     * Each stored table whose name matches tableName, ignoring case, is posted. The iterator
     * removes its entry in finally, so the entry is dropped even when the post throws, and the
     * exception still propagates.
     */
    public void batchComplete(DataContext context) {
        String nodeBatchId = context.getBatch().getNodeBatchId();
        @SuppressWarnings("unchecked")
        Map<Table, List<CsvData>> batchMessageContext = (Map<Table, List<CsvData>>) context.get(nodeBatchId);
        if (batchMessageContext != null && !batchMessageContext.keySet().isEmpty()) {
            Iterator<Map.Entry<Table, List<CsvData>>> it = batchMessageContext.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Table, List<CsvData>> entry = it.next();
                Table table = entry.getKey();
                if (tableName.equalsIgnoreCase(table.getName())) {
                    List<CsvData> rows = batchMessageContext.get(table);
                    JsonArray payload = buildPayload(context, table, rows);
                    try {
                        // The row count reported is the number of rows stored for the table.
                        postPayload(context.getBatch().getSourceNodeId(), String.valueOf(context.getBatch().getBatchId()), rows.size(), payload);
                    } finally {
                        it.remove();
                    }
                }
            }
        } else {
            log.debug("No data in batchMessageContext. Skipping load filter. batchMessageContext={}", batchMessageContext);
        }
    }

    private JsonArray buildPayload(DataContext context, Table table, List<CsvData> rows) {
        JsonArray payload = new JsonArray();

        for (CsvData row : rows) {
            if (shouldPostRow(context, table, row)) {
                payload.add(buildRow(table, row));
            }
        }

        return payload;
    }

    /**
     * Maps each column by position to its lowercased name. Non-empty values of numeric columns
     * become BigDecimal after trimming, so " 12.50" is sent as the number 12.50. Empty or null
     * values stay strings, with null becoming JSON null. Columns past the end of the parsed data
     * are omitted, and a non-numeric text in a numeric column throws NumberFormatException.
     */
    protected JsonObject buildRow(Table table, CsvData csvRowData) {
        JsonObject row = new JsonObject();
        String[] parsedRowData = csvRowData.getParsedData(CsvData.ROW_DATA);
        for (int i = 0; i < table.getColumnNames().length; i++) {
            String columnName = table.getColumnNames()[i].toLowerCase();
            if (i < parsedRowData.length) {
                String value = parsedRowData[i];
                if (table.getColumn(i).isOfNumericType() && !StringUtils.isEmpty(value)) {
                    row.addProperty(columnName, new BigDecimal(value.trim()));
                } else {
                    row.addProperty(columnName, value);
                }
            }
        }
        return row;
    }

    /**
     * Rechecks that the row is still held in the batch's stored list for the table. contains
     * relies on CsvData equality.
     */
    private boolean shouldPostRow(DataContext context, Table table, CsvData csvRowData) {
        String nodeBatchId = context.getBatch().getNodeBatchId();
        @SuppressWarnings("unchecked")
        Map<Table, List<CsvData>> batchMessageContext = (Map<Table, List<CsvData>>) context.get(nodeBatchId);
        if (batchMessageContext == null) {
            return false;
        }

        List<CsvData> tableRows = batchMessageContext.get(table);
        if (tableRows == null) {
            return false;
        }

        if (!tableRows.contains(csvRowData)) {
            return false;
        }

        return true;
    }

    /**
     * Runs before the row is written, so rowNonExistent tells whether its key is already in the
     * table. Reload-channel rows are queued without that check. Returning true lets every row be
     * written whether or not it is queued for posting.
     */
    public boolean beforeWrite(DataContext context, Table table, CsvData data) {
        if (tableName.equalsIgnoreCase(table.getName())) {
            if (StringUtils.equals("reload", context.getBatch().getChannelId()) || rowNonExistent(context, table, data)) {
                saveRowInContext(context, table, data);
            } else {
                log.info("Skip posting of settlement data because it was already posted for: {}", data.toKeyColumnValuePairs(table));
            }
        }

        return true;

    }

    /**
     * Creates the per-batch map and the per-table list on first use. Rows are appended in arrival
     * order, and duplicates are kept.
     */
    protected void saveRowInContext(DataContext context, Table table, CsvData data) {
        String nodeBatchId = context.getBatch().getNodeBatchId();
        @SuppressWarnings("unchecked")
        Map<Table, List<CsvData>> batchMessageContext = (Map<Table, List<CsvData>>) context.get(nodeBatchId);
        if (batchMessageContext == null) {
            batchMessageContext = new LinkedHashMap<Table, List<CsvData>>();
            context.put(nodeBatchId, batchMessageContext);
        }

        List<CsvData> tableRows = batchMessageContext.get(table);
        if (tableRows == null) {
            tableRows = new ArrayList<CsvData>();
            batchMessageContext.put(table, tableRows);
        }

        tableRows.add(data);
    }

    /**
     * Nothing happens here; the stored rows are cleared in batchComplete.
     */
    public void afterWrite(DataContext context, Table table, CsvData data) {}

    public boolean handlesMissingTable(DataContext context, Table table) {
        return false;
    }

    public void earlyCommit(DataContext context) {}

    public void batchCommitted(DataContext context) {}

    public void batchRolledback(DataContext context) {}

    /**
     * A fresh filter is built and its engine injected, which runs the full parameter configuration
     * before any line is read.
     */
    public static void reprocessTransactions(ISymmetricEngine engine) {
        String csvTransactionsFile = "D:/repost.csv";

        RWSTransactionsLoadFilter filter = new RWSTransactionsLoadFilter();
        filter.setSymmetricEngine(engine);
        filter.reprocessTransactionFromCsvFile(csvTransactionsFile);
    }

    /**
     * Lines are handled in order, and a failure on any line stops processing and propagates. The
     * file is moved only after every line succeeds, and the reader is closed in either case.
     */
    private void reprocessTransactionFromCsvFile(String transactionToPostCsv) {
        try {
            log.info("Loading file: " + transactionToPostCsv);
            File file = new File(transactionToPostCsv);
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    log.info("Processing line: " + line);
                    reprocessTransactionFromCsv(line);
                }
            } finally {
                fileReader.close();
            }
            log.info("Moving " + file + " to D:/report-complete.csv");
            FileUtils.moveFile(file, new File("D:/report-complete.csv"));
        } catch (IOException e) {
            log.error("Exception while processing file transactionToPostCsv", e);
            throw new RuntimeException(e);
        }
    }

    private void reprocessTransactionFromCsv(String line) {
        // Skips a header row that begins with the first column name.
        if (line.startsWith("rtl_loc_id")) {
            return;
        }

        try {
            // "101,3,5678" gives rtl_loc_id 101, wkstn_id 3 and trans_seq 5678. Extra fields are
            // ignored, and fewer than three fail the parse and are rethrown wrapped.
            String[] parts = line.split(",");
            int rtl_loc_id = Integer.parseInt(parts[0]);
            int wkstn_id = Integer.parseInt(parts[1]);
            int trans_seq = Integer.parseInt(parts[2]);

            log.info("Reprocessing {} entry for rtl_loc_id={},wkstn_id={},trans_seq={}", line, rtl_loc_id, wkstn_id, trans_seq);
            reprocessTransaction(rtl_loc_id, wkstn_id, trans_seq);
        } catch (Exception ex) {
            log.error("Failed to parse line " + line, ex);
            throw new RuntimeException(ex);
        }
    }

    private void reprocessTransaction(int rtl_loc_id, int wkstn_id, int trans_seq) {
        Row row = loadTransaction(rtl_loc_id, wkstn_id, trans_seq);
        JsonArray payload = buildPayload(row);
        // Each reprocessed row is posted alone, with rtl_loc_id as the source node id, "-9999" as
        // the batch id and a count of 1.
        postPayload(String.valueOf(rtl_loc_id), "-9999", 1, payload);
    }

    private Row loadTransaction(int rtl_loc_id, int wkstn_id, int trans_seq) {
        // Queries the fixed table name directly rather than the configured tableName.
        String SQL = String.format("select * from rws_ia_vendor_settlement_data where rtl_loc_id = %d and wkstn_id = %d and trans_seq = %d", rtl_loc_id, wkstn_id, trans_seq);
        List<Row> rows = engine.getSqlTemplate().query(SQL);
        // Zero or several matches both abort the reprocessing.
        if (rows.size() != 1) {
            throw new SymmetricException("Failed to load exactly one row for SQL " + SQL);
        }

        return rows.get(0);
    }

    /**
     * Produces a one-element array, the same shape as a batch payload, keyed by the column names
     * the query returned.
     */
    private JsonArray buildPayload(Row row) {
        JsonArray jsonArray = new JsonArray();
        JsonObject jsonRow = new JsonObject();

        for (String columnName : row.keySet()) {
            String value = row.getString(columnName);
            if (isNumericType(columnName)) {
                jsonRow.addProperty(columnName, new BigDecimal(value.trim()));
            } else {
                jsonRow.addProperty(columnName, value);
            }
        }

        jsonArray.add(jsonRow);
        return jsonArray;
    }

    /**
     * Exact, case-sensitive match on these four names; every other column is sent as a string.
     */
    private boolean isNumericType(String columnName) {
        return columnName.equals("organization_id") || columnName.equals("rtl_loc_id") || columnName.equals("wkstn_id") || columnName.equals("trans_seq");
    }
}
