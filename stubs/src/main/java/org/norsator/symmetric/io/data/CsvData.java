// Stand-in for the sync engine's API: one row of a batch, held as CSV text.
package org.norsator.symmetric.io.data;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.norsator.db.model.Table;

public class CsvData {

    public static final String ROW_DATA = "rowData";

    /** Every value is quoted except a null one, which stays empty, so null and "" both survive. */
    private static final CSVFormat FORMAT = CSVFormat.DEFAULT.builder().setQuoteMode(QuoteMode.ALL_NON_NULL).get();

    private final Map<String, String> csvData = new HashMap<String, String>();

    public CsvData(String... rowData) {
        csvData.put(ROW_DATA, FORMAT.format((Object[]) rowData));
    }

    public String getCsvData(String key) {
        return csvData.get(key);
    }

    public String[] getParsedData(String key) {
        try (CSVParser parser = CSVParser.parse(csvData.get(key), FORMAT)) {
            List<CSVRecord> records = parser.getRecords();
            return records.isEmpty() ? new String[0] : records.get(0).values();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Pairs the names with the values by position; names past the last value are left out. */
    public Map<String, String> toColumnNameValuePairs(String[] columnNames, String key) {
        String[] values = getParsedData(key);
        Map<String, String> pairs = new LinkedHashMap<String, String>();
        for (int i = 0; i < columnNames.length && i < values.length; i++) {
            pairs.put(columnNames[i], values[i]);
        }
        return pairs;
    }

    /** The table's primary key columns with this row's values for them. */
    public Map<String, String> toKeyColumnValuePairs(Table table) {
        Map<String, String> row = toColumnNameValuePairs(table.getColumnNames(), ROW_DATA);
        Map<String, String> keys = new LinkedHashMap<String, String>();
        for (String keyName : table.getPrimaryKeyColumnNames()) {
            keys.put(keyName, row.get(keyName));
        }
        return keys;
    }
}
