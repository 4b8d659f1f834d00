/*
 * Collects the rows of a configured set of sales-transaction tables and groups them per
 * transaction. At batch completion it turns each complete retail sale into a JSON document and
 * hands it to the inherited postPayload. Rows reach the grouping in one of two ways: through
 * beforeWrite during data loading, or through processTransactionsFromFile, which reads transaction
 * keys from CSV files, pulls each table's rows from the database, feeds them to beforeWrite under
 * a reload batch and then calls batchComplete itself. The grouped rows live in the DataContext
 * under this class's simple name, and buildPayload maps them into DataModelObjects, derives totals
 * and CRM values, then emits JSON. transactionTableNames is filled only by getTableName, which
 * must run before beforeWrite, and the OAuth token with its expiry is instance state refreshed
 * under synchronization when request headers are built.
 */
package org.norsator.rws;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.FileSystemException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.norsator.db.model.Table;
import org.norsator.db.sql.ISqlTransaction;
import org.norsator.db.sql.Row;
import org.norsator.db.util.BinaryEncoding;
import org.norsator.symmetric.SymmetricException;
import org.norsator.symmetric.io.data.Batch;
import org.norsator.symmetric.io.data.CsvData;
import org.norsator.symmetric.io.data.DataContext;
import org.norsator.symmetric.model.Data;
import org.norsator.symmetric.model.Trigger;
import org.norsator.symmetric.model.TriggerHistory;
import org.norsator.symmetric.model.TriggerRouter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for capturing POSlog/transaction data related to retail sales.
 * There are 2 modes/paths by which POSlog data can be captured i.e., through data loader or file based.
 * Mode 1: Through Data Loader (one transaction at a time)
 * Mode 2: Through Files (batch of transactions listed in CSV files)
 */
public class RWSTransactionsLoadFilterV2 extends RWSTransactionsLoadFilter {

	private static final Logger log = LoggerFactory.getLogger(RWSTransactionsLoadFilterV2.class);

	/**
	 * Prefix handed to configure for every setting read in this class, and the base of
	 * PARAM_DIRECTORY.
	 */
	private static String PARAM_PREFIX = "rws.RWSTransactionsLoadFilterV2";

	/**
	 * Parameter read by processTransactionsFromFile for the CSV directory; when it is unset, the
	 * default passed to getString is a transactions-load folder under java.io.tmpdir.
	 */
	private static String PARAM_DIRECTORY = PARAM_PREFIX + ".directory";
	
	/**
	 * Passed as the extra flag to configure only for the two client-secret settings; nothing
	 * changes it.
	 */
	private boolean SENSITIVE = true;
	
	/**
	 * Cached access token; null until getOauthToken first runs postOauthRequest, then overwritten
	 * on each refresh.
	 */
	private String oauthToken = null;

	/**
	 * Epoch milliseconds after which getOauthToken asks for a new token; the initial 0 lies in the
	 * past, so the first call requests one.
	 */
	private long oauthTokenTimeout = 0;
	
	/**
	 * List of tables we are interested in capturing sales information for (Ordering of this list is not important).
	 * <p/>
	 * 1st trn_trans
	 * 2nd table  - trl_rtrans
	 * 3rd table  - trl_sale_lineitm
	 * 4th table  - rws_trl_rtrans
	 * 5th table  - ttr_tndr_lineitm
	 * 6th table  - rws_trl_sale_lineitm
	 * 7th table  - trl_sale_tax_lineitm
	 * 8th table  - trl_rtrans_lineitm
	 * 9th table  - ttr_credit_debit_tndr_lineitm
	 */
	private List<String> transactionTableNames;

	/**
	 * Column names used in queries and to form composite transaction keys.
	 */
	private static String ORGANIZATION_ID_COLUMN = "organization_id";
	/**
	 * These four keys, with organization_id, form the composite transaction key and the where
	 * clauses of the file path; a captured table lacking one of them in its primary key groups its
	 * rows under a key containing "null".
	 */
	private static String RTL_LOC_ID_COLUMN = "rtl_loc_id";
	private static String BUSINESS_DATE_COLUMN = "business_date";
	private static String WKSTN_ID_COLUMN = "wkstn_id";
	private static String TRANS_SEQ_COLUMN = "trans_seq";
	private static String RTRANS_LINEITM_SEQ_COLUMN = "rtrans_lineitm_seq";
	private static String SALE_TAX_LINEITM_SEQ_COLUMN = "sale_tax_lineitm_seq";

	/**
	 * Names matched case-insensitively in processTable and fetched in a fixed order by
	 * processRecord; rows are captured only when the same name is also listed in
	 * transactionTableNames.
	 */
	private static String TTR_CREDIT_DEBIT_TNDR_LINEITM_TABLE = "ttr_credit_debit_tndr_lineitm";
	private static String TTR_TNDR_LINEITM_TABLE = "ttr_tndr_lineitm";
	private static String RWS_TRL_SALE_LINEITM_TABLE = "rws_trl_sale_lineitm";
	private static String TRL_SALE_TAX_LINEITM_TABLE = "trl_sale_tax_lineitm";
	private static String TRL_SALE_LINEITM_TABLE = "trl_sale_lineitm";
	private static String TRL_RTRANS_LINEITM_TABLE = "trl_rtrans_lineitm";
	private static String RWS_TRL_RTRANS_TABLE = "rws_trl_rtrans";
	private static String TRL_RTRANS_TABLE = "trl_rtrans";
	private static String TRN_TRANS_TABLE = "trn_trans";

	/**
	 * Only logs; it sets up no state, so transactionTableNames stays null until getTableName runs.
	 */
	@Override
	protected void init() {
		log.info("Instantiated RWSTransactionsLoadFilterV2 V1");
	}

	/**
	 *  Responsible for capturing data loader data/transactions i.e., one by one transaction.
	 *  Rows of the configured transaction tables are kept when they come from a reload or don't exist yet.
	 */
	@Override
	public boolean beforeWrite(DataContext context, Table table, CsvData data) {
	    
        // FOR EACH OF THE sales transaction tables, store the row in the context.
        for (String tableName : transactionTableNames) {
            
            // if this is one of the tables we are capturing, save the row
            // in the table map
            if (tableName.equalsIgnoreCase(table.getName())) {

                // only keep this row if it doesn't already exist or if it is being sent by a reload
                if (StringUtils.equals("reload", context.getBatch().getChannelId()) || rowNonExistent(context, table, data)) {
                    // The reload check comes first, so rows of a reload batch are kept without
                    // running the count query in rowNonExistent.
                    saveRowInContext(context, table, data);
                }
                // Stops at the first matching name, so a table listed twice in the configuration
                // still stores each row once.
                break;
            }
        }
	    
        // Returns true for every row, whether or not it was captured.
        return true;
	}

	/**
	 * Counts rows with the same key values; for example, keys organization_id=1 and trans_seq=42
	 * give "select count(*) from trn_trans where organization_id='1' and trans_seq='42'", with
	 * every value quoted as a string. The query runs through the loader's open transaction when
	 * the context has one, and otherwise through the engine's SQL template. A failing query is
	 * logged with its SQL and rethrown, and a count of 0 means the row is new.
	 */
	@Override
	protected boolean rowNonExistent(DataContext context, Table table, CsvData csvRowData) {

		// Get the key columns for the insert
		Map<String, String> keys = csvRowData.toKeyColumnValuePairs(table);

		StringBuilder sb = new StringBuilder("select count(*) from ");
		sb.append(table.getName()).append(" where ");
		StringBuilder whereClause = new StringBuilder();
		for (String key : keys.keySet()) {
			if (whereClause.length() > 0) {
				whereClause.append(" and ");
			}
			// Single quotes inside a value are doubled, so ab'c becomes 'ab''c' and cannot end the
			// literal early.
			whereClause.append(key).append("='").append(StringUtils.replace(keys.get(key), "'", "''")).append("'");
		}
		sb.append(whereClause);
		String SQL = sb.toString();

		if (log.isDebugEnabled()) {
			log.debug("Checking if row is non-existent: " + SQL);
		}

		int rowCount = 0;
		ISqlTransaction transaction = context.findTransaction();

		try {
			if (transaction != null) {
				// The null array cast selects the varargs overload with no bind arguments, since
				// the values are already inlined in the SQL.
				rowCount = transaction.queryForInt(SQL, (Object[]) null);
			} else {
				rowCount = engine.getSqlTemplate().queryForInt(SQL, (Object[]) null);
			}
		} catch (RuntimeException e) {
			log.error("Failed to execute rowNonExistent: " + SQL, e);
			throw e;
		}

		return (rowCount < 1);
	}

	/**
	 * Builds a three-level structure in the context: class simple name, then transaction key, then
	 * table, then rows. Linked maps keep transactions and tables in first-seen order, and each
	 * table's rows stay in arrival order, which is the order processTable and the JSON builders
	 * see before they sort. Because the slot is named by getSimpleName, an instance of a subclass
	 * stores under its own name.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void saveRowInContext(DataContext context, Table table, CsvData data) {

		// The context holds, per transaction key, a map of table to the rows of that table.
		String className = this.getClass().getSimpleName();
		String compositeTransactionKey = getCompositeTransactionKey(table, data);

		// Get transaction map of tables.
		Map<String, Map<Table, List<CsvData>>> contextMap = (Map<String, Map<Table, List<CsvData>>>) context.get(className);
		// The first captured row of a context creates the map; batchComplete reads the same key,
		// so both must derive the name the same way.
		if (contextMap == null) {
			contextMap = new LinkedHashMap<String, Map<Table, List<CsvData>>>();
			context.put(className, contextMap);
		}

		// Get the table list for the transaction.
		Map<Table, List<CsvData>> xtion = contextMap.get(compositeTransactionKey);

		// A transaction key seen for the first time gets an empty table map.
		if (xtion == null) {
			xtion = new LinkedHashMap<Table, List<CsvData>>();
			contextMap.put(compositeTransactionKey, xtion);
		}

		// Get the row list for the table.
		List<CsvData> tableRows = xtion.get(table);
		// Repeated rows for the same table and transaction are appended, not merged; for the three
		// header tables processTable reads only the first.
		if (tableRows == null) {
			tableRows = new ArrayList<CsvData>();
			xtion.put(table, tableRows);
		}
		// Add the row to the row list for the table.
		tableRows.add(data);
	}

	/**
	 * Joins the five key column values of the row with dashes; for example, organization 1,
	 * location 101, workstation 3 and sequence 42 give "1-101-<business_date>-3-42". Values come
	 * only from the table's primary-key columns, so rows from different tables of one sale share a
	 * key only when each table has all five in its primary key.
	 */
	private String getCompositeTransactionKey(Table table, CsvData data) {

		Map<String, String> keys = data.toColumnNameValuePairs(table.getPrimaryKeyColumnNames(), CsvData.ROW_DATA);

		StringBuilder sb = new StringBuilder();

		sb.append(keys.get(ORGANIZATION_ID_COLUMN)).append("-").append(keys.get(RTL_LOC_ID_COLUMN)).append("-").append(keys.get(BUSINESS_DATE_COLUMN)).append("-")
				.append(keys.get(WKSTN_ID_COLUMN)).append("-").append(keys.get(TRANS_SEQ_COLUMN));

		return sb.toString();
	}

	/**
	 * For each stored transaction, buildPayload decides whether it is ready. A payload is posted
	 * and its entry removed. A null payload leaves the entry in the map, so a later call on the
	 * same context sees it again with any rows added meanwhile. An exception from buildPayload or
	 * postPayload leaves the loop, and the entries after it are not handled in this call.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void batchComplete(DataContext context) {

		// A completed batch could be comprised of many transactions.

		// Get the transaction map.
		String className = this.getClass().getSimpleName();
		Map<String, Map<Table, List<CsvData>>> contextMap = (Map<String, Map<Table, List<CsvData>>>) context.get(className);

		if (contextMap != null) {

			Iterator<Map.Entry<String, Map<Table, List<CsvData>>>> it = contextMap.entrySet().iterator();

			while (it.hasNext()) {

				Map.Entry<String, Map<Table, List<CsvData>>> xtion = it.next();

				// Step 1: get the unique identifier of the transaction.
				String compositeXtion = xtion.getKey();

				// Step 2: Now, process each of the tables that comprise the transaction - which were saved as a map in the context.

				// All of the tables for the transaction.
				Map<Table, List<CsvData>> tables = xtion.getValue();

				// Build the payload from the tables.
				JsonElement payload = buildPayload(context, tables, compositeXtion);

				if (payload != null) {
					try {
						// Identifies the post by the batch's source node id and its batch id
						// converted to a string.
						postPayload(context.getBatch().getSourceNodeId(), String.valueOf(context.getBatch().getBatchId()), 1, payload);
					} finally {
						// Removal sits in finally, so a transaction whose post throws is also
						// dropped from the map and is not posted again from this context.
						it.remove();
					}
				} else {
					log.info("Skipping transaction because it is not complete: " + compositeXtion);
				}
			}
		}
	}

	/**
	 * Starts from empty objects and lists, so a table missing from the transaction yields null
	 * fields or empty arrays instead of null references. The steps run in a fixed order:
	 * processTable fills the model, processEnhancedData needs the line item lists,
	 * processDataCaptureData needs the customer party id from trl_rtrans, and only then does
	 * buildJsonPayload decide whether anything is posted. The CRM queries therefore run even for
	 * transactions that end up skipped.
	 */
	private JsonObject buildPayload(DataContext context, Map<Table, List<CsvData>> tables, String compositeXtion) {

		DataModelObjects payloadModelObjects = new DataModelObjects(new TrnTrans(), new TrlRtrans(), new RwsTrlRtrans(), new ArrayList<RwsTrlSaleLineitm>(), new ArrayList<TrlRtransLineitm>(),
				new ArrayList<TrlSaleLineitm>(), new ArrayList<TrlSaleTaxLineitm>(), new ArrayList<TtrTndrLineitm>(), new ArrayList<TtrCreditDebitTndrLineitm>(), new ArrayList<DataCapture>(),
				new EnhancedDataModel());

		// Process each table of the transaction.
		Iterator<Map.Entry<Table, List<CsvData>>> it = tables.entrySet().iterator();

		// Each table appears once here because saveRowInContext groups rows per table.
		while (it.hasNext()) {

			Map.Entry<Table, List<CsvData>> tableEntry = it.next();

			// Get the next table.
			Table table = tableEntry.getKey();

			// Get the rows.
			List<CsvData> rows = tableEntry.getValue();

			// Process the data changes related to the table.
			processTable(payloadModelObjects, table, rows);
		}

		// Process enhanced data for rws transaction
		processEnhancedData(payloadModelObjects);

		// Process data capture data for transaction.
		processDataCaptureData(context, payloadModelObjects,compositeXtion);

		// Build the json payload
		return buildJsonPayload(context, payloadModelObjects);
	}

