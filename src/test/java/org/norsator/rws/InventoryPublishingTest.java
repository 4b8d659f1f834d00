// Tests of inventory publishing on store nodes and on od nodes.
package org.norsator.rws;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InventoryPublishingTest {

    @Test
    void eachOnHandRowIsPostedWithLookedUpBrandAndFacility(@TempDir Path batch) throws Exception {
        try (StandInHost host = new StandInHost()) {
            // Of the three rows, the DAMAGED bucket is expected to be dropped and the lower-case
            // on_hand bucket kept, so the bucket match ignores case. The batch carries no brand or
            // facility, so ACME, GLOBEX and S0101 come from outside it.
            host.runner("xcenter").load(StandInHost.batch(batch, "inventory", "inv_stock_ledger_acct",
                    "organization_id,rtl_loc_id,inv_location_id,bucket_id,item_id,unitcount\n1,101,STORE,ON_HAND,SKU-100,12\n"
                            + "1,101,STORE,DAMAGED,SKU-100,1\n1,101,STORE,on_hand,SKU-200,3.5\n"));

            List<JsonElement> posts = host.bodies("/inventory");
            assertEquals(2, posts.size());
            // These fields are shared by both bodies; only sku, brand and the quantities differ.
            String fixed = "company:'100',warehouseGroup:'Xstore',itemType:'FG1',ctpPolicy:'ATP',allocationStopCode:'',allocationStopDate:'',"
                    + "facility:'S0101',warehouseCode:'S0101',";
            assertEquals(JsonParser.parseString("{" + fixed + "sku:'SKU-100',brand:'ACME',allocatableOnHand:12,allocatedQuantity:12,"
                    + "allocatableNet:12,atpQuantity:12}"), posts.get(0));
            // A unit count of 3.5 keeps its fraction and fills all four quantity fields, as 12
            // does above.
            assertEquals(JsonParser.parseString("{" + fixed + "sku:'SKU-200',brand:'GLOBEX',allocatableOnHand:3.5,allocatedQuantity:3.5,"
                    + "allocatableNet:3.5,atpQuantity:3.5}"), posts.get(1));
        }
    }

    @Test
    void odNodePostsOnlyItsOwnRowsAndWritesNone(@TempDir Path batch) throws Exception {
        try (StandInHost host = new StandInHost()) {
            // Here brand and facility come from the rows themselves, with W0900 taken from
            // alternate_store_nbr. The row whose source_node_id is 101-1, the source node that
            // StandInHost.batch writes, is expected not to be posted; the two with an empty one
            // are.
            host.runner("od").load(StandInHost.batch(batch, "inventory", "inv_stock_ledger_acct",
                    "organization_id,rtl_loc_id,inv_location_id,bucket_id,item_id,unitcount,brand_code,alternate_store_nbr,source_node_id\n"
                            + "1,900,DC,ON_HAND,SKU-200,40,GLOBEX,W0900,\n1,900,DC,ON_HAND,SKU-100,7,ACME,W0900,101-1\n"
                            + "1,900,DC,ON_HAND,SKU-300,\"\",ACME,W0900,\n"));

            // an empty quantity goes out as an empty string
            List<JsonElement> posts = host.bodies("/od-inventory");
            assertEquals(2, posts.size());
            // posts.get(1) is SKU-300, whose unitcount is a quoted empty CSV field.
            assertEquals("", posts.get(1).getAsJsonObject().get("atpQuantity").getAsString());
            assertEquals(JsonParser.parseString("{company:'100',warehouseGroup:'Xstore',itemType:'FG1',ctpPolicy:'ATP',allocationStopCode:'',"
                    + "allocationStopDate:'',sku:'SKU-200',brand:'GLOBEX',facility:'W0900',warehouseCode:'W0900',allocatableOnHand:40,"
                    + "allocatedQuantity:40,allocatableNet:40,atpQuantity:40}"), posts.get(0));
            // None of the od batch's rows lands in the ledger table.
            assertEquals(0, host.count("select count(*) from inv_stock_ledger_acct"));
        }
    }
}
