// Tests of sales transaction posting from batches and from record files.
package org.norsator.rws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.standin.RestServer;
import org.norsator.standin.Runner;

/**
 * Drives the xcenter runner with batches and with record files, then checks what reaches
 * /transactions. The first test loads the example sale batch and then a batch whose rows must all
 * be skipped. The second feeds record files from a directory through runner.files() and checks how
 * each file is renamed, with the post count showing what was sent.
 */
class SalesTransactionPostingTest {

    @Test
    void completeRetailSaleArrivesWithTokenAndOthersAreSkipped(@TempDir Path skipped) throws Exception {
        try (StandInHost host = new StandInHost()) {
            Runner runner = host.runner("xcenter");
            runner.load(StandInHost.example("sale-batch"));

            RestServer.Request post = host.posts("/transactions").get(0);
            assertNotNull(post.headers().getFirst("TokenAuthorization"));
            // Transaction posts carry API version 2; settlement posts carry version 1.
            assertEquals("2", post.headers().getFirst("X-Api-Version"));
            JsonObject sale = post.body().getAsJsonObject();
            assertEquals(8, sale.get("trans_seq").getAsInt());
            assertEquals("S0101", sale.get("alternate_store_nbr").getAsString());
            assertEquals("10.80", sale.getAsJsonObject("settlement_data").get("transaction-total").getAsString());

            // a suspended sale, a completed no-sale and a new line of the stored sale, whose
            // trn_trans row is not in the batch, are not posted
            runner.load(StandInHost.batch(skipped, "default", "trn_trans",
                    "organization_id,rtl_loc_id,business_date,wkstn_id,trans_seq,trans_statcode,trans_typcode\n"
                            + "1,101,2026-12-02 00:00:00,2,20,SUSPEND,RETAIL_SALE\n1,101,2026-12-02 00:00:00,2,21,COMPLETE,NO_SALE\n",
                    "trl_rtrans_lineitm", "organization_id,rtl_loc_id,business_date,wkstn_id,trans_seq,rtrans_lineitm_seq,void_flag\n"
                            + "1,101,2026-12-01 00:00:00,1,1,7,0\n"));
            // There is still only one post: the suspended sale, the no-sale and the lone line item
            // add none.
            assertEquals(1, host.posts("/transactions").size());
        }
    }

    @Test
    void recordFilesArePostedAndRenamedByOutcome(@TempDir Path directory) throws Exception {
        try (StandInHost host = new StandInHost()) {
            // The V2 filter's directory property points the file run at the temp directory.
            Runner runner = host.runner("xcenter", "rws.RWSTransactionsLoadFilterV2.directory", directory.toString());
            Files.copy(StandInHost.BASE.resolve("example/transactions.csv"), directory.resolve("stored.csv"));
            runner.files();
            // A file whose records were posted is renamed by appending .processed.
            assertTrue(Files.exists(directory.resolve("stored.csv.processed")));
            JsonObject settlement = host.bodies("/transactions").get(0).getAsJsonObject().getAsJsonObject("settlement_data");
            assertEquals("21.60", settlement.get("transaction-total").getAsString());

            // a record whose business date is no date fails to load, so its file becomes .error
            Files.writeString(directory.resolve("failing.csv"), "1,101,2026-02-30,1,1\n");
            // The record has all five key fields, but its day does not exist in its month.
            runner.files();
            assertTrue(Files.exists(directory.resolve("failing.csv.error")));

            // a file that does not parse stops the run, and the file listed before it stays .csv
            Files.writeString(directory.resolve("one.csv"), "");
            Files.writeString(directory.resolve("two.csv"), "");
            // stored.csv and failing.csv have been renamed by now, so only one.csv and two.csv
            // match. The test goes by the order listFiles returns, not by the names, because that
            // order is not fixed.
            File[] listed = directory.toFile().listFiles((parent, name) -> name.endsWith(".csv"));
            Files.writeString(listed[0].toPath(), "1,101,2026-12-01,1,1\n");
            // This record has three fields instead of the five key fields, so the file fails to
            // parse.
            Files.writeString(listed[1].toPath(), "1,101,2026-12-01\n");
            assertThrows(IllegalStateException.class, runner::files);
            assertTrue(Files.exists(Path.of(listed[1] + ".parseError")));
            assertTrue(listed[0].exists());
            // The valid first file is neither posted nor renamed.
            assertEquals(1, host.posts("/transactions").size());
        }
    }
}