	/**
	 * Returns null to mean the transaction is skipped, and otherwise an object with the trl_rtrans
	 * key and audit fields plus a nested settlement_data object; batchComplete relies on the null.
	 */
	private JsonObject buildJsonPayload(DataContext context, DataModelObjects payloadModelObjects) {

		JsonObject payload = null;

		// Only a trans_statcode of complete together with a trans_typcode of retail_sale, compared
		// case-insensitively, yields a payload. Without a captured trn_trans row both are null and
		// the transaction is skipped as incomplete.
		TrnTrans trnTrans = payloadModelObjects.getTrnTrans();

		if ("complete".equalsIgnoreCase(trnTrans.getTransStatcode()) && "retail_sale".equalsIgnoreCase(trnTrans.getTransTypcode())) {

			payload = new JsonObject();

			TrlRtrans trlRtrans = payloadModelObjects.getTrlRtrans();

			// The numeric ids go out as JSON numbers through BigDecimal, so "101" becomes 101.
			// With no trl_rtrans row these values are null, the constructor throws, and the
			// exception escapes batchComplete before any post.
			payload.addProperty(ORGANIZATION_ID_COLUMN, new BigDecimal(trlRtrans.getOrganizationId()));
			payload.addProperty(RTL_LOC_ID_COLUMN, new BigDecimal(trlRtrans.getRtlLocId()));
			// The business date, alternate store number and audit fields pass through as the
			// strings read from the rows.
			payload.addProperty(BUSINESS_DATE_COLUMN, trlRtrans.getBusinessDate());
			payload.addProperty("alternate_store_nbr", trlRtrans.getAlternateStoreNbr());
			payload.addProperty(WKSTN_ID_COLUMN, new BigDecimal(trlRtrans.getWkstnId()));
			payload.addProperty(TRANS_SEQ_COLUMN, new BigDecimal(trlRtrans.getTransSeq()));
			payload.addProperty("create_date", trlRtrans.getCreateDate());
			payload.addProperty("create_user_id", trlRtrans.getCreateUserId());
			payload.addProperty("update_date", trlRtrans.getUpdateDate());
			payload.addProperty("update_user_id", trlRtrans.getUpdateUserId());

			// Build the json settlement data.
			payload.add("settlement_data", buildJsonSettlementData(context, payloadModelObjects));

		} else if (log.isDebugEnabled()) {

			// Reached only with debug logging on. A type other than retail_sale is reported first;
			// any other failure of the condition is reported as incomplete.
			if (!"retail_sale".equalsIgnoreCase(trnTrans.getTransTypcode())) {
				log.debug("Skipping non-retail sale transaction: " + trnTrans.getRtlLocId() + " " + trnTrans.getBusinessDate() + " " + trnTrans.getWkstnId() + " " + trnTrans.getTransSeq());
			} else {
				log.debug("Skipping incomplete transaction: " + trnTrans.getRtlLocId() + " " + trnTrans.getBusinessDate() + " " + trnTrans.getWkstnId() + " " + trnTrans.getTransSeq());
			}
		}

		return payload;
	}

	/**
	 * The enhanced totals arrive preformatted from processEnhancedData, while transaction-total is
	 * computed here from the sale and tax line items. With no rws_trl_rtrans row the client ids
	 * are null, and Gson stores them as JSON null.
	 */
	private JsonObject buildJsonSettlementData(DataContext context, DataModelObjects payloadModelObjects) {

		JsonObject object = new JsonObject();

		TrlRtrans trlRtrans = payloadModelObjects.getTrlRtrans();
		RwsTrlRtrans rwsTrlRtrans = payloadModelObjects.getRwsTrlRtrans();
		EnhancedDataModel enhancedDataModel = payloadModelObjects.getEnhancedDataModel();

		// Location, workstation and sequence joined by dashes, such as "101-3-42";
		// transaction-reference below appends the compact business date to the same parts.
		object.addProperty("batch-reference", trlRtrans.getRtlLocId() + "-" + trlRtrans.getWkstnId() + "-" + trlRtrans.getTransSeq());
		object.addProperty("client-customer-id", rwsTrlRtrans.getIaAcctId());
		object.addProperty("client-program-id", rwsTrlRtrans.getIaProgramId());
		object.addProperty("consumer-paid-tax-total", enhancedDataModel.getConsumerTaxTotal());
		object.addProperty("consumer-paid-total", enhancedDataModel.getConsumerTotal());
		object.addProperty("payroll-deduct-tax-total", enhancedDataModel.getPayrollDeductTaxTotal());
		object.addProperty("payroll-deduct-total", enhancedDataModel.getPayrollDeductTotal());
		object.addProperty("subsidized-tax-total", enhancedDataModel.getSubsidizedTaxTotal());
		object.addProperty("subsidized-total", enhancedDataModel.getSubsidizedTotal());

		// The transaction total is the sales + taxes (net amount and taxes, ignore consumer/payroll/... values).
		BigDecimal total = getTransactionTotal(payloadModelObjects);
		// toPlainString never uses exponent notation, so the total reads like 10.80.
		object.addProperty("transaction-total", total.toPlainString());

		// Zero counts as a sale; only a negative total, such as -5.00, becomes "credit".
		String transactionType = "sale";
		if(total.signum() >= 0) {
			transactionType = "sale";
		} else {
			transactionType = "credit";
		}
		object.addProperty("transaction-type", transactionType);
		
		object.addProperty("transaction-reference", buildTransactionReference(trlRtrans));
		object.addProperty("transaction-timestamp", trlRtrans.getUpdateDate());

		object.add("data-capture", buildJsonDataCapture(context, payloadModelObjects));
		object.add("payments", buildJsonPayments(context, payloadModelObjects));
		object.add("transaction-details", buildJsonTransactionDetails(context, payloadModelObjects));

		return object;
	}

	private BigDecimal getTransactionTotal(DataModelObjects payloadModelObjects) {

		BigDecimal total = BigDecimal.ZERO;

		List<TrlRtransLineitm> trlRtransLineitmList = payloadModelObjects.getTrlRtransLineitm();
		// Keys are the raw sequence strings, so a sale row matches a line item row only with
		// exactly the same text; "1" and "01" do not match here, unlike in the Integer-keyed maps
		// of the JSON builders.
		Map<String, TrlRtransLineitm> trlRtransLineitmMap = new LinkedHashMap<String, TrlRtransLineitm>();

		for (TrlRtransLineitm trlRtransLineitm : trlRtransLineitmList) {
			if (trlRtransLineitm.getRtransLineitmSeq() != null) {
				trlRtransLineitmMap.put(trlRtransLineitm.getRtransLineitmSeq(), trlRtransLineitm);
			}
		}

		List<TrlSaleLineitm> trlSaleLineitmList = payloadModelObjects.getTrlSaleLineitm();
		List<TrlSaleTaxLineitm> trlSaleTaxLineitmList = payloadModelObjects.getTrlSaleTaxLineitm();

		// Do sale line items.
		for (TrlSaleLineitm trlSaleLineitm : trlSaleLineitmList) {

			// Don't include any line item that is voided (trl_rtrans_lineitm.void_flag = 1 for line item).
			TrlRtransLineitm trlRtransLineitm = trlRtransLineitmMap.get(trlSaleLineitm.getRtransLineitmSeq());

			if (trlRtransLineitm != null && trlRtransLineitm.getVoidFlag().equals("0")) {
				// Add the net amount for the line item.
				String netAmt = trlSaleLineitm.getNetAmt();

				try {
					// Null or empty amounts add nothing. Text that BigDecimal cannot parse is
					// logged and skipped rather than failing the payload.
					if (netAmt != null && netAmt.length() > 0) {
						total = total.add(new BigDecimal(netAmt));
					}
				} catch (NumberFormatException e) {
					log.warn(e.getMessage(), e);
				}
			} else if (log.isDebugEnabled()) {
				log.debug("Skipping voided sale line item " + trlSaleLineitm.getRtransLineitmSeq());
			}
		}

		// Do sale tax line items.
		for (TrlSaleTaxLineitm trlSaleTaxLineitm : trlSaleTaxLineitmList) {

			// Don't include any sale tax line item that is voided (trl_rtrans_lineitm.void_flag = 1 for line item).
			TrlRtransLineitm trlRtransLineitm = trlRtransLineitmMap.get(trlSaleTaxLineitm.getRtransLineitmSeq());

			if (trlRtransLineitm != null && trlRtransLineitm.getVoidFlag().equals("0")) {

				// Don't include any voided sale line item tax (trl_sale_tax_lineitm.void_flag = 1 for line item tax).
				if (trlSaleTaxLineitm.getVoidFlag().equals("0")) {
					// Add the sales tax amount for the line item.
					String taxAmt = trlSaleTaxLineitm.getTaxAmt();

					try {
						if (taxAmt != null && taxAmt.length() > 0) {
							total = total.add(new BigDecimal(taxAmt));
						}
					} catch (NumberFormatException e) {
						log.warn(e.getMessage(), e);
					}
				} else if (log.isDebugEnabled()) {
					log.debug("Skipping voided sale tax line item " + trlSaleTaxLineitm.getRtransLineitmSeq());
				}
			}
		}

		return total;
	}

	/**
	 * Cuts the business date to its first ten characters and drops the dashes, so a value that
	 * starts with a yyyy-MM-dd date loses any time part and becomes eight digits. The result is
	 * location-workstation-sequence-date, and the business date must be non-null.
	 */
	private String buildTransactionReference(TrlRtrans trlRtrans) {
		String businessDate = trlRtrans.getBusinessDate();
		
		businessDate = businessDate.substring(0,(businessDate.length() < 10 ? businessDate.length() : 10));
		businessDate = businessDate.replace("-","");
		
		return trlRtrans.getRtlLocId() + "-" + trlRtrans.getWkstnId() + "-" + trlRtrans.getTransSeq() + "-" + businessDate;
	}
	
	/**
	 * Same shape as buildTransactionReference but built from the original_* columns of a sale
	 * line; callers check shouldBuildOriginalTransactionReference first, which keeps the date
	 * non-null here.
	 */
	private String buildOriginalTransactionReference(TrlSaleLineitm trlSaleLineitm) {
		String originalBusinessDate = trlSaleLineitm.getOriginalBusinessDate();
		
		originalBusinessDate = originalBusinessDate.substring(0,(originalBusinessDate.length() < 10 ? originalBusinessDate.length() : 10));
		originalBusinessDate = originalBusinessDate.replace("-","");
		
		return trlSaleLineitm.getOriginalRtlLocId() + "-" + trlSaleLineitm.getOriginalWkstnId() + "-" + trlSaleLineitm.getOriginalTransSeq() + "-" + originalBusinessDate;
	}

	/**
	 * Emits one object per DataCapture entry in list order, which processDataCaptureData fills as
	 * FirstName, LastName, PartyId, Email and then Phone, for whichever lookups found rows.
	 */
	private JsonArray buildJsonDataCapture(DataContext context, DataModelObjects payloadModelObjects) {

		JsonArray jsonArray = new JsonArray();

		for (DataCapture dataCapture : payloadModelObjects.getDataCapture()) {
			JsonObject object = new JsonObject();
			object.addProperty("fl", dataCapture.getFl());
			object.addProperty("fv", dataCapture.getFv());
			jsonArray.add(object);
		}

		return jsonArray;
	}

	/**
	 * Emits one payment per tender line item whose trl_rtrans_lineitm row exists and is not
	 * voided, in ascending line sequence. amount and capturedAmount both carry the tender amt,
	 * method carries the tndr_id, and transactionReference carries the auth_nbr of a credit/debit
	 * row with the same sequence when one exists.
	 */
	private JsonArray buildJsonPayments(DataContext context, DataModelObjects payloadModelObjects) {

		JsonArray jsonArray = new JsonArray();

		List<TtrTndrLineitm> ttrTndrLineitmList = payloadModelObjects.getTtrTndrLineitm();
		List<TtrCreditDebitTndrLineitm> ttrCreditDebitTndrLineitmList = payloadModelObjects.getTtrCreditDebitTndrLineitm();
		List<TrlRtransLineitm> trlRtransLineitmList = payloadModelObjects.getTrlRtransLineitm();

		// Sort the tender line items.
		ttrTndrLineitmList.sort(new Comparator<TtrTndrLineitm>() {

			@Override
			public int compare(TtrTndrLineitm o1, TtrTndrLineitm o2) {
				// Sorts the model's own list in place by numeric sequence, so "10" follows "9",
				// which a string sort would not give.
				int o1Int = Integer.valueOf(o1.getRtransLineitmSeq());
				int o2Int = Integer.valueOf(o2.getRtransLineitmSeq());

				return o1Int - o2Int;
			}
		});

		// Map the credit/debit tender rows (auth number) by line item sequence.
		Map<Integer, TtrCreditDebitTndrLineitm> ttrCreditDebitTndrLineitmMap = new LinkedHashMap<Integer, TtrCreditDebitTndrLineitm>();

		// Keyed by Integer, so "01" and "1" match; a later row with the same sequence replaces an
		// earlier one.
		if (ttrCreditDebitTndrLineitmList != null) {
			for (TtrCreditDebitTndrLineitm ttrCreditDebitTndrLineitm : ttrCreditDebitTndrLineitmList) {
				if (ttrCreditDebitTndrLineitm.getRtransLineitmSeq() != null) {
					ttrCreditDebitTndrLineitmMap.put(Integer.valueOf(ttrCreditDebitTndrLineitm.getRtransLineitmSeq()), ttrCreditDebitTndrLineitm);
				}
			}
		}

		// Map the line item rows by line item sequence.
		Map<Integer, TrlRtransLineitm> trlRtransLineitmMap = new LinkedHashMap<Integer, TrlRtransLineitm>();

		for (TrlRtransLineitm trlRtransLineitm : trlRtransLineitmList) {
			if (trlRtransLineitm.getRtransLineitmSeq() != null) {
				trlRtransLineitmMap.put(Integer.valueOf(trlRtransLineitm.getRtransLineitmSeq()), trlRtransLineitm);
			}
		}

		for (TtrTndrLineitm ttrTndrLineitm : ttrTndrLineitmList) {

			if (ttrTndrLineitm.getRtransLineitmSeq() != null) {
				int rtransLineitmSeq = Integer.valueOf(ttrTndrLineitm.getRtransLineitmSeq());
				// A tender whose line item row is missing fails the check below the same way a
				// voided one does and is left out.
				TrlRtransLineitm trlRtransLineitm = trlRtransLineitmMap.get(rtransLineitmSeq);

				// Don't include any voided sale line item (trl_rtrans_lineitm.void_flag = 1 for line item).
				if (trlRtransLineitm != null && trlRtransLineitm.getVoidFlag().equals("0")) {
					TtrCreditDebitTndrLineitm ttrCreditDebitTndrLineitm = ttrCreditDebitTndrLineitmMap.get(rtransLineitmSeq);

					JsonObject object = new JsonObject();
					object.addProperty("amount", ttrTndrLineitm.getAmt());
					object.addProperty("capturedAmount", ttrTndrLineitm.getAmt());
					object.addProperty("method", ttrTndrLineitm.getTndrId());

					// Without a credit/debit row the transactionReference key is absent, not null.
					if (ttrCreditDebitTndrLineitm != null) {
						object.addProperty("transactionReference", ttrCreditDebitTndrLineitm.getAuthNbr());
					}

					jsonArray.add(object);
				} else if (log.isDebugEnabled()) {
					log.debug("Skipping voided tender line item " + rtransLineitmSeq);
				}
			}
		}

		return jsonArray;
	}

