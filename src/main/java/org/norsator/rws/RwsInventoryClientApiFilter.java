/*
 * Collects on-hand rows of one configured table while a batch loads. When the batch completes, it
 * turns each collected row into a JSON object and posts it through the base class. beforeWrite and
 * batchComplete share state through the DataContext: a map from Table to row list, stored under
 * the batch's node batch id. init fills five maps that buildRow reads. buildRequestProperties
 * reads clientSecret, so that value must be set before init runs. The configuration getters read
 * keys under the rws.RwsInventoryClientApiFilter prefix and fall back to built-in defaults.
 */
package org.norsator.rws;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.slf4j.LoggerFactory;

public class RwsInventoryClientApiFilter extends
		AbstractRwsRestApiFilter {
	
	final private static org.slf4j.Logger log = LoggerFactory.getLogger(RwsInventoryClientApiFilter.class);

	/**
	 * Passed as the sensitive flag when configure reads the client secret; subclasses reuse it.
	 */
	protected boolean SENSITIVE = true;
	
	/**
	 * Built once by init and returned unchanged by getRequestProperties for every request;
	 * LinkedHashMap keeps the headers in insertion order.
	 */
	private Map<String, String> requestProperties = new LinkedHashMap<String, String>();
	
	/**
	 * Maps a JSON property name to a source column name; several properties may share one column.
	 */
	protected Map<String, String> columnNameMap = new HashMap<String, String>();
	private Map<String, String> hardcodedValueMap = new HashMap<String, String>();
	/**
	 * Maps a JSON property to a one-parameter query whose argument is taken from the row column
	 * named by csvColumnName.
	 */
	protected Map<String, ValueLookup> valueLookupMap = new HashMap<String, ValueLookup>();
	/**
	 * Properties listed here are sent as JSON numbers rather than strings when their column value
	 * is non-empty.
	 */
	private Map<String, String> typeLookupMap = new HashMap<String, String>();

	@Override
	protected void init() {
		buildRequestProperties();
		buildColumnNameMap();
		buildHardcodedValueMap();
		buildValueLookupMap();
		buildTypeLookupMap();
		log.info("Instantiated " + getClass().getSimpleName() + " V2");
	}
	
	private void buildTypeLookupMap() {
		typeLookupMap.put("allocatableOnHand", "number");
		typeLookupMap.put("allocatedQuantity", "number");
		typeLookupMap.put("allocatableNet", "number");
		typeLookupMap.put("atpQuantity", "number");
	}

	protected void buildValueLookupMap() {
		valueLookupMap.put("brand", new ValueLookup(
				"select brand_code from RWS_Itm_Item where item_id=?",
				"brand_code", "item_id"));
		valueLookupMap.put(
				"facility",
				new ValueLookup(
						"select alternate_store_nbr from loc_rtl_loc where rtl_loc_id=?",
						"alternate_store_nbr", "rtl_loc_id"));
		valueLookupMap
				.put("warehouseCode",
						new ValueLookup(
								"select alternate_store_nbr from loc_rtl_loc where rtl_loc_id=?",
								"alternate_store_nbr", "rtl_loc_id"));
	}

	

	/**
	 * The subscription key header holds whatever clientSecret is when init runs; a later change to
	 * clientSecret does not reach this map.
	 */
	private void buildRequestProperties() {
		requestProperties.put("Content-Type", "application/json");
		requestProperties.put("X-Api-Version", "1");
		requestProperties.put("Ocp-Apim-Subscription-Key", clientSecret);
	}

	protected void buildColumnNameMap() {
		columnNameMap.put("sku", "item_id");
		columnNameMap.put("allocatableOnHand", "unitcount");
		columnNameMap.put("allocatedQuantity", "unitcount");
		columnNameMap.put("allocatableNet", "unitcount");
		columnNameMap.put("atpQuantity", "unitcount");
	}

	

	/**
	 * Empty strings are sent as empty JSON strings, not left out.
	 */
	private void buildHardcodedValueMap() {
		hardcodedValueMap.put("company", "100");
		hardcodedValueMap.put("warehouseGroup", "Xstore");
		hardcodedValueMap.put("itemType", "FG1");
		hardcodedValueMap.put("ctpPolicy", "ATP");
		hardcodedValueMap.put("allocationStopCode", "");
		hardcodedValueMap.put("allocationStopDate", "");
	}

	@Override
	public boolean beforeWrite(DataContext context, Table table,
			CsvData data) {
		if (tableName.equalsIgnoreCase(table.getName())) {
			Map<String, String> columnNameValuePairs = data
					.toColumnNameValuePairs(table.getColumnNames(),
							CsvData.ROW_DATA);
			String bucketId = columnNameValuePairs.get("bucket_id");
			// Only on-hand rows are queued for publishing at batch completion
			if (bucketId != null && bucketId.equalsIgnoreCase("on_hand")) {
				// Rows are grouped per batch under the node batch id so that batchComplete for the
				// same batch finds them. Both maps are created on the first on-hand row.
				String nodeBatchId = context.getBatch().getNodeBatchId();
				@SuppressWarnings("unchecked")
				Map<Table, List<CsvData>> batchMessageContext = (Map<Table, List<CsvData>>) context
						.get(nodeBatchId);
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
		}
		// Returns true in every case, whether or not the row was queued.
		return true;
	}

	@Override
	public void afterWrite(DataContext context, Table table,
			CsvData data) {
	}

	@Override
	public boolean handlesMissingTable(DataContext context, Table table) {
		return false;
	}

	@Override
	public void earlyCommit(DataContext context) {
	}

	@Override
	public void batchComplete(DataContext context) {
		String nodeBatchId = context.getBatch().getNodeBatchId();
		@SuppressWarnings("unchecked")
		Map<Table, List<CsvData>> batchMessageContext = (Map<Table, List<CsvData>>) context
				.get(nodeBatchId);
		// A batch with no queued on-hand rows posts nothing.
		if (batchMessageContext == null||batchMessageContext.keySet().isEmpty()) {
			log.debug("No data in batchMessageContext. Skipping load filter. batchMessageContext={}", batchMessageContext);
			return;
		}
		for (Iterator<Map.Entry<Table, List<CsvData>>> it = batchMessageContext
				.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Table, List<CsvData>> entry = it.next();
			Table table = entry.getKey();
			// Entries for other table names are left in the map.
			if (tableName.equalsIgnoreCase(table.getName())) {
				try {
				List<CsvData> rows =  batchMessageContext.get(table);
				if (rows != null) {
					for (CsvData csvData : rows) {
						JsonObject payload = buildPayload(context, table,
								csvData);
						// Each row is posted separately, but the count passed is the size of the
						// whole list. A batch of 3 on-hand rows makes 3 posts, each reporting 3.
						postPayload(context.getBatch()
								.getSourceNodeId(), String.valueOf(context
								.getBatch().getBatchId()), rows.size(), payload);
					}
				}
				}finally {
					// Removing the entry in finally drops it even when building or posting a row
					// throws, so the rows do not stay queued in the context.
					it.remove();
				}
			}
		}
	}

	private JsonObject buildPayload(DataContext context, Table table,
			CsvData row) {
		return buildRow(table, row);
	}

	/**
	 * Builds the JSON in three passes: fixed values, copied columns, then query results. In this
	 * class the key sets do not overlap; JsonObject.addProperty would replace an earlier value of
	 * the same name.
	 */
	private JsonObject buildRow(Table table, CsvData csvRowData) {
		JsonObject row = new JsonObject();
		String[] columnNames = table.getColumnNames();
		Map<String, String> parsedRowData = csvRowData.toColumnNameValuePairs(
				columnNames, CsvData.ROW_DATA);
		for (String columnName : hardcodedValueMap.keySet()) {
			String value = hardcodedValueMap.get(columnName);
			row.addProperty(columnName, value);
		}
		for (String apiColumnName : columnNameMap.keySet()) {
			String columnName = columnNameMap.get(apiColumnName);
			String value = parsedRowData.get(columnName);
			if (typeLookupMap.containsKey(apiColumnName)&& !StringUtils.isEmpty(value)) {
				// For example, unitcount " 12 " gives 12 for all four quantity properties. A value
				// that is not a decimal number throws NumberFormatException out of batchComplete.
				row.addProperty(apiColumnName, new BigDecimal(value.trim()));
				continue;
			}
			// Empty and missing values land here: an empty value becomes an empty string and a
			// missing one (null) becomes JSON null.
			row.addProperty(apiColumnName, value);
		}
		for (String apiColumnName : valueLookupMap.keySet()) {
			ValueLookup valueLookup = valueLookupMap.get(apiColumnName);
			String SQL = valueLookup.getSql();
			// Runs one query per lookup per row, so three lookups cost three queries per row;
			// facility and warehouseCode run the same statement.
			String value = engine.getSqlTemplate().queryForString(SQL,
					parsedRowData.get(valueLookup.getCsvColumnName()));
			row.addProperty(apiColumnName, value);
		}
		return row;
	}

	@Override
	public void batchCommitted(DataContext context) {
	}

	@Override
	public void batchRolledback(DataContext context) {
	}

	@Override
	public String[] getNodeGroupIdsToApplyTo() {
		return new String[] { "xcenter", "corp" };
	}

    protected String getEndPointUrl(StringBuilder initMessage) {
        return configure("rws.RwsInventoryClientApiFilter", "endpointUrl", "https://apis.tst.retailer.example/InventoryPublisher", initMessage);
    }
    
    protected int getConnectionTimeout(StringBuilder initMessage) {
        return Integer.valueOf(configure("rws.RwsInventoryClientApiFilter", "connectionTimeout", "60000", initMessage));
    }
    
    protected String getTableName(StringBuilder initMessage) {
        return configure("rws.RwsInventoryClientApiFilter", "tableName", "rws_ia_vendor_settlement_data", initMessage);
    }
    
    protected String getClientSecret(StringBuilder initMessage) {
        return configure("rws.RwsInventoryClientApiFilter", "clientSecret", "", SENSITIVE, initMessage);
    }

	@Override
	protected Map<String, String> getRequestProperties(String sourceNodeId, String batchId,
			String clientSecret) {
		return requestProperties;
	}

	/**
	 * Holds one lookup query, the column it selects, and the row column that supplies its
	 * parameter.
	 */
	class ValueLookup {
		private String sql;
		private String tableColumnName;
		private String csvColumnName;

		public ValueLookup() {
		}

		public ValueLookup(String sql, String tableColumnName,
				String csvColumnName) {
			this.sql = sql;
			this.tableColumnName = tableColumnName;
			this.csvColumnName = csvColumnName;
		}

		public String getSql() {
			return sql;
		}

		public void setSql(String sql) {
			this.sql = sql;
		}

		public String getTableColumnName() {
			return tableColumnName;
		}

		public void setTableColumnName(String tableColumnName) {
			this.tableColumnName = tableColumnName;
		}

		public String getCsvColumnName() {
			return csvColumnName;
		}

		public void setCsvColumnName(String csvColumnName) {
			this.csvColumnName = csvColumnName;
		}

	}
}
