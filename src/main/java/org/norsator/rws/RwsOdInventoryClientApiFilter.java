/*
 * Handles the od node group. It reads a different default table under its own configuration
 * prefix. It copies brand, facility and warehouseCode straight from row columns instead of
 * querying for them. It queues only rows that have no source node id, and it keeps every row from
 * being written.
 */
package org.norsator.rws;

import java.util.Map;

import org.norsator.db.model.Table;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;

public class RwsOdInventoryClientApiFilter extends RwsInventoryClientApiFilter {

	

	@Override
	protected void init() {
		super.init();
		
	}

	/**
	 * Left empty so valueLookupMap stays empty and buildRow runs no queries; the three properties
	 * come from columnNameMap instead.
	 */
	@Override
	protected void buildValueLookupMap() {
	}

	@Override
	protected void buildColumnNameMap() {
		super.buildColumnNameMap();
		// Adds to the base mappings, so the payload still carries sku and the four quantity
		// properties.
		columnNameMap.put("brand", "brand_code");
		columnNameMap.put("facility", "alternate_store_nbr");
		columnNameMap.put("warehouseCode", "alternate_store_nbr");	
	}
	
	@Override
	public boolean beforeWrite(DataContext context, Table table, CsvData data) {
		Map<String, String> columnNameValuePairs = data
				.toColumnNameValuePairs(table.getColumnNames(),
						CsvData.ROW_DATA);
		String source_node_id = columnNameValuePairs.get("source_node_id");
		// Only rows without a source node are queued; the row itself is never written
		if (source_node_id == null || source_node_id.length() == 0)  {
			// The base method still applies the table name and on_hand bucket checks before it
			// queues the row.
			super.beforeWrite(context, table, data);
		}
		// Returns false for every row, whether queued or not.
		return false;
	}
	
    protected String getEndPointUrl(StringBuilder initMessage) {
        return configure("rws.RwsOdInventoryClientApiFilter", "endpointUrl", "https://apis.tst.retailer.example/InventoryPublisher", initMessage);
    }
    
    protected int getConnectionTimeout(StringBuilder initMessage) {
        return Integer.valueOf(configure("rws.RwsOdInventoryClientApiFilter", "connectionTimeout", "60000", initMessage));
    }
    
    protected String getTableName(StringBuilder initMessage) {
        return configure("rws.RwsOdInventoryClientApiFilter", "tableName", "inv_stock_ledger_acct", initMessage);
    }
    
    protected String getClientSecret(StringBuilder initMessage) {
        return configure("rws.RwsOdInventoryClientApiFilter", "clientSecret", "", SENSITIVE, initMessage);
    }

	@Override
	public String[] getNodeGroupIdsToApplyTo() {
		return new String[] { "od" };

	}
}