	/**
	 * Emits one detail per non-voided sale line item, in numeric sequence order. When the line has
	 * an rws_trl_sale_lineitm row, its split amounts are used: the consumer-paid fields repeat the
	 * consumer fields, and payroll-deduct-tax-amount appears only when payroll_deduct_flag is "1".
	 * Otherwise consumer-amount is the net_amt and consumer-tax-amount is the non-voided tax sum
	 * for that line.
	 */
	private JsonArray buildJsonTransactionDetails(DataContext context, DataModelObjects payloadModelObjects) {

		JsonArray jsonArray = new JsonArray();

		List<TrlSaleLineitm> trlSaleLineitmList = payloadModelObjects.getTrlSaleLineitm();
		List<RwsTrlSaleLineitm> rwsTrlSaleLineitmList = payloadModelObjects.getRwsTrlSaleLineitm();
		List<TrlSaleTaxLineitm> trlSaleTaxLineitmList = payloadModelObjects.getTrlSaleTaxLineitm();
		List<TrlRtransLineitm> trlRtransLineitmList = payloadModelObjects.getTrlRtransLineitm();

		// Sort the sales line items.
		trlSaleLineitmList.sort(new Comparator<TrlSaleLineitm>() {

			@Override
			public int compare(TrlSaleLineitm o1, TrlSaleLineitm o2) {
				// Same numeric ordering as the tender sort; the detail array follows the sorted
				// list.
				int o1Int = Integer.valueOf(o1.getRtransLineitmSeq());
				int o2Int = Integer.valueOf(o2.getRtransLineitmSeq());

				return o1Int - o2Int;
			}
		});

		// Make a map of the RWS sales line items for easy retrieval.
		Map<Integer, RwsTrlSaleLineitm> rwsTrlSaleLineitmMap = new LinkedHashMap<Integer, RwsTrlSaleLineitm>();

		for (RwsTrlSaleLineitm rwsTrlSaleLineitm : rwsTrlSaleLineitmList) {
			if (rwsTrlSaleLineitm.getRtransLineitmSeq() != null) {
				rwsTrlSaleLineitmMap.put(Integer.valueOf(rwsTrlSaleLineitm.getRtransLineitmSeq()), rwsTrlSaleLineitm);
			}
		}

		// Make a map of the tax rows (there can be 0 or more tax rows per line item).
		Map<Integer, List<TrlSaleTaxLineitm>> trlSaleTaxLineitmMap = new LinkedHashMap<Integer, List<TrlSaleTaxLineitm>>();

		for (TrlSaleTaxLineitm trlSaleTaxLineitm : trlSaleTaxLineitmList) {
			if (trlSaleTaxLineitm.getRtransLineitmSeq() != null) {
				Integer rtransLineitmSeq = Integer.valueOf(trlSaleTaxLineitm.getRtransLineitmSeq());
				List<TrlSaleTaxLineitm> trlSaleTaxLineitmSeqList = trlSaleTaxLineitmMap.get(rtransLineitmSeq);
				if (trlSaleTaxLineitmSeqList == null) {
					trlSaleTaxLineitmSeqList = new ArrayList<TrlSaleTaxLineitm>();
					trlSaleTaxLineitmMap.put(rtransLineitmSeq, trlSaleTaxLineitmSeqList);
				}

				trlSaleTaxLineitmSeqList.add(trlSaleTaxLineitm);
			}
		}

		// Map the line item rows by line item sequence.
		Map<Integer, TrlRtransLineitm> trlRtransLineitmMap = new LinkedHashMap<Integer, TrlRtransLineitm>();

		for (TrlRtransLineitm trlRtransLineitm : trlRtransLineitmList) {
			if (trlRtransLineitm.getRtransLineitmSeq() != null) {
				trlRtransLineitmMap.put(Integer.valueOf(trlRtransLineitm.getRtransLineitmSeq()), trlRtransLineitm);
			}
		}

		for (TrlSaleLineitm trlSaleLineitm : trlSaleLineitmList) {
			if (trlSaleLineitm.getRtransLineitmSeq() != null) {
				int rtransLineitmSeq = Integer.valueOf(trlSaleLineitm.getRtransLineitmSeq());
				TrlRtransLineitm trlRtransLineitm = trlRtransLineitmMap.get(rtransLineitmSeq);

				// Don't include any voided sale line item (trl_rtrans_lineitm.void_flag = 1 for line item).
				if (trlRtransLineitm != null && trlRtransLineitm.getVoidFlag().equals("0")) {

					RwsTrlSaleLineitm rwsTrlSaleLineitm = rwsTrlSaleLineitmMap.get(rtransLineitmSeq);

					JsonObject object = new JsonObject();
					// detail-id is the raw sequence text of the sale row, while quantity, sku and
					// unit-price pass through as strings.
					object.addProperty("detail-id", trlSaleLineitm.getRtransLineitmSeq());
					object.addProperty("quantity", trlSaleLineitm.getNetQuantity());
					object.addProperty("sku", trlSaleLineitm.getItemId());
					object.addProperty("unit-price", trlSaleLineitm.getUnitPrice());

					// Added only when all four original_* columns are non-null; otherwise the key
					// is absent from the detail.
					if(shouldBuildOriginalTransactionReference(trlSaleLineitm)) {
						object.addProperty("original-transaction-reference", buildOriginalTransactionReference(trlSaleLineitm));
					}

					if (rwsTrlSaleLineitm != null) {
						object.addProperty("consumer-amount", rwsTrlSaleLineitm.getConsumerAmt());
						object.addProperty("consumer-tax-amount", rwsTrlSaleLineitm.getConsumerTaxAmt());
						object.addProperty("consumer-paid-amount", rwsTrlSaleLineitm.getConsumerAmt());
						object.addProperty("consumer-paid-tax-amount", rwsTrlSaleLineitm.getConsumerTaxAmt());
						object.addProperty("payroll-deduct-amount", rwsTrlSaleLineitm.getPayrollAmt());

						if("1".equals(rwsTrlSaleLineitm.getPayrollDeductFlag()))  { // only do this if there is payroll flag set.
							// The payroll tax value reuses the line's consumer tax amount,
							// matching how processEnhancedData builds payrollDeductTaxTotal.
							object.addProperty("payroll-deduct-tax-amount", rwsTrlSaleLineitm.getConsumerTaxAmt());
						}

						object.addProperty("subsidized-amount", rwsTrlSaleLineitm.getSubsidyAmt());
						object.addProperty("subsidized-tax-amount", rwsTrlSaleLineitm.getSubsidyTaxAmt());
					} else {
						object.addProperty("consumer-amount", trlSaleLineitm.getNetAmt());

						List<TrlSaleTaxLineitm> trlSaleTaxLineitmSeqList = trlSaleTaxLineitmMap.get(rtransLineitmSeq);
						// Without tax rows the consumer-tax-amount key is left out entirely rather
						// than sent as 0.
						if (trlSaleTaxLineitmSeqList != null) {
							object.addProperty("consumer-tax-amount", getConsumerTaxAmountTotal(trlSaleTaxLineitmSeqList, trlRtransLineitmMap));
						}
					}

					jsonArray.add(object);
				} else if (log.isDebugEnabled()) {
					log.debug("Skipping voided sale line item " + rtransLineitmSeq);
				}
			}
		}

		return jsonArray;
	}

	private boolean shouldBuildOriginalTransactionReference(TrlSaleLineitm trlSaleLineitm) {

		return trlSaleLineitm.getOriginalBusinessDate() != null && trlSaleLineitm.getOriginalRtlLocId() != null && trlSaleLineitm.getOriginalTransSeq() != null && trlSaleLineitm.getOriginalWkstnId() != null;
	}

	/**
	 * Sums tax_amt over one line item's tax rows, skipping voided tax rows and rows whose line
	 * item is voided or missing, and returns a plain string. For example, 0.50 and 0.30 give
	 * "0.80", and no usable rows give "0".
	 */
	private String getConsumerTaxAmountTotal(List<TrlSaleTaxLineitm> trlSaleTaxLineitmSeqList, Map<Integer, TrlRtransLineitm> trlRtransLineitmMap) {

		BigDecimal total = BigDecimal.ZERO;
		for (TrlSaleTaxLineitm trlSaleTaxLineitm : trlSaleTaxLineitmSeqList) {

			// Don't include any voided sale line item (trl_rtrans_lineitm.void_flag = 1 for line item).
			Integer rtransLineitmSeq = Integer.valueOf(trlSaleTaxLineitm.getRtransLineitmSeq());
			TrlRtransLineitm trlRtransLineitm = trlRtransLineitmMap.get(rtransLineitmSeq);

			if (trlRtransLineitm != null && trlRtransLineitm.getVoidFlag().equals("0")) {

				// Don't include any voided sale line item tax (trl_sale_tax_lineitm.void_flag = 1 for line item tax).
				if (trlSaleTaxLineitm.getVoidFlag().equals("0")) {
					// Add the sales tax amount for the line item.
					String taxAmt = trlSaleTaxLineitm.getTaxAmt();

					try {
						if (taxAmt != null && taxAmt.length() > 0) {
							total = total.add(new BigDecimal(taxAmt));
						}
					} catch (NumberFormatException e) {
						log.warn(e.getMessage(), e);
					}
				} else if (log.isDebugEnabled()) {
					log.debug("Skipping voided sale tax line item " + trlSaleTaxLineitm.getRtransLineitmSeq());
				}
			}
		}
		return total.toPlainString();
	}

	/**
	 * Appends CRM values to the model's list in a fixed order: name and party id, then email, then
	 * phone. A null cust_party_id makes each lookup return an empty list, so nothing is added.
	 */
	private void processDataCaptureData(DataContext context, DataModelObjects payloadModelObjects,String compositeXtion) {

		String custPartyId = payloadModelObjects.getTrlRtrans().getCustPartyId();

		List<DataCapture> dataCaptureList = payloadModelObjects.getDataCapture();

		// Get the crm party data.
		dataCaptureList.addAll(getCrmPartyValues(context, custPartyId));

		// Get the crm party email data.
		dataCaptureList.addAll(getCrmPartyEmailValues(context, custPartyId));

		// Get the crm party telephone data.
		dataCaptureList.addAll(getCrmPartyTelephoneValues(context, custPartyId));
		
	}

	/**
	 * Looks up the customer's name in crm_party with organization_id bound to the constant 1
	 * rather than the transaction's organization. The party id is parsed with
	 * Long.parseUnsignedLong, so non-digit text throws NumberFormatException out through
	 * buildPayload. All three entries are added only when a row is found, and PartyId repeats the
	 * input string.
	 */
	private List<DataCapture> getCrmPartyValues(DataContext context, String custPartyId) {

		List<DataCapture> dataCaptureList = new ArrayList<DataCapture>();

		if (custPartyId != null) {

			String sql = "select first_name, last_name from crm_party where organization_id=? and party_id=?";
			Row row = engine.getSqlTemplate().queryForRow(sql, new Object[] { 1, BigInteger.valueOf(Long.parseUnsignedLong(custPartyId)) });

			if (row != null) {
				// Build DataCapture object
				DataCapture dataCapture = new DataCapture();
				dataCapture.setFl("FirstName");
				dataCapture.setFv(row.getString("first_name"));
				dataCaptureList.add(dataCapture);

				dataCapture = new DataCapture();
				dataCapture.setFl("LastName");
				dataCapture.setFv(row.getString("last_name"));
				dataCaptureList.add(dataCapture);

				dataCapture = new DataCapture();
				dataCapture.setFl("PartyId");
				dataCapture.setFv(custPartyId);
				dataCaptureList.add(dataCapture);
			}
		}

		return dataCaptureList;
	}

	private List<DataCapture> getCrmPartyEmailValues(DataContext context, String custPartyId) {

		List<DataCapture> dataCaptureList = new ArrayList<DataCapture>();

		if (custPartyId != null) {

			String sql = "select email_address from crm_party_email where organization_id=? and party_id=? and email_sequence=? and primary_flag=?";

			// Reads only the row with email_sequence 1 and primary_flag 1; with no match, no Email
			// entry is added.
			Row row = engine.getSqlTemplate().queryForRow(sql, new Object[] { 1, BigInteger.valueOf(Long.parseUnsignedLong(custPartyId)), 1, 1 });

			if (row != null) {
				// Build DataCapture object
				DataCapture dataCapture = new DataCapture();
				dataCapture.setFl("Email");
				dataCapture.setFv(row.getString("email_address"));
				dataCaptureList.add(dataCapture);
			}

		}

		return dataCaptureList;
	}

