// Tests of the payload rules that sales and inventory posting rest on, read at the REST stand-in.
package org.norsator.rws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.standin.RestServer;

/**
 * Loads one batch holding a sale and a return over nine tables. It compares the settlement_data of
 * the two /transactions posts against the rules for voids, totals, rounding, customer capture,
 * payments and details. Rows are written in shorthand, with T standing for the sale's key and R
 * for the return's, and the test expands them before loading.
 */
class PayloadRulesTest {

    /**
     * Every table's CSV header starts with these five key columns, so the single letter T or R
     * must stand for five values.
     */
    private static final String KEY = "organization_id,rtl_loc_id,business_date,wkstn_id,trans_seq";

    /** Sale 101-1-4 with a customer (line 4 has no payroll flag), and return 101-1-5 without one. */
    private static final String[] SALE_AND_RETURN = {
            "trn_trans", KEY + ",trans_statcode,trans_typcode\nT,COMPLETE,RETAIL_SALE\nR,COMPLETE,RETAIL_SALE\n",
            "trl_rtrans", KEY + ",cust_party_id,update_date\nT,5001,2026-12-01 11:00:00\nR,,2026-12-01 12:00:00\n",
            "rws_trl_rtrans", KEY + ",ia_acct_id,ia_program_id\nT,ACCT-9,PROG-3\n",
            "trl_rtrans_lineitm", KEY + ",rtrans_lineitm_seq,void_flag\nT,1,0\nT,2,1\nT,3,0\nT,4,0\nT,9,0\nT,10,0\nT,11,1\nR,1,0\n",
            "trl_sale_lineitm", KEY + ",rtrans_lineitm_seq,item_id,net_quantity,unit_price,net_amt,"
                    + "original_rtl_loc_id,original_wkstn_id,original_trans_seq,original_business_date\n"
                    + "T,1,SKU-100,1,12.50,12.50,,,,\nT,2,SKU-200,1,5.00,5.00,,,,\nT,3,SKU-200,1,2.50,2.50,101,2,6,2026-11-30 00:00:00\n"
                    + "T,4,SKU-100,1,3.00,3.00,101,2,6,\nR,1,SKU-100,-1,10.00,-10.00,,,,\n",
            "trl_sale_tax_lineitm", KEY + ",rtrans_lineitm_seq,sale_tax_lineitm_seq,tax_amt,void_flag\n"
                    + "T,1,1,1.00,0\nT,1,2,0.50,1\nT,2,1,0.40,0\nT,3,1,0.20,0\nR,1,1,-0.80,0\n",
            "rws_trl_sale_lineitm", KEY + ",rtrans_lineitm_seq,consumer_amt,consumer_tax_amt,payroll_amt,payroll_deduct_flag,subsidy_amt,subsidy_tax_amt\n"
                    + "T,1,12.50,1.00,12.50,1,0.00,0.00\nT,2,5.00,0.40,0.00,1,0.00,0.00\nT,4,3.00,0.30,0.00,,1234.567,0.00\n",
            "ttr_tndr_lineitm", KEY + ",rtrans_lineitm_seq,tndr_id,amt\nT,10,VISA,10.00\nT,11,VISA,99.00\nT,9,CASH,9.20\n",
            "ttr_credit_debit_tndr_lineitm", KEY + ",rtrans_lineitm_seq,auth_nbr\nT,10,AUTH-1\nT,11,AUTH-2\n" };

    @Test
    void settlementDataFollowsTheSaleRules(@TempDir Path batch) throws Exception {
        // The loop below replaces entries, so it works on a copy and the static array keeps its
        // shorthand.
        String[] tables = SALE_AND_RETURN.clone();
        // Odd indexes hold the CSV texts; even indexes are table names and stay as they are.
        for (int i = 1; i < tables.length; i += 2) {
            // Only data lines begin right after a newline, so each header survives. T becomes the
            // key of transaction 4 and R the key of transaction 5, both at store 101, workstation
            // 1.
            tables[i] = tables[i].replace("\nT,", "\n1,101,2026-12-01 00:00:00,1,4,").replace("\nR,", "\n1,101,2026-12-01 00:00:00,1,5,");
        }
        try (StandInHost host = new StandInHost()) {
            host.runner("xcenter").load(StandInHost.batch(batch, "default", tables));

            List<RestServer.Request> posts = host.posts("/transactions");
            assertEquals(2, posts.size());
            // voided line 2, voided tax row 1-2 and voided tender 11 count nowhere; payments and
            // details go by line sequence; only line 3 has all four original fields
            assertEquals(JsonParser.parseString("{'batch-reference':'101-1-4','transaction-reference':'101-1-4-20261201',"
                    + "'client-customer-id':'ACCT-9','client-program-id':'PROG-3','transaction-total':'19.20','transaction-type':'sale',"
                    + "'transaction-timestamp':'2026-12-01 11:00:00','consumer-paid-total':'15.5','consumer-paid-tax-total':'1.3',"
                    + "'payroll-deduct-total':'12.5','payroll-deduct-tax-total':'1','subsidized-total':'1234.57','subsidized-tax-total':'0',"
                    + "'data-capture':[{fl:'FirstName',fv:'Ada'},{fl:'LastName',fv:'Lovelace'},{fl:'PartyId',fv:'5001'},"
                    + "{fl:'Email',fv:'ada@example.com'},{fl:'Phone',fv:'555-0100'}],"
                    + "payments:[{amount:'9.20',capturedAmount:'9.20',method:'CASH'},"
                    + "{amount:'10.00',capturedAmount:'10.00',method:'VISA',transactionReference:'AUTH-1'}],"
                    + "'transaction-details':[{'detail-id':'1',quantity:'1',sku:'SKU-100','unit-price':'12.50','consumer-amount':'12.50',"
                    + "'consumer-tax-amount':'1.00','consumer-paid-amount':'12.50','consumer-paid-tax-amount':'1.00','payroll-deduct-amount':'12.50',"
                    + "'payroll-deduct-tax-amount':'1.00','subsidized-amount':'0.00','subsidized-tax-amount':'0.00'},"
                    + "{'detail-id':'3',quantity:'1',sku:'SKU-200','unit-price':'2.50','original-transaction-reference':'101-2-6-20261130',"
                    + "'consumer-amount':'2.50','consumer-tax-amount':'0.20'},"
                    + "{'detail-id':'4',quantity:'1',sku:'SKU-100','unit-price':'3.00','consumer-amount':'3.00','consumer-tax-amount':'0.30',"
                    + "'consumer-paid-amount':'3.00','consumer-paid-tax-amount':'0.30','payroll-deduct-amount':'0.00',"
                    + "'subsidized-amount':'1234.567','subsidized-tax-amount':'0.00'}]}"),
                    posts.get(0).body().getAsJsonObject().get("settlement_data"));

            // a negative total is a credit; without a customer nothing is captured
            JsonObject credit = posts.get(1).body().getAsJsonObject().getAsJsonObject("settlement_data");
            // -10.80 is the return line's -10.00 plus its -0.80 tax.
            assertEquals("-10.80", credit.get("transaction-total").getAsString());
            // Both transactions are COMPLETE RETAIL_SALE, so only the sign of the total chooses
            // credit over sale.
            assertEquals("credit", credit.get("transaction-type").getAsString());
            // The return has no cust_party_id, so data-capture comes out as an empty array, not a
            // missing field.
            assertEquals(0, credit.getAsJsonArray("data-capture").size());

            // the token fetched for the first post is reused for the second
            assertEquals(posts.get(0).headers().getFirst("TokenAuthorization"), posts.get(1).headers().getFirst("TokenAuthorization"));
        }
    }
}
