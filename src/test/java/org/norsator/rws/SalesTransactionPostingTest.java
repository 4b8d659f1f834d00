// Tests of sales transaction posting from batches (J3) and from record files (J4).
package org.norsator.rws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.standin.RestServer;
import org.norsator.standin.Runner;

class SalesTransactionPostingTest {

    @Test
    void completeRetailSaleArrivesWithTokenAndOthersAreSkipped(@TempDir Path skipped) throws Exception {
        try (StandInHost host = new StandInHost()) {
            Runner runner = host.runner("xcenter");
            runner.load(StandInHost.example("sale-batch"));

            RestServer.Request post = host.posts("/transactions").get(0);
            assertNotNull(post.headers().getFirst("TokenAuthorization"));
            assertEquals("2", post.headers().getFirst("X-Api-Version"));
            JsonObject sale = post.body().getAsJsonObject();
            assertEquals(8, sale.get("trans_seq").getAsInt());
            assertEquals("S0101", sale.get("alternate_store_nbr").getAsString());
            assertEquals("10.80", sale.getAsJsonObject("settlement_data").get("transaction-total").getAsString());

            // a suspended sale and a completed no-sale are not posted
            runner.load(StandInHost.batch(skipped, "default", "trn_trans",
                    "organization_id,rtl_loc_id,business_date,wkstn_id,trans_seq,trans_statcode,trans_typcode\n"
                            + "1,101,2026-12-02 00:00:00,2,20,SUSPEND,RETAIL_SALE\n1,101,2026-12-02 00:00:00,2,21,COMPLETE,NO_SALE\n"));
            assertEquals(1, host.posts("/transactions").size());
        }
    }

    @Test
    void recordFilesArePostedAndRenamedByOutcome(@TempDir Path directory) throws Exception {
        try (StandInHost host = new StandInHost()) {
            Runner runner = host.runner("xcenter", "rws.RWSTransactionsLoadFilterV2.directory", directory.toString());
            Files.copy(StandInHost.BASE.resolve("example/transactions.csv"), directory.resolve("stored.csv"));
            runner.files();
            assertTrue(Files.exists(directory.resolve("stored.csv.processed")));
            JsonObject settlement = host.bodies("/transactions").get(0).getAsJsonObject().getAsJsonObject("settlement_data");
            assertEquals("21.60", settlement.get("transaction-total").getAsString());

            // a record whose business date is no date fails to load, so its file becomes .error
            Files.writeString(directory.resolve("failing.csv"), "1,101,2026-02-30,1,1\n");
            runner.files();
            assertTrue(Files.exists(directory.resolve("failing.csv.error")));

            Files.writeString(directory.resolve("broken.csv"), "1,101,2026-12-01\n");
            assertThrows(IllegalStateException.class, runner::files);
            assertTrue(Files.exists(directory.resolve("broken.csv.parseError")));
            assertEquals(1, host.posts("/transactions").size());
        }
    }
}