	private List<DataCapture> getCrmPartyTelephoneValues(DataContext context, String custPartyId) {

		List<DataCapture> dataCaptureList = new ArrayList<DataCapture>();

		if (custPartyId != null) {

			String sql = "select telephone_number from crm_party_telephone where organization_id=? and party_id=? and primary_flag=?";

			// Several primary numbers can match; only the first row returned is used, and the
			// query sets no order.
			List<Row> rows = engine.getSqlTemplate().query(sql, new Object[] { 1, BigInteger.valueOf(Long.parseUnsignedLong(custPartyId)), 1 });

			// Get the primary phone.
			if (rows != null && rows.size() > 0) {

				Row row = rows.get(0);

				// Build DataCapture object
				DataCapture dataCapture = new DataCapture();
				dataCapture.setFl("Phone");
				dataCapture.setFv(row.getString("telephone_number"));
				dataCaptureList.add(dataCapture);
			}
		}

		return dataCaptureList;
	}

	/**
	 * Sums the split amounts of non-voided rws_trl_sale_lineitm rows into six totals and stores
	 * them as formatted strings on the EnhancedDataModel. Each amount goes through Double before
	 * BigDecimal.valueOf; a null amount adds nothing, while non-numeric text throws, unlike in
	 * getTransactionTotal. Example: consumer amounts 4.25 and 3.10 on two non-voided lines give
	 * "7.35", and no lines give "0".
	 */
	private void processEnhancedData(DataModelObjects payloadModelObjects) {

		List<TrlRtransLineitm> trlRtransLineitmList = payloadModelObjects.getTrlRtransLineitm();
		// Unlike the other lookups, a null sequence is also put in, as a null key.
		Map<String, TrlRtransLineitm> trlRtransLineitmMap = new LinkedHashMap<String, TrlRtransLineitm>();

		for (TrlRtransLineitm trlRtransLineitm : trlRtransLineitmList) {
			trlRtransLineitmMap.put(trlRtransLineitm.getRtransLineitmSeq(), trlRtransLineitm);
		}

		// At most two decimals, no forced trailing zeros and no grouping: 1234.5 stays "1234.5",
		// 7.00 becomes "7" and 1.234 becomes "1.23". The symbols come from the default locale, so
		// the decimal separator can be a comma.
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(0);
		df.setGroupingUsed(false);

		EnhancedDataModel enhancedDataModel = payloadModelObjects.getEnhancedDataModel();

		List<RwsTrlSaleLineitm> rwsTrlSaleLineitmList = payloadModelObjects.getRwsTrlSaleLineitm();
		BigDecimal consumerTaxTotal = new BigDecimal(0);
		BigDecimal consumerTotal = new BigDecimal(0);
		BigDecimal payrollDeductTaxTotal = new BigDecimal(0);
		BigDecimal payrollDeductTotal = new BigDecimal(0);
		BigDecimal subsidizedTaxTotal = new BigDecimal(0);
		BigDecimal subsidizedTotal = new BigDecimal(0);

		for (RwsTrlSaleLineitm rwsTrlSaleLineitm : rwsTrlSaleLineitmList) {

			// Don't include any voided sale line item (trl_rtrans_lineitm.void_flag = 1 for line item).
			TrlRtransLineitm trlRtransLineitm = trlRtransLineitmMap.get(rwsTrlSaleLineitm.getRtransLineitmSeq());

			if (trlRtransLineitm != null && trlRtransLineitm.getVoidFlag().equals("0")) {

				if (rwsTrlSaleLineitm.getConsumerTaxAmt() != null) {
					consumerTaxTotal = consumerTaxTotal.add(BigDecimal.valueOf(Double.valueOf(rwsTrlSaleLineitm.getConsumerTaxAmt()).doubleValue()));
				}

				if (rwsTrlSaleLineitm.getConsumerAmt() != null) {
					consumerTotal = consumerTotal.add(BigDecimal.valueOf(Double.valueOf(rwsTrlSaleLineitm.getConsumerAmt()).doubleValue()));
				}

				if ("1".equals(rwsTrlSaleLineitm.getPayrollDeductFlag()) && rwsTrlSaleLineitm.getConsumerTaxAmt() != null) {
					payrollDeductTaxTotal = payrollDeductTaxTotal.add(BigDecimal.valueOf(Double.valueOf(rwsTrlSaleLineitm.getConsumerTaxAmt()).doubleValue()));
				}

				if (rwsTrlSaleLineitm.getPayrollAmt() != null) {
					payrollDeductTotal = payrollDeductTotal.add(BigDecimal.valueOf(Double.valueOf(rwsTrlSaleLineitm.getPayrollAmt()).doubleValue()));
				}

				if (rwsTrlSaleLineitm.getSubsidyTaxAmt() != null) {
					subsidizedTaxTotal = subsidizedTaxTotal.add(BigDecimal.valueOf(Double.valueOf(rwsTrlSaleLineitm.getSubsidyTaxAmt()).doubleValue()));
				}

				if (rwsTrlSaleLineitm.getSubsidyAmt() != null) {
					subsidizedTotal = subsidizedTotal.add(BigDecimal.valueOf(Double.valueOf(rwsTrlSaleLineitm.getSubsidyAmt()).doubleValue()));
				}
			} else if (log.isDebugEnabled()) {
				log.debug("Skipping voided RWS sale line item " + rwsTrlSaleLineitm.getRtransLineitmSeq());
			}
		}

		enhancedDataModel.setConsumerTaxTotal(df.format(consumerTaxTotal));
		enhancedDataModel.setConsumerTotal(df.format(consumerTotal));
		enhancedDataModel.setPayrollDeductTaxTotal(df.format(payrollDeductTaxTotal));
		enhancedDataModel.setPayrollDeductTotal(df.format(payrollDeductTotal));
		enhancedDataModel.setSubsidizedTaxTotal(df.format(subsidizedTaxTotal));
		enhancedDataModel.setSubsidizedTotal(df.format(subsidizedTotal));
	}

	/**
	 * Processes the data changes of a table associated with an x-ref transaction.
	 *
	 * @param table - The table to process.
	 * @param rows  - The rows for the table related to the x-ref transaction.
	 */
	private void processTable(DataModelObjects payloadModelObjects, Table table, List<CsvData> rows) {

		String tableName = table.getName();

		if (log.isDebugEnabled()) {
			log.debug("Processing table " + tableName);
		}

		if (tableName.equalsIgnoreCase(TRN_TRANS_TABLE)) {

			// From saveRowInContext a list holds at least one row; the fallback keeps the model
			// non-null for an empty or null list.
			CsvData row = rows != null && rows.size() > 0 ? rows.get(0) : null;

			if (row != null) {

				payloadModelObjects.setTrnTrans(processTrnTrans(table, row));
			} else {

				payloadModelObjects.setTrnTrans(new TrnTrans());
			}
		} else if (tableName.equalsIgnoreCase(TRL_RTRANS_TABLE)) {

			CsvData row = rows != null && rows.size() > 0 ? rows.get(0) :null;

			if (row != null) {

				payloadModelObjects.setTrlRtrans(processTrlRtrans(table, row));
			} else {

				payloadModelObjects.setTrlRtrans(new TrlRtrans());
			}
		} else if (tableName.equalsIgnoreCase(RWS_TRL_RTRANS_TABLE)) {

			CsvData row = rows != null && rows.size() > 0 ? rows.get(0) :null;

			if (row != null) {

				payloadModelObjects.setRwsTrlRtrans(processRwsTrlRtrans(table, row));
			} else {

				payloadModelObjects.setRwsTrlRtrans(new RwsTrlRtrans());
			}
		} else if (tableName.equalsIgnoreCase(TRL_RTRANS_LINEITM_TABLE)) {

			if (rows != null) {

				payloadModelObjects.setTrlRtransLineitm(processTrlRtransLineitm(table, rows));
			} else {

				payloadModelObjects.setTrlRtransLineitm(new ArrayList<TrlRtransLineitm>(0));
			}
		} else if (tableName.equalsIgnoreCase(TRL_SALE_LINEITM_TABLE)) {

			if (rows != null) {

				payloadModelObjects.setTrlSaleLineitm(processTrlSaleLineitm(table, rows));
			} else {

				payloadModelObjects.setTrlSaleLineitm(new ArrayList<TrlSaleLineitm>(0));
			}
		} else if (tableName.equalsIgnoreCase(TRL_SALE_TAX_LINEITM_TABLE)) {

			if (rows != null) {

				payloadModelObjects.setTrlSaleTaxLineitm(processTrlSaleTaxLineitm(table, rows));
			} else {
				payloadModelObjects.setTrlSaleTaxLineitm(new ArrayList<TrlSaleTaxLineitm>(0));
			}
		} else if (tableName.equalsIgnoreCase(RWS_TRL_SALE_LINEITM_TABLE)) {

			if (rows != null) {
				payloadModelObjects.setRwsTrlSaleLineitm(processRwsTrlSaleLineitm(table, rows));
			} else {

				payloadModelObjects.setRwsTrlSaleLineitm(new ArrayList<RwsTrlSaleLineitm>(0));
			}
		} else if (tableName.equalsIgnoreCase(TTR_TNDR_LINEITM_TABLE)) {

			if (rows != null) {

				payloadModelObjects.setTtrTndrLineitm(processTtrTndrLineitm(table, rows));
			} else {

				payloadModelObjects.setTtrTndrLineitm(new ArrayList<TtrTndrLineitm>(0));
			}
		} else if (tableName.equalsIgnoreCase(TTR_CREDIT_DEBIT_TNDR_LINEITM_TABLE)) {

			if (rows != null) {

				payloadModelObjects.setTtrCreditDebitTndrLineitm(processTtrCreditDebitTndrLineitm(table, rows));
			} else {

				payloadModelObjects.setTtrCreditDebitTndrLineitm(new ArrayList<TtrCreditDebitTndrLineitm>(0));
			}
		}
	}

	/**
	 * Copies the key columns plus the status and type codes that buildJsonPayload tests to decide
	 * whether to post.
	 */
	private TrnTrans processTrnTrans(Table table, CsvData row) {

		TrnTrans trnTrans = new TrnTrans();

		// Gather all of the column values
		Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

		trnTrans.setOrganizationId(columns.get(ORGANIZATION_ID_COLUMN));
		trnTrans.setRtlLocId(columns.get(RTL_LOC_ID_COLUMN));
		trnTrans.setTransSeq(columns.get(TRANS_SEQ_COLUMN));
		trnTrans.setBusinessDate(columns.get(BUSINESS_DATE_COLUMN));
		trnTrans.setWkstnId(columns.get(WKSTN_ID_COLUMN));
		trnTrans.setTransStatcode(columns.get("trans_statcode"));
		trnTrans.setTransTypcode(columns.get("trans_typcode"));

		return trnTrans;
	}

	/**
	 * Copies the key, audit and customer columns, then looks up alternate_store_nbr by location,
	 * one query per transaction.
	 */
	private TrlRtrans processTrlRtrans(Table table, CsvData row) {

		TrlRtrans trlRtrans = new TrlRtrans();

		// Gather all of the column values
		Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

		trlRtrans.setBusinessDate(columns.get(BUSINESS_DATE_COLUMN));
		trlRtrans.setCreateDate(columns.get("create_date"));
		trlRtrans.setCreateUserId(columns.get("create_user_id"));
		trlRtrans.setCustPartyId(columns.get("cust_party_id"));
		trlRtrans.setOrganizationId(columns.get(ORGANIZATION_ID_COLUMN));
		trlRtrans.setRtlLocId(columns.get(RTL_LOC_ID_COLUMN));
		trlRtrans.setTransSeq(columns.get(TRANS_SEQ_COLUMN));
		trlRtrans.setUpdateDate(columns.get("update_date"));
		trlRtrans.setUpdateUserId(columns.get("update_user_id"));
		trlRtrans.setWkstnId(columns.get(WKSTN_ID_COLUMN));
		trlRtrans.setAlternateStoreNbr(getAlternateStoreNbrValue(trlRtrans.getRtlLocId()));

		return trlRtrans;
	}

	/**
	 * Binds organization_id to the constant 1 and the location as an Integer, so a location id
	 * that is not an integer throws NumberFormatException; with no matching row the value stays
	 * null.
	 */
	private String getAlternateStoreNbrValue(String rtlLocId) {

		String alternateStoreNbr = null;

		if (rtlLocId != null) {

			String sql = "select alternate_store_nbr from loc_rtl_loc where organization_id=? and rtl_loc_id=?";
			Row row = engine.getSqlTemplate().queryForRow(sql, new Object[] { 1, Integer.valueOf(rtlLocId) });

			if (row != null) {
				alternateStoreNbr = row.getString("alternate_store_nbr");
			}
		}

		return alternateStoreNbr;
	}

	/**
	 * Copies the two ia ids, which become client-customer-id and client-program-id, along with the
	 * consumer amounts.
	 */
	private RwsTrlRtrans processRwsTrlRtrans(Table table, CsvData row) {

		RwsTrlRtrans rwsTrlRtrans = new RwsTrlRtrans();

		// Gather all of the column values
		Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

		rwsTrlRtrans.setConsumerAmt(columns.get("consumer_amt"));
		rwsTrlRtrans.setConsumerTaxAmt(columns.get("consumer_tax_amt"));
		rwsTrlRtrans.setIaProgramId(columns.get("ia_program_id"));
		rwsTrlRtrans.setIaAcctId(columns.get("ia_acct_id"));

		return rwsTrlRtrans;
	}

	/**
	 * Keeps only the key columns, the sequence and void_flag; the void_flag of these rows decides
	 * exclusion in every total and JSON array.
	 */
	private List<TrlRtransLineitm> processTrlRtransLineitm(Table table, List<CsvData> rows) {

		List<TrlRtransLineitm> trlRtransLineitmList = new ArrayList<TrlRtransLineitm>();

		for (CsvData row : rows) {

			// Gather all of the column values
			Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

			TrlRtransLineitm trlRtransLineitm = new TrlRtransLineitm();

			trlRtransLineitm.setOrganizationId(columns.get(ORGANIZATION_ID_COLUMN));
			trlRtransLineitm.setRtlLocId(columns.get(RTL_LOC_ID_COLUMN));
			trlRtransLineitm.setBusinessDate(columns.get(BUSINESS_DATE_COLUMN));
			trlRtransLineitm.setWkstnId(columns.get(WKSTN_ID_COLUMN));
			trlRtransLineitm.setTransSeq(columns.get(TRANS_SEQ_COLUMN));
			trlRtransLineitm.setRtransLineitmSeq(columns.get(RTRANS_LINEITM_SEQ_COLUMN));
			trlRtransLineitm.setVoidFlag(columns.get("void_flag"));

			trlRtransLineitmList.add(trlRtransLineitm);
		}

		return trlRtransLineitmList;
	}

	/**
	 * Copies the values used by transaction-details and the totals, including the original_*
	 * columns for original-transaction-reference.
	 */
	private List<TrlSaleLineitm> processTrlSaleLineitm(Table table, List<CsvData> rows) {

		List<TrlSaleLineitm> trlSaleLineitmList = new ArrayList<TrlSaleLineitm>();

		for (CsvData row : rows) {

			// Gather all of the column values
			Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

			TrlSaleLineitm trlSaleLineitm = new TrlSaleLineitm();

			trlSaleLineitm.setItemId(columns.get("item_id"));
			trlSaleLineitm.setRtransLineitmSeq(columns.get(RTRANS_LINEITM_SEQ_COLUMN));
			trlSaleLineitm.setNetQuantity(columns.get("net_quantity"));
			trlSaleLineitm.setUnitPrice(columns.get("unit_price"));
			trlSaleLineitm.setNetAmt(columns.get("net_amt"));
			trlSaleLineitm.setGrossAmt(columns.get("gross_amt"));
			trlSaleLineitm.setOriginalRtlLocId(columns.get("original_rtl_loc_id"));
			trlSaleLineitm.setOriginalWkstnId(columns.get("original_wkstn_id"));
			trlSaleLineitm.setOriginalTransSeq(columns.get("original_trans_seq"));
			trlSaleLineitm.setOriginalBusinessDate(columns.get("original_business_date"));

			trlSaleLineitmList.add(trlSaleLineitm);
		}

		return trlSaleLineitmList;
	}

	/**
	 * One object per tax row; sale_tax_lineitm_seq tells apart several rows on the same line item.
	 */
	private List<TrlSaleTaxLineitm> processTrlSaleTaxLineitm(Table table, List<CsvData> rows) {

		List<TrlSaleTaxLineitm> trlSaleTaxLineitmList = new ArrayList<TrlSaleTaxLineitm>();

		for (CsvData row : rows) {

			// Gather all of the column values
			Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

			TrlSaleTaxLineitm trlSaleTaxLineitm = new TrlSaleTaxLineitm();

			trlSaleTaxLineitm.setRtransLineitmSeq(columns.get(RTRANS_LINEITM_SEQ_COLUMN));
			trlSaleTaxLineitm.setSaleTaxLineitmSeq(columns.get(SALE_TAX_LINEITM_SEQ_COLUMN));
			trlSaleTaxLineitm.setTaxAmt(columns.get("tax_amt"));
			trlSaleTaxLineitm.setVoidFlag(columns.get("void_flag"));

			trlSaleTaxLineitmList.add(trlSaleTaxLineitm);
		}

		return trlSaleTaxLineitmList;
	}

	/**
	 * Copies the split amounts and the payroll flag; the values stay strings until
	 * processEnhancedData parses them.
	 */
	private List<RwsTrlSaleLineitm> processRwsTrlSaleLineitm(Table table, List<CsvData> rows) {

		List<RwsTrlSaleLineitm> rwsTrlSaleLineitmList = new ArrayList<RwsTrlSaleLineitm>();

		for (CsvData row : rows) {

			// Gather all of the column values
			Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

			RwsTrlSaleLineitm rwsTrlSaleLineitm = new RwsTrlSaleLineitm();

			rwsTrlSaleLineitm.setConsumerAmt(columns.get("consumer_amt"));
			rwsTrlSaleLineitm.setConsumerTaxAmt(columns.get("consumer_tax_amt"));
			rwsTrlSaleLineitm.setPayrollAmt(columns.get("payroll_amt"));
			rwsTrlSaleLineitm.setPayrollDeductFlag(columns.get("payroll_deduct_flag"));
			rwsTrlSaleLineitm.setRtransLineitmSeq(columns.get(RTRANS_LINEITM_SEQ_COLUMN));
			rwsTrlSaleLineitm.setSubsidyAmt(columns.get("subsidy_amt"));
			rwsTrlSaleLineitm.setSubsidyTaxAmt(columns.get("subsidy_tax_amt"));

			rwsTrlSaleLineitmList.add(rwsTrlSaleLineitm);
		}

		return rwsTrlSaleLineitmList;
	}

	/**
	 * Copies the sequence, amount, tender id and serial number of each tender row.
	 */
	private List<TtrTndrLineitm> processTtrTndrLineitm(Table table, List<CsvData> rows) {

		List<TtrTndrLineitm> ttrTndrLineitmList = new ArrayList<TtrTndrLineitm>();

		for (CsvData row : rows) {

			// Gather all of the column values
			Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

			TtrTndrLineitm ttrTndrLineitm = new TtrTndrLineitm();

			ttrTndrLineitm.setRtransLineitmSeq(columns.get(RTRANS_LINEITM_SEQ_COLUMN));
			ttrTndrLineitm.setAmt(columns.get("amt"));
			ttrTndrLineitm.setSerialNbr(columns.get("serial_nbr"));
			ttrTndrLineitm.setTndrId(columns.get("tndr_id"));

			ttrTndrLineitmList.add(ttrTndrLineitm);
		}

		return ttrTndrLineitmList;
	}

	/**
	 * Copies only the sequence and auth_nbr, which buildJsonPayments joins to tenders by sequence.
	 */
	private List<TtrCreditDebitTndrLineitm> processTtrCreditDebitTndrLineitm(Table table, List<CsvData> rows) {

		List<TtrCreditDebitTndrLineitm> ttrCreditDebitTndrLineitmList = new ArrayList<TtrCreditDebitTndrLineitm>();

		for (CsvData row : rows) {

			// Gather all of the column values
			Map<String, String> columns = row.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);

			TtrCreditDebitTndrLineitm ttrCreditDebitTndrLineitm = new TtrCreditDebitTndrLineitm();

			ttrCreditDebitTndrLineitm.setRtransLineitmSeq(columns.get(RTRANS_LINEITM_SEQ_COLUMN));
			ttrCreditDebitTndrLineitm.setAuthNbr(columns.get("auth_nbr"));

			ttrCreditDebitTndrLineitmList.add(ttrCreditDebitTndrLineitm);
		}

		return ttrCreditDebitTndrLineitmList;
	}

	/**
	 * Builds the JSON request headers. TokenAuthorization calls getOauthToken, so building the
	 * headers can itself make the OAuth request and throw if that fails.
	 */
	@Override
	protected Map<String, String> getRequestProperties(String sourceNodeId, String batchId, String clientSecret) {

		Map<String, String> requestProperties = new LinkedHashMap<String, String>();

		requestProperties.put("Content-Type", "application/json");
		requestProperties.put("X-Api-Version", "2");
		requestProperties.put("publishType", "servicebus");

		requestProperties.put("TokenAuthorization", getOauthToken());

		requestProperties.put("source", "xstore");

		if (log.isDebugEnabled()) {
			log.debug("Request properties: " + requestProperties);
		}

		return requestProperties;
	}

	/**
	 * Synchronized, so concurrent callers wait for a single refresh instead of each posting a
	 * token request. A new token is fetched when none is cached or its shortened expiry has
	 * passed.
	 */
	protected synchronized String getOauthToken() {
		
		// check to see if we need to request a new auth token.  If our current token is null or has been expired, then request a new one.
		if(oauthToken == null || oauthTokenTimeout < System.currentTimeMillis()) {
		
			StringBuilder message = new StringBuilder();
			postOauthRequest(message);
		}
		return oauthToken;
	}

	/**
	 * Posts a form-encoded request to the configured token endpoint, reads the whole response
	 * body, and parses token_type, expires_in and access_token from it. oauthToken and
	 * oauthTokenTimeout are set before the status code is checked. Every failure, including a
	 * missing JSON field or a bad status, is logged and rethrown as a RuntimeException.
	 */
	private void postOauthRequest(StringBuilder message) {
		StringBuilder oauthResponse = new StringBuilder();
		String accessToken = null;
		String tokenType;
		int expiresIn;

		String urlString = getOauthEndPointUrl(message);
		String oauthClientId = getOauthClientId(message);
		String oauthClientSecret = getOauthClientSecret(message);
		String oauthScope = getOauthScope(message);
		String oauthGrantType = getOauthGrantType(message);

		String payload = null;

		try {
			URL url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Enabling output makes HttpURLConnection send the body as a POST.
			connection.setDoOutput(true);
			Map<String, String> requestProperties = getOauthRequestHeaderProperties();

			for (String key : requestProperties.keySet()) {
				connection.setRequestProperty(key, requestProperties.get(key));
			}

			// Both the connect and the read wait use the inherited connectionTimeout value.
			connection.setConnectTimeout(connectionTimeout);
			connection.setReadTimeout(connectionTimeout);

			// Obtain payload for the auth request.
			payload = getOauthPayload(oauthClientId, oauthClientSecret, oauthScope, oauthGrantType);
			// After URL encoding the body is plain ASCII, so the default charset used by
			// IOUtils.write does not change it. The response is then read through getInputStream,
			// which throws IOException for statuses of 400 and above, sending those to the catch
			// block before the status check.
			IOUtils.write(payload, connection.getOutputStream());

			// Read the response from the service.
			BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String response;

			// readLine drops line breaks, so a multi-line body is concatenated into one string
			// before parsing.
			while ((response = in.readLine()) != null) {
				if (log.isDebugEnabled()) {
					log.debug("Read response line from service {}", response);
				}
				oauthResponse.append(response);
			}

			Map<String, List<String>> responseHeader = connection.getHeaderFields();

			if (log.isDebugEnabled()) {
				log.debug("OAuth Response headers:");
			}

			for (String key : responseHeader.keySet()) {
				if (log.isDebugEnabled()) {
					log.debug(key + "=" + responseHeader.get(key));
				}
			}

			if (log.isDebugEnabled()) {
				log.debug("oauthResponse: " + oauthResponse.toString());
			}

			// A response missing any of the three fields yields a null element and a
			// NullPointerException, which the catch block wraps.
			JsonObject convertedObject = new Gson().fromJson(oauthResponse.toString(), JsonObject.class);

			// parse out the JSON object
			tokenType = convertedObject.get("token_type").getAsString();
			expiresIn = convertedObject.get("expires_in").getAsInt();
			// The expiry computed next is now plus expires_in seconds minus one hour. expires_in
			// 7200 lets the token be reused for one hour, while expires_in 3599 gives an expiry
			// already in the past, so every getOauthToken call fetches a new token. The
			// multiplication is done in int, so values above 2147483 seconds overflow.
			oauthToken = convertedObject.get("access_token").getAsString();
		
			// set the timestamp for when the oauthToken expires so subsequent requests won't immediately fail (there are 60 minutes (60 * 60 * 1000 milliseconds) in an hour).  Just to be on the conservative side, set the timeout value to a shorter time - at least one hour less then it should be.
			oauthTokenTimeout = System.currentTimeMillis() + (expiresIn * 1000) - (60 * 60 * 1000);
			
			if (log.isDebugEnabled()) {
				log.debug("OAuth token timeout: " + new Date(oauthTokenTimeout));
				log.debug("tokenType=" + tokenType + " expiresIn=" + expiresIn + " accessToken=" + accessToken);
			}

			int code = connection.getResponseCode();
			in.close();

			// Only 200, 201 and 202 count as success; any other status that reaches this point
			// throws, and the catch block wraps it again.
			if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_ACCEPTED || code == HttpURLConnection.HTTP_CREATED) {
				if (log.isDebugEnabled()) {
					log.debug("Successfully posted oauth request to {}", urlString);
				}
			} else {
				throw new SymmetricException("Failed to post oauth request to " + urlString + ", response code: " + code + "\n" + oauthResponse.toString());
			}
		} catch (Exception e) {
			log.error("Failed to post oauth request to " + urlString, e);
			throw new RuntimeException(e);
		}
	}

	protected Map<String, String> getOauthRequestHeaderProperties() {
		Map<String, String> requestHeaderProperties = new LinkedHashMap<String, String>();

		requestHeaderProperties.put("Content-Type", "application/x-www-form-urlencoded");

		return requestHeaderProperties;
	}

	/**
	 * Builds an application/x-www-form-urlencoded body of client_id, grant_type, client_secret and
	 * scope, in that order, with each value UTF-8 URL-encoded; a value "a b/c" becomes "a+b%2Fc".
	 * A null setting makes URLEncoder throw, and the exception is wrapped as a RuntimeException.
	 */
	protected String getOauthPayload(String oauthClientId, String oauthClientSecret, String oauthScope, String oauthGrantType) {

		try {
			StringBuilder sb = new StringBuilder();

			sb.append(URLEncoder.encode("client_id", "UTF-8")).append("=").append(URLEncoder.encode(oauthClientId, "UTF-8")).append("&");
			sb.append(URLEncoder.encode("grant_type", "UTF-8")).append("=").append(URLEncoder.encode(oauthGrantType, "UTF-8")).append("&");
			sb.append(URLEncoder.encode("client_secret", "UTF-8")).append("=").append(URLEncoder.encode(oauthClientSecret, "UTF-8")).append("&");
			sb.append(URLEncoder.encode("scope", "UTF-8")).append("=").append(URLEncoder.encode(oauthScope, "UTF-8"));

			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The five OAuth settings are read through configure under PARAM_PREFIX with built-in
	 * defaults; postOauthRequest reads all of them on every token request.
	 */
	protected String getOauthEndPointUrl(StringBuilder message) {
		return configure(PARAM_PREFIX, "oauthEndPointUrl", "https://login.microsoftonline.com/YOUR_TENANT_ID/oauth2/V2.0/token", message);
	}

	protected String getOauthClientId(StringBuilder message) {
		return configure(PARAM_PREFIX, "oauthClientId", "YOUR_CLIENT_ID", message);
	}

	protected String getOauthClientSecret(StringBuilder message) {
		return configure(PARAM_PREFIX, "oauthClientSecret", "YOUR_CLIENT_SECRET", SENSITIVE, message);
	}

	protected String getOauthScope(StringBuilder message) {
		return configure(PARAM_PREFIX, "oauthScope", "api://YOUR_CLIENT_ID/.default", message);
	}

	protected String getOauthGrantType(StringBuilder message) {
		return configure(PARAM_PREFIX, "oauthGrantType", "client_credentials", message);
	}

	@Override
	protected String getEndPointUrl(StringBuilder message) {
		return configure(PARAM_PREFIX, "endpointUrl", "https://api.retailer.example/transactions", message);
	}

	@Override
	protected int getConnectionTimeout(StringBuilder message) {
		// Parsed with Integer.valueOf, so a non-numeric setting throws NumberFormatException.
		return Integer.valueOf(configure(PARAM_PREFIX, "connectionTimeout", "60000", message));
	}

	@Override
	protected String getTableName(StringBuilder message) {
		// Besides returning the setting, stores the comma-split names in transactionTableNames for
		// beforeWrite. Names are not trimmed, so an entry with a space after the comma never
		// matches a table name.
		String tableName = configure(PARAM_PREFIX, "transactionTableNames",
				"trn_trans,trl_rtrans,trl_sale_lineitm,rws_trl_rtrans,ttr_tndr_lineitm,rws_trl_sale_lineitm,trl_sale_tax_lineitm,trl_rtrans_lineitm,ttr_credit_debit_tndr_lineitm", message);
		transactionTableNames = Arrays.asList(tableName.split(","));
		return tableName;
	}

	@Override
	protected String getClientSecret(StringBuilder message) {
		return configure(PARAM_PREFIX, "clientSecret", "YOUR_CLIENT_SECRET", SENSITIVE, message);
	}
	
	/**
	 * Processes the transactions listed in the CSV files of the configured directory.
	 */
	public void processTransactionsFromFile() {
		// Reads the directory parameter on each call and processes every CSV file in it on the
		// calling thread.
		String dir = engine.getParameterService().getString(PARAM_DIRECTORY, System.getProperty("java.io.tmpdir") + "/transactions-load");
		execute(dir);
	}

	/**
	 * Steps to process:
	 * 1) Read CSV list of files to process
	 * 2) Rename files to *.processing, so that these files do not get picked up again
	 * 3) parse the CSV field values required
	 * 4) store these as a record
	 * 5) process each record
	 * 6) if success rename processing files to ".processed", else ".error"
	 */
	private void execute(String dir) {
		// store the records from all the files
		List<Record> sortedRecords = new ArrayList<Record>();
		// List files to process
		List<File> files = readCsvFiles(dir);
		// readCsvFiles returns null, not an empty list, when the directory has no CSV files or
		// cannot be listed.
		if(files != null) {
			if(log.isDebugEnabled()) {
				log.debug("Found files to process: " + files);
			}
			// Records accumulate in file listing order and then in line order; nothing in this
			// method sorts them.
			for(int i = 0; i < files.size(); i++) {
				File file = files.get(i);
				// read the records from the file into a list.
				List<Record> records;
				try {
					records = readRecordsFromFile(file,  dir);
				} catch (IllegalStateException e) {
					// A file that does not parse stops the run: the files taken before it go back
					// to .csv, so that the next run reads them again.
					renameFilesFromProcessing(files.subList(0, i), "");
					// readRecordsFromFile has already renamed the failing file to .parseError;
					// files after it stay .csv, untouched.
					throw e;
				}
				// Append the records list from a single file to all records list.
				sortedRecords.addAll(records);
				// Once the records are read, rename the file into a file.processing, so that this file 
				// does not get picked up again
				try {
					// A failed rename is only logged. That file then stays .csv, the later renames
					// find no .processing file for it, and the next run reads it again even though
					// its records are processed in this run.
					renameFileToProcessing(file, dir);
				}catch(IOException e) {
					log.error("failed to rename: " + file + " to: " + file + ".processing", e);
				}
			}
			// Once all the files are processed
			boolean processRecordSuccess = processRecords(sortedRecords, dir);
			if(processRecordSuccess) {
				// If all the records are processed successfully, mark files as *.processed
				renameFilesFromProcessing(files, ".processed");
			} else {
				// if there was a failure, mark the files as *.error.
				renameFilesFromProcessing(files, ".error");
			}
		} else {
			if(log.isDebugEnabled()) {
				log.debug("No files to process from " + dir);
			}
		}
	}

	/**
	 * Reads every line of one file into Records. Any exception from reading or parsing renames the
	 * file to .parseError and is rethrown as an IllegalStateException, which execute uses to stop
	 * the run.
	 */
	protected List<Record> readRecordsFromFile(File file, String dir) {
		List<Record> records = new ArrayList<Record>();
		Record record = null;

		BufferedReader bufferedReader = null;
		String line;
		try {
			// iterate through each file and read the lines
			FileReader fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			while ((line = bufferedReader.readLine()) != null) {
				// the header line yields no record
				record = parseLine(line);
				// Header lines and lines with a blank first field give null and add no record.
				if (record != null) {
					records.add(record);
				}
			}
		} catch (Exception e) {
			// if there is a parsing error while reading the csv file, then rename the file to .parseError
			// and stop processing
			file.renameTo(new File(file + ".parseError"));
			throw new IllegalStateException("we failed to parse the csv file." + file + "renamed it to: " + file + ".parseError", e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					log.error("failed to close bufferedReader", e);
				}
			}
		}
		return records;
	}

	/**
	 * Treats any line starting with "organization_id" as a header, wherever it appears. Other
	 * lines are split on commas and the first five fields trimmed: "1, 101, <business_date>, 3,
	 * 42" gives organization 1, store 101, workstation 3 and sequence 42. Extra fields are
	 * ignored, and an empty line splits into one empty field and is skipped.
	 */
	private Record parseLine(String line) {
		// avoid header line
		if (line.startsWith(ORGANIZATION_ID_COLUMN)) {
			return null;
		}
		// split by ","
		String[] parts = line.split(",");
		if (parts[0].trim().equals("")) {
			// no organization id - ignore this record.
			return null;
		}
		// Get the needed parameter values
		int organizationId = Integer.parseInt(parts[0].trim());
		// Non-integer ids, or fewer than five fields, throw here and turn into a parse error for
		// the whole file.
		int storeId = Integer.parseInt(parts[1].trim());
		String businessDate = parts[2].trim();
		int workstationId = Integer.parseInt(parts[3].trim());
		int sequenceNumber = Integer.parseInt(parts[4].trim());
		return new Record(organizationId, storeId, businessDate, workstationId, sequenceNumber);
	}

	/**
	 * Lists files whose names end in ".csv", case-sensitive, so .processing, .processed, .error
	 * and .parseError files are never picked up again. A missing directory is only warned about;
	 * listFiles then returns null, and so does this method.
	 */
	protected List<File> readCsvFiles(String dir) {
		List<File> fileList = new ArrayList<File>();

		// Init the directory location where CSV files are stored.
		File directory = new File(dir);
		if (!directory.exists()) {
			log.warn("Source directory for processTransactionsFromFile does not exist or is not accessible.  Please check " + directory);
		}

		// File Filter for only CSV files.
		FilenameFilter csvFilter = new FilenameFilter() {
			public boolean accept(File dir, String name) {
				if (name.endsWith(".csv"))
					return true;
				return false;
			}
		};
		
		File[] csvFileNames = directory.listFiles(csvFilter);
		// The null check covers both an unreadable or missing directory and an empty listing.
		if (csvFileNames == null || csvFileNames.length == 0) {
			if (log.isDebugEnabled()) {
				log.debug("There are no csv files");
			}
			return null;
		}
		for (File file : csvFileNames) {
			fileList.add(file);
		}
		return fileList;
	}

	protected void renameFileToProcessing(File file, String dir) throws IOException {
		boolean isMoved = file.renameTo(new File(file + ".processing"));

		// renameTo reports failure only by returning false; this turns it into a
		// FileSystemException, which execute logs.
		if(!isMoved){
			throw new FileSystemException("failed to rename: " + file + "to: " + file + ".processing");
		}
			
	}
	
	/**
	 * Renames name.csv.processing to name.csv plus the extension; an empty extension restores the
	 * original .csv name.
	 */
	protected void renameFilesFromProcessing(List<File> files, String extension) {

		for(int i = 0; i < files.size(); i++) {
			File file = files.get(i);
			File processingFile = new File(file + ".processing");
			File renamedFile = new File(file + extension);
			// A failed rename is ignored silently, leaving the .processing file in place.
			processingFile.renameTo(renamedFile);
		}
	}

	/**
	 * Stops at the first record that throws: records before it have already been posted, and those
	 * after it are not tried. Returns false after such a failure.
	 */
	protected boolean processRecords(List<Record> sortedRecords, String dir) {
		boolean processSuccess = true;
		try {
			for (int i = 0; i < sortedRecords.size(); i++) {
					Record record = sortedRecords.get(i);
					processRecord(record, dir);
				}
			} catch (Exception ex) {
				log.error("Failed to process record ", ex);
				processSuccess = false;
			}
		return processSuccess;
	}

	/**
	 * Builds a fresh context for one transaction, with a LOAD batch on the reload channel, so
	 * beforeWrite keeps every fetched row without the existence check. It then loads the nine
	 * tables and calls batchComplete to build and post the payload. Any failure is wrapped in a
	 * SymmetricException that names the record.
	 */
	protected void processRecord(Record record, String dir) {
		try {
			DataContext context = new DataContext();
			Batch batch = new Batch(Batch.BatchType.LOAD, -9999L, "reload", BinaryEncoding.BASE64, null, "xcenter", false);
			context.setBatch(batch);
			getTrnTransData(context, record, getTable(null, null, TRN_TRANS_TABLE));
			getTrlRtransData(context, record, getTable(null, null, TRL_RTRANS_TABLE));
			getRwsTrlRtransData(context, record, getTable(null, null, RWS_TRL_RTRANS_TABLE));
			getTrlRtransLineitmData(context, record, getTable(null, null, TRL_RTRANS_LINEITM_TABLE));
			// Fetch order does not affect grouping, since every row lands in the same context
			// before batchComplete reads it.
			getTrlSaleLineitmData(context, record, getTable(null, null, TRL_SALE_LINEITM_TABLE));
			getTrlSaleTaxLineitmData(context, record, getTable(null, null, TRL_SALE_TAX_LINEITM_TABLE));
			getRwsTrlSaleLineitmData(context, record, getTable(null, null, RWS_TRL_SALE_LINEITM_TABLE));
			getTtrTndrLineitmData(context, record, getTable(null, null, TTR_TNDR_LINEITM_TABLE));
			getTtrCreditDebitTndrLineitmData(context, record, getTable(null, null, TTR_CREDIT_DEBIT_TNDR_LINEITM_TABLE));
			// If the transaction is skipped as incomplete, it stays in this context, which is
			// discarded when the method returns.
			batchComplete(context);
		} catch (Exception ex) {
			throw new SymmetricException("Failed to extract records from the database: " + record, ex);
		}
	}

	/**
	 * Requires at least one trigger router for the table on this node; otherwise iterator().next()
	 * throws NoSuchElementException. Returns the cached table definition narrowed to the columns
	 * and key columns recorded in the trigger's newest history.
	 */
	private Table getTable(String catalogName, String schemaName, String tableName) {
		Set<TriggerRouter> triggerRouters = engine.getTriggerRouterService().getTriggerRouterForTableForCurrentNode(catalogName, schemaName, tableName, false);
		Trigger trigger = triggerRouters.iterator().next().getTrigger();
		TriggerHistory triggerHistory = engine.getTriggerRouterService().getNewestTriggerHistoryForTrigger(trigger.getTriggerId(), trigger.getSourceCatalogName(), trigger.getSourceSchemaName(),
				trigger.getSourceTableName());
		return engine.getDatabasePlatform().getTableFromCache(tableName, false).copyAndFilterColumns(triggerHistory.getParsedColumnNames(), triggerHistory.getParsedPkColumnNames(), true);

	}

	/**
	 * Row data that is empty or only commas counts as no row and is not passed to beforeWrite. The
	 * Data's channel is set to "reload" like the batch.
	 */
	private void getTrnTransData(DataContext context, Record record, Table table) {
		Data data = engine.getDataService().createData(null, null, table.getName(), buildWhereClause(record));
		if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
			data.setChannelId("reload");
			beforeWrite(context, table, data);
		}
	}

	private void getTrlRtransData(DataContext context, Record record, Table table) {
		Data data = engine.getDataService().createData(null, null, table.getName(), buildWhereClause(record));
		if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
			data.setChannelId("reload");
			beforeWrite(context, table, data);
		}
	}

	private void getRwsTrlRtransData(DataContext context, Record record, Table table) {
		Data data = engine.getDataService().createData(null, null, table.getName(), buildWhereClause(record));
		if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
			data.setChannelId("reload");
			beforeWrite(context, table, data);
		}
	}
	
	/**
	 * First lists the line sequences of the transaction, then creates one Data per line with that
	 * sequence added to the where clause, so each line item is stored as its own row.
	 */
	private void getTrlRtransLineitmData(DataContext context, Record record, Table table) {
		List<Row> seqRows = engine.getSqlTemplate().query("select " + RTRANS_LINEITM_SEQ_COLUMN + " from " + TRL_RTRANS_LINEITM_TABLE + " where " + buildWhereClause(record));
		for (Row row : seqRows) {
			Data data = engine.getDataService().createData(null, null, table.getName(), buildWhereClause(record, row.getInt(RTRANS_LINEITM_SEQ_COLUMN)));
			if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
				data.setChannelId("reload");
				data.toColumnNameValuePairs(table.getColumnNames(), CsvData.ROW_DATA);
				beforeWrite(context, table, data);
			}
		}
	}

	private void getTrlSaleLineitmData(DataContext context, Record record, Table table) {
		List<Row> seqRows = engine.getSqlTemplate().query("select " + RTRANS_LINEITM_SEQ_COLUMN + " from " + TRL_SALE_LINEITM_TABLE + " where " + buildWhereClause(record));
		for (Row row : seqRows) {
			Data data = engine.getDataService().createData(null, null, table.getName(), buildWhereClause(record, row.getInt(RTRANS_LINEITM_SEQ_COLUMN)));
			if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
				data.setChannelId("reload");
				beforeWrite(context, table, data);
			}
		}
	}

	private void getTrlSaleTaxLineitmData(DataContext context, Record record, Table table) {
		// Tax rows need both the line sequence and the tax sequence to single out one row.
		List<Row> seqRows = engine.getSqlTemplate()
				.query("select " + RTRANS_LINEITM_SEQ_COLUMN + ", " + SALE_TAX_LINEITM_SEQ_COLUMN + " from " + TRL_SALE_TAX_LINEITM_TABLE + " where " + buildWhereClause(record));
		for (Row row : seqRows) {
			Data data = engine.getDataService().createData(null, null, table.getName(),
					buildWhereClause(record, row.getInt(RTRANS_LINEITM_SEQ_COLUMN), row.getInt(SALE_TAX_LINEITM_SEQ_COLUMN)));
			if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
				data.setChannelId("reload");
				beforeWrite(context, table, data);
			}
		}
	}

	private void getRwsTrlSaleLineitmData(DataContext context, Record record, Table table) {
		List<Row> seqRows = engine.getSqlTemplate().query("select " + RTRANS_LINEITM_SEQ_COLUMN + " from " + RWS_TRL_SALE_LINEITM_TABLE + " where " + buildWhereClause(record));
		for (Row row : seqRows) {
			Data data = engine.getDataService().createData(null, null, table.getName(), buildWhereClause(record, row.getInt(RTRANS_LINEITM_SEQ_COLUMN)));
			if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
				data.setChannelId("reload");
				beforeWrite(context, table, data);
			}
		}
	}

	private void getTtrTndrLineitmData(DataContext context, Record record, Table table) {
		List<Row> seqRows = engine.getSqlTemplate().query("select " + RTRANS_LINEITM_SEQ_COLUMN + " from " + TTR_TNDR_LINEITM_TABLE + " where " + buildWhereClause(record));
		for (Row row : seqRows) {
			Data data = engine.getDataService().createData(null, null, table.getName(), buildWhereClause(record, row.getInt(RTRANS_LINEITM_SEQ_COLUMN)));
			if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
				data.setChannelId("reload");
				beforeWrite(context, table, data);
			}
		}
	}

	private void getTtrCreditDebitTndrLineitmData(DataContext context, Record record, Table table) {
		List<Row> seqRows = engine.getSqlTemplate().query("select " + RTRANS_LINEITM_SEQ_COLUMN + " from " + TTR_CREDIT_DEBIT_TNDR_LINEITM_TABLE + " where " + buildWhereClause(record));
		for (Row row : seqRows) {
			Data data = engine.getDataService().createData(null, null, table.getName(), buildWhereClause(record, row.getInt(RTRANS_LINEITM_SEQ_COLUMN)));
			if (StringUtils.isNotEmpty(StringUtils.replace(data.getRowData(), ",", ""))) {
				data.setChannelId("reload");
				beforeWrite(context, table, data);
			}
		}
	}

	/**
	 * Ids are appended as plain integers and the business date is quoted with single quotes
	 * doubled, giving for example " organization_id=1 and rtl_loc_id=101 and
	 * business_date='<business_date>' and wkstn_id=3 and trans_seq=42".
	 */
	private String buildWhereClause(Record record) {
		StringBuilder sb = new StringBuilder();
		sb.append(" organization_id=").append(record.getOrganizationId());
		sb.append(" and rtl_loc_id=").append(record.getStoreNumber());
		sb.append(" and business_date='").append(StringUtils.replace(record.getBusinessDate(), "'", "''")).append("'");
		sb.append(" and wkstn_id=").append(record.getWorkstationId());
		sb.append(" and trans_seq=").append(record.getSequenceNumber());
		return sb.toString();
	}

	private String buildWhereClause(Record record, int lineItmSeqNo) {
		return buildWhereClause(record) + " and rtrans_lineitm_seq=" + lineItmSeqNo;
	}

	private String buildWhereClause(Record record, int lineItmSeqNo, int saleTaxLineitmSeqNo) {
		return buildWhereClause(record, lineItmSeqNo) + " and sale_tax_lineitm_seq=" + saleTaxLineitmSeqNo;
	}

	/**
	 * Holds one CSV line's transaction key as ints plus the date string. compareTo orders by
	 * store, then workstation, then sequence, ignoring organization and business date, so keys on
	 * different dates can compare equal.
	 */
	class Record implements Comparable<Record> {

		int organizationId;
		int storeNumber;
		String businessDate;
		int workstationId;
		int sequenceNumber;

		public Record(int organizationId, int storeNumber, String businessDate, int workstationId, int sequenceNumber) {
			this.organizationId = organizationId;
			this.storeNumber = storeNumber;
			this.businessDate = businessDate;
			this.workstationId = workstationId;
			this.sequenceNumber = sequenceNumber;
		}

		@Override
		public int compareTo(Record o) {
			int val = new Integer(storeNumber).compareTo(Integer.valueOf(o.storeNumber));
			if (val == 0) {
				val = new Integer(workstationId).compareTo(Integer.valueOf(o.workstationId));
				if (val == 0) {
					val = new Integer(sequenceNumber).compareTo(Integer.valueOf(o.sequenceNumber));
					if (val == 0) {
						return 0;
					}
					return val;
				}
				return val;
			}
			return val;
		}

		public int getOrganizationId() {
			return organizationId;
		}

		public int getStoreNumber() {
			return storeNumber;
		}

		public String getBusinessDate() {
			return businessDate;
		}

		public int getWorkstationId() {
			return workstationId;
		}

		public int getSequenceNumber() {
			return sequenceNumber;
		}
	}

	/**
	 * Packs the five key values into an underscore-joined string and parses that form back;
	 * "1_101_<business_date>_3_42" round-trips when the date contains no underscore. The separator
	 * differs from the dash used by getCompositeTransactionKey, so the two key forms are not
	 * interchangeable.
	 */
	class TransactionValue {

		private int organizationId;
		private int rtlLocId;
		private String businessDate;
		private int wkstnId;
		private int transSeqNo;

		public TransactionValue(int organizationId, int rtlLocId, String businessDate, int wkstnId, int transSeqNo) {
			this.organizationId = organizationId;
			this.rtlLocId = rtlLocId;
			this.businessDate = businessDate;
			this.wkstnId = wkstnId;
			this.transSeqNo = transSeqNo;
		}

		public TransactionValue(String compositeXtion) {
			// Fewer than five parts throw ArrayIndexOutOfBoundsException, and non-integer ids
			// throw NumberFormatException.
			String[] xtionArray = compositeXtion.split("_");

			organizationId = Integer.valueOf(xtionArray[0]);
			rtlLocId = Integer.valueOf(xtionArray[1]);
			businessDate = xtionArray[2];
			wkstnId = Integer.valueOf(xtionArray[3]);
			transSeqNo = Integer.valueOf(xtionArray[4]);
		}

		public String getTransactionValue() {

			return organizationId + "_" + rtlLocId + "_" + businessDate + "_" + wkstnId + "_" + transSeqNo;
		}

		public int getOrganizationId() {
			return organizationId;
		}

		public void setOrganizationId(int organizationId) {
			this.organizationId = organizationId;
		}

		public int getRtlLocId() {
			return rtlLocId;
		}

		public void setRtlLocId(int rtlLocId) {
			this.rtlLocId = rtlLocId;
		}

		public String getBusinessDate() {
			return businessDate;
		}

		public void setBusinessDate(String businessDate) {
			this.businessDate = businessDate;
		}

		public int getWkstnId() {
			return wkstnId;
		}

		public void setWkstnId(int wkstnId) {
			this.wkstnId = wkstnId;
		}

		public int getTransSeqNo() {
			return transSeqNo;
		}

		public void setTransSeqNo(int transSeqNo) {
			this.transSeqNo = transSeqNo;
		}
	}

	/**
	 * Holds one transaction's parsed rows during buildPayload. processTable replaces the default
	 * objects and lists through the setters, processEnhancedData and processDataCaptureData add
	 * derived data, and the JSON builders read the result; buildJsonPayments and
	 * buildJsonTransactionDetails sort the tender and sale lists in place.
	 */
	class DataModelObjects {

		private TrnTrans trnTrans;
		private TrlRtrans trlRtrans;
		private RwsTrlRtrans rwsTrlRtrans;
		private List<RwsTrlSaleLineitm> rwsTrlSaleLineitm;
		private List<TrlRtransLineitm> trlRtransLineitm;
		private List<TrlSaleLineitm> trlSaleLineitm;
		private List<TrlSaleTaxLineitm> trlSaleTaxLineitm;
		private List<TtrTndrLineitm> ttrTndrLineitm;
		private List<TtrCreditDebitTndrLineitm> ttrCreditDebitTndrLineitm;
		private List<DataCapture> dataCapture;
		private EnhancedDataModel enhancedDataModel;

		public DataModelObjects(TrnTrans trnTrans, TrlRtrans trlRtrans, RwsTrlRtrans rwsTrlRtrans, List<RwsTrlSaleLineitm> rwsTrlSaleLineitm, List<TrlRtransLineitm> trlRtransLineitm,
				List<TrlSaleLineitm> trlSaleLineitm, List<TrlSaleTaxLineitm> trlSaleTaxLineitm, List<TtrTndrLineitm> ttrTndrLineitm, List<TtrCreditDebitTndrLineitm> ttrCreditDebitTndrLineitm,
				List<DataCapture> dataCapture, EnhancedDataModel enhancedDataModel) {

			this.trnTrans = trnTrans;
			this.trlRtrans = trlRtrans;
			this.rwsTrlRtrans = rwsTrlRtrans;
			this.rwsTrlSaleLineitm = rwsTrlSaleLineitm;
			this.trlRtransLineitm = trlRtransLineitm;
			this.trlSaleLineitm = trlSaleLineitm;
			this.ttrTndrLineitm = ttrTndrLineitm;
			this.trlSaleTaxLineitm = trlSaleTaxLineitm;
			this.ttrCreditDebitTndrLineitm = ttrCreditDebitTndrLineitm;
			this.dataCapture = dataCapture;
			this.enhancedDataModel = enhancedDataModel;
		}

		public TrnTrans getTrnTrans() {
			return trnTrans;
		}

		public void setTrnTrans(TrnTrans trnTrans) {
			this.trnTrans = trnTrans;
		}

		public TrlRtrans getTrlRtrans() {
			return trlRtrans;
		}

		public void setTrlRtrans(TrlRtrans trlRtrans) {
			this.trlRtrans = trlRtrans;
		}

		public RwsTrlRtrans getRwsTrlRtrans() {
			return rwsTrlRtrans;
		}

		public void setRwsTrlRtrans(RwsTrlRtrans rwsTrlRtrans) {
			this.rwsTrlRtrans = rwsTrlRtrans;
		}

		public List<RwsTrlSaleLineitm> getRwsTrlSaleLineitm() {
			return rwsTrlSaleLineitm;
		}

		public void setRwsTrlSaleLineitm(List<RwsTrlSaleLineitm> rwsTrlSaleLineitm) {
			this.rwsTrlSaleLineitm = rwsTrlSaleLineitm;
		}

		public List<TrlSaleLineitm> getTrlSaleLineitm() {
			return trlSaleLineitm;
		}

		public void setTrlSaleLineitm(List<TrlSaleLineitm> trlSaleLineitm) {
			this.trlSaleLineitm = trlSaleLineitm;
		}

		public List<TrlSaleTaxLineitm> getTrlSaleTaxLineitm() {
			return trlSaleTaxLineitm;
		}

		public void setTrlSaleTaxLineitm(List<TrlSaleTaxLineitm> trlSaleTaxLineitm) {
			this.trlSaleTaxLineitm = trlSaleTaxLineitm;
		}

		public List<TtrTndrLineitm> getTtrTndrLineitm() {
			return ttrTndrLineitm;
		}

		public void setTtrTndrLineitm(List<TtrTndrLineitm> ttrTndrLineitm) {
			this.ttrTndrLineitm = ttrTndrLineitm;
		}

		public List<TtrCreditDebitTndrLineitm> getTtrCreditDebitTndrLineitm() {
			return ttrCreditDebitTndrLineitm;
		}

		public void setTtrCreditDebitTndrLineitm(List<TtrCreditDebitTndrLineitm> ttrCreditDebitTndrLineitm) {
			this.ttrCreditDebitTndrLineitm = ttrCreditDebitTndrLineitm;
		}

		public EnhancedDataModel getEnhancedDataModel() {
			return enhancedDataModel;
		}

		public void setEnhancedDataModel(EnhancedDataModel enhancedDataModel) {
			this.enhancedDataModel = enhancedDataModel;
		}

		public List<DataCapture> getDataCapture() {
			return dataCapture;
		}

		public void setDataCapture(List<DataCapture> dataCapture) {
			this.dataCapture = dataCapture;
		}
		
		public List<TrlRtransLineitm> getTrlRtransLineitm() {
			return trlRtransLineitm;
		}

		public void setTrlRtransLineitm(List<TrlRtransLineitm> trlRtransLineitm) {
			this.trlRtransLineitm = trlRtransLineitm;
		}		
	}

	/**
	 * Six totals as preformatted strings, written by processEnhancedData and read by
	 * buildJsonSettlementData.
	 */
	class EnhancedDataModel {

		private String consumerTaxTotal;
		private String consumerTotal;
		private String payrollDeductTaxTotal;
		private String payrollDeductTotal;
		private String subsidizedTaxTotal;
		private String subsidizedTotal;

		public String getConsumerTaxTotal() {
			return consumerTaxTotal;
		}

		public void setConsumerTaxTotal(String consumerTaxTotal) {
			this.consumerTaxTotal = consumerTaxTotal;
		}

		public String getConsumerTotal() {
			return consumerTotal;
		}

		public void setConsumerTotal(String consumerTotal) {
			this.consumerTotal = consumerTotal;
		}

		public String getPayrollDeductTaxTotal() {
			return payrollDeductTaxTotal;
		}

		public void setPayrollDeductTaxTotal(String payrollDeductTaxTotal) {
			this.payrollDeductTaxTotal = payrollDeductTaxTotal;
		}

		public String getPayrollDeductTotal() {
			return payrollDeductTotal;
		}

		public void setPayrollDeductTotal(String payrollDeductTotal) {
			this.payrollDeductTotal = payrollDeductTotal;
		}

		public String getSubsidizedTaxTotal() {
			return subsidizedTaxTotal;
		}

		public void setSubsidizedTaxTotal(String subsidizedTaxTotal) {
			this.subsidizedTaxTotal = subsidizedTaxTotal;
		}

		public String getSubsidizedTotal() {
			return subsidizedTotal;
		}

		public void setSubsidizedTotal(String subsidizedTotal) {
			this.subsidizedTotal = subsidizedTotal;
		}
	}

	/**
	 * All values are raw strings; a default instance with null codes makes buildJsonPayload skip
	 * the transaction.
	 */
	class TrnTrans {

		private String organizationId;
		private String rtlLocId;
		private String businessDate;
		private String wkstnId;
		private String transSeq;
		private String transStatcode;
		private String transTypcode;

		public String getOrganizationId() {
			return organizationId;
		}

		public void setOrganizationId(String organizationId) {
			this.organizationId = organizationId;
		}

		public String getRtlLocId() {
			return rtlLocId;
		}

		public void setRtlLocId(String rtlLocId) {
			this.rtlLocId = rtlLocId;
		}

		public String getBusinessDate() {
			return businessDate;
		}

		public void setBusinessDate(String businessDate) {
			this.businessDate = businessDate;
		}

		public String getWkstnId() {
			return wkstnId;
		}

		public void setWkstnId(String wkstnId) {
			this.wkstnId = wkstnId;
		}

		public String getTransSeq() {
			return transSeq;
		}

		public void setTransSeq(String transSeq) {
			this.transSeq = transSeq;
		}

		public String getTransStatcode() {
			return transStatcode;
		}

		public void setTransStatcode(String transStatcode) {
			this.transStatcode = transStatcode;
		}

		public String getTransTypcode() {
			return transTypcode;
		}

		public void setTransTypcode(String transTypcode) {
			this.transTypcode = transTypcode;
		}
	}

	/**
	 * Header row values as strings. The key fields feed the JSON ids and references, custPartyId
	 * drives the CRM lookups, and alternateStoreNbr is filled from loc_rtl_loc rather than from
	 * the row.
	 */
	class TrlRtrans {

		private String organizationId;
		private String rtlLocId;
		private String businessDate;
		private String wkstnId;
		private String transSeq;
		private String createDate;
		private String createUserId;
		private String updateDate;
		private String updateUserId;
		private String custPartyId;
		private String alternateStoreNbr;

		public TrlRtrans() {

		}

		public String getOrganizationId() {
			return organizationId;
		}

		public void setOrganizationId(String organizationId) {
			this.organizationId = organizationId;
		}

		public String getRtlLocId() {
			return rtlLocId;
		}

		public void setRtlLocId(String rtlLocId) {
			this.rtlLocId = rtlLocId;
		}

		public String getBusinessDate() {
			return businessDate;
		}

		public void setBusinessDate(String businessDate) {
			this.businessDate = businessDate;
		}

		public String getWkstnId() {
			return wkstnId;
		}

		public void setWkstnId(String wkstnId) {
			this.wkstnId = wkstnId;
		}

		public String getTransSeq() {
			return transSeq;
		}

		public void setTransSeq(String transSeq) {
			this.transSeq = transSeq;
		}

		public String getCreateDate() {
			return createDate;
		}

		public void setCreateDate(String createDate) {
			this.createDate = createDate;
		}

		public String getCreateUserId() {
			return createUserId;
		}

		public void setCreateUserId(String createUserId) {
			this.createUserId = createUserId;
		}

		public String getUpdateDate() {
			return updateDate;
		}

		public void setUpdateDate(String updateDate) {
			this.updateDate = updateDate;
		}

		public String getUpdateUserId() {
			return updateUserId;
		}

		public void setUpdateUserId(String updateUserId) {
			this.updateUserId = updateUserId;
		}

		public String getCustPartyId() {
			return custPartyId;
		}

		public void setCustPartyId(String custPartyId) {
			this.custPartyId = custPartyId;
		}

		public String getAlternateStoreNbr() {
			return alternateStoreNbr;
		}

		public void setAlternateStoreNbr(String alternateStoreNbr) {
			this.alternateStoreNbr = alternateStoreNbr;
		}
	}

	/**
	 * Header values from rws_trl_rtrans; the two ia ids become the client ids in settlement_data.
	 */
	class RwsTrlRtrans {

		private String iaAcctId;
		private String iaProgramId;
		private String consumerTaxAmt;
		private String consumerAmt;

		public RwsTrlRtrans() {

		}

		public String getIaProgramId() {
			return iaProgramId;
		}

		public void setIaProgramId(String iaProgramId) {
			this.iaProgramId = iaProgramId;
		}

		public String getConsumerTaxAmt() {
			return consumerTaxAmt;
		}

		public void setConsumerTaxAmt(String consumerTaxAmt) {
			this.consumerTaxAmt = consumerTaxAmt;
		}

		public String getConsumerAmt() {
			return consumerAmt;
		}

		public void setConsumerAmt(String consumerAmt) {
			this.consumerAmt = consumerAmt;
		}

		public String getIaAcctId() {
			return iaAcctId;
		}

		public void setIaAcctId(String iaAcctId) {
			this.iaAcctId = iaAcctId;
		}
	}

	/**
	 * One line item's split of the amount between consumer, payroll and subsidy; a
	 * payrollDeductFlag of "1" adds the consumer tax to the payroll tax figures.
	 */
	class RwsTrlSaleLineitm {

		private String consumerTaxAmt;
		private String payrollDeductFlag;
		private String payrollAmt;
		private String subsidyTaxAmt;
		private String subsidyAmt;
		private String consumerAmt;
		private String rtransLineitmSeq;

		public RwsTrlSaleLineitm() {

		}

		public String getConsumerTaxAmt() {
			return consumerTaxAmt;
		}

		public void setConsumerTaxAmt(String consumerTaxAmt) {
			this.consumerTaxAmt = consumerTaxAmt;
		}

		public String getPayrollDeductFlag() {
			return payrollDeductFlag;
		}

		public void setPayrollDeductFlag(String payrollDeductFlag) {
			this.payrollDeductFlag = payrollDeductFlag;
		}

		public String getPayrollAmt() {
			return payrollAmt;
		}

		public void setPayrollAmt(String payrollAmt) {
			this.payrollAmt = payrollAmt;
		}

		public String getSubsidyTaxAmt() {
			return subsidyTaxAmt;
		}

		public void setSubsidyTaxAmt(String subsidyTaxAmt) {
			this.subsidyTaxAmt = subsidyTaxAmt;
		}

		public String getSubsidyAmt() {
			return subsidyAmt;
		}

		public void setSubsidyAmt(String subsidyAmt) {
			this.subsidyAmt = subsidyAmt;
		}

		public String getConsumerAmt() {
			return consumerAmt;
		}

		public void setConsumerAmt(String consumerAmt) {
			this.consumerAmt = consumerAmt;
		}

		public String getRtransLineitmSeq() {
			return rtransLineitmSeq;
		}

		public void setRtransLineitmSeq(String rtransLineitmSeq) {
			this.rtransLineitmSeq = rtransLineitmSeq;
		}
	}

	/**
	 * One tax row; several may share a rtransLineitmSeq and differ by saleTaxLineitmSeq.
	 */
	class TrlSaleTaxLineitm {

		private String rtransLineitmSeq;
		private String saleTaxLineitmSeq;
		private String taxAmt;
		private String voidFlag; // Is this line item voided?  if void_flag=1 ignore the line item.

		public TrlSaleTaxLineitm() {

		}

		public String getRtransLineitmSeq() {
			return rtransLineitmSeq;
		}

		public void setRtransLineitmSeq(String rtransLineitmSeq) {
			this.rtransLineitmSeq = rtransLineitmSeq;
		}

		public String getTaxAmt() {
			return taxAmt;
		}

		public void setTaxAmt(String taxAmt) {
			this.taxAmt = taxAmt;
		}

		public String getSaleTaxLineitmSeq() {
			return saleTaxLineitmSeq;
		}

		public void setSaleTaxLineitmSeq(String saleTaxLineitmSeq) {
			this.saleTaxLineitmSeq = saleTaxLineitmSeq;
		}

		public String getVoidFlag() {
			return voidFlag;
		}

		public void setVoidFlag(String voidFlag) {
			this.voidFlag = voidFlag;
		}
	}
	
	/**
	 * Source of void_flag for every line-level filter; a sale, tax, tender or rws row without a
	 * matching instance here is left out of the totals and arrays.
	 */
	class TrlRtransLineitm {
		
		private String organizationId;
		private String rtlLocId;
		private String businessDate;
		private String wkstnId;
		private String transSeq;
		private String rtransLineitmSeq;
		private String voidFlag;
		
		public String getOrganizationId() {
			return organizationId;
		}
		public void setOrganizationId(String organizationId) {
			this.organizationId = organizationId;
		}
		public String getRtlLocId() {
			return rtlLocId;
		}
		public void setRtlLocId(String rtlLocId) {
			this.rtlLocId = rtlLocId;
		}
		public String getBusinessDate() {
			return businessDate;
		}
		public void setBusinessDate(String businessDate) {
			this.businessDate = businessDate;
		}
		public String getWkstnId() {
			return wkstnId;
		}
		public void setWkstnId(String wkstnId) {
			this.wkstnId = wkstnId;
		}
		public String getTransSeq() {
			return transSeq;
		}
		public void setTransSeq(String transSeq) {
			this.transSeq = transSeq;
		}
		public String getVoidFlag() {
			return voidFlag;
		}
		public void setVoidFlag(String voidFlag) {
			this.voidFlag = voidFlag;
		}
		public String getRtransLineitmSeq() {
			return rtransLineitmSeq;
		}
		public void setRtransLineitmSeq(String rtransLineitmSeq) {
			this.rtransLineitmSeq = rtransLineitmSeq;
		}
	}

	/**
	 * Sale line values as strings; when all four original_* fields are non-null they produce
	 * original-transaction-reference.
	 */
	class TrlSaleLineitm {

		private String rtransLineitmSeq;
		private String netQuantity;
		private String unitPrice;
		private String itemId;
		private String netAmt;
		private String grossAmt;
		private String originalRtlLocId;
		private String originalWkstnId;
		private String originalTransSeq;
		private String originalBusinessDate;

		public TrlSaleLineitm() {

		}

		public String getRtransLineitmSeq() {
			return rtransLineitmSeq;
		}

		public void setRtransLineitmSeq(String rtransLineitmSeq) {
			this.rtransLineitmSeq = rtransLineitmSeq;
		}

		public String getUnitPrice() {
			return unitPrice;
		}

		public void setUnitPrice(String unitPrice) {
			this.unitPrice = unitPrice;
		}

		public String getItemId() {
			return itemId;
		}

		public void setItemId(String itemId) {
			this.itemId = itemId;
		}

		public String getNetQuantity() {
			return netQuantity;
		}

		public void setNetQuantity(String netQuantity) {
			this.netQuantity = netQuantity;
		}

		public String getNetAmt() {
			return netAmt;
		}

		public void setNetAmt(String netAmt) {
			this.netAmt = netAmt;
		}

		public String getGrossAmt() {
			return grossAmt;
		}

		public void setGrossAmt(String grossAmt) {
			this.grossAmt = grossAmt;
		}

		public String getOriginalRtlLocId() {
			return originalRtlLocId;
		}

		public void setOriginalRtlLocId(String originalRtlLocId) {
			this.originalRtlLocId = originalRtlLocId;
		}

		public String getOriginalWkstnId() {
			return originalWkstnId;
		}

		public void setOriginalWkstnId(String originalWkstnId) {
			this.originalWkstnId = originalWkstnId;
		}

		public String getOriginalTransSeq() {
			return originalTransSeq;
		}

		public void setOriginalTransSeq(String originalTransSeq) {
			this.originalTransSeq = originalTransSeq;
		}

		public String getOriginalBusinessDate() {
			return originalBusinessDate;
		}

		public void setOriginalBusinessDate(String originalBusinessDate) {
			this.originalBusinessDate = originalBusinessDate;
		}
	}

	/**
	 * One tender row, joined to credit/debit rows and to line items by rtransLineitmSeq.
	 */
	class TtrTndrLineitm {

		private String rtransLineitmSeq;
		private String amt;
		private String tndrId;
		private String serialNbr;

		public TtrTndrLineitm() {

		}

		public String getRtransLineitmSeq() {
			return rtransLineitmSeq;
		}

		public void setRtransLineitmSeq(String rtransLineitmSeq) {
			this.rtransLineitmSeq = rtransLineitmSeq;
		}

		public String getAmt() {
			return amt;
		}

		public void setAmt(String amt) {
			this.amt = amt;
		}

		public String getTndrId() {
			return tndrId;
		}

		public void setTndrId(String tndrId) {
			this.tndrId = tndrId;
		}

		public String getSerialNbr() {
			return serialNbr;
		}

		public void setSerialNbr(String serialNbr) {
			this.serialNbr = serialNbr;
		}
	}

	/**
	 * Credit/debit detail joined to a tender by sequence number.
	 */
	class TtrCreditDebitTndrLineitm {

		private String rtransLineitmSeq;
		private String authNbr; // Auth number is the transaction reference.

		public TtrCreditDebitTndrLineitm() {

		}

		public String getRtransLineitmSeq() {
			return rtransLineitmSeq;
		}

		public void setRtransLineitmSeq(String rtransLineitmSeq) {
			this.rtransLineitmSeq = rtransLineitmSeq;
		}

		public String getAuthNbr() {
			return authNbr;
		}

		public void setAuthNbr(String authNbr) {
			this.authNbr = authNbr;
		}
	}

	/**
	 * One label/value pair of CRM data: fl receives labels such as "FirstName" and fv the
	 * looked-up value, and buildJsonDataCapture writes both under those same names.
	 */
	class DataCapture {

		private String fl;
		private String fv;

		public String getFl() {
			return fl;
		}

		public void setFl(String fl) {
			this.fl = fl;
		}

		public String getFv() {
			return fv;
		}

		public void setFv(String fv) {
			this.fv = fv;
		}
	}
}
