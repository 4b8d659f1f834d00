// Tests of settlement posting and settlement repost through the stand-in runner.
package org.norsator.rws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.norsator.standin.RestServer;
import org.norsator.standin.Runner;

/**
 * Loads settlement rows through the xcenter runner and reposts stored rows named in a file. It
 * checks the /settlement posts and their headers, what is written to
 * rws_ia_vendor_settlement_data, and what happens to the repost files.
 */
class SettlementPostingTest {

    @Test
    void newSettlementRowsArriveAsOneArrayAndAreWritten(@TempDir Path reload) throws Exception {
        try (StandInHost host = new StandInHost()) {
            Runner runner = host.runner("xcenter");
            runner.load(StandInHost.example("settlement-batch"));

            // the stored row 101-1-1 is skipped, the new row 101-1-7 is posted as numbers and strings
            RestServer.Request post = host.posts("/settlement").get(0);
            // Key and amount columns are expected as JSON numbers, and the date and account ids as
            // strings; the body is an array even for one row.
            assertEquals(JsonParser.parseString("[{organization_id:1,rtl_loc_id:101,business_date:'2026-12-02 00:00:00',wkstn_id:1,trans_seq:7,"
                    + "ia_acct_id:'ACCT-9',ia_program_id:'PROG-3',settlement_amt:12.50}]"), post.body());
            Headers headers = post.headers();
            assertEquals("application/json", headers.getFirst("Content-Type"));
            assertEquals("1", headers.getFirst("X-Api-Version"));
            // sourceNodeId and batchId come from the example batch; failure messages join them as
            // 101-1-1001.
            assertEquals("101-1", headers.getFirst("sourceNodeId"));
            assertEquals("1001", headers.getFirst("batchId"));
            assertEquals("example-subscription-key", headers.getFirst("Ocp-Apim-Subscription-Key"));
            // The posted row is also written to the table.
            assertEquals(1, host.count("select count(*) from rws_ia_vendor_settlement_data where trans_seq = 7"));

            // on channel reload a stored row is posted again
            runner.load(StandInHost.batch(reload, "reload", "rws_ia_vendor_settlement_data",
                    "organization_id,rtl_loc_id,business_date,wkstn_id,trans_seq\n1,101,2026-12-01 00:00:00,1,1\n"));
            assertEquals(2, host.posts("/settlement").size());
            assertEquals(1, host.bodies("/settlement").get(1).getAsJsonArray().get(0).getAsJsonObject().get("trans_seq").getAsInt());
        }
    }

    @Test
    void repostSendsEachListedRowAndMovesTheFile() throws Exception {
        // The repost input and its completion file sit at fixed paths, so the folder is deleted
        // before the test and again in finally.
        File repost = new File("D:/repost.csv");
        File complete = new File("D:/report-complete.csv");
        FileUtils.deleteDirectory(new File("D:"));
        try (StandInHost host = new StandInHost()) {
            Runner runner = host.runner("xcenter");
            // After a header line, two rows each name a stored settlement by store, workstation
            // and sequence.
            FileUtils.writeStringToFile(repost, "rtl_loc_id,wkstn_id,trans_seq\n101,1,1\n101,1,2\n", "UTF-8");
            runner.reprocess();

            assertEquals(2, host.posts("/settlement").size());
            for (int i = 0; i < 2; i++) {
                JsonArray rows = host.bodies("/settlement").get(i).getAsJsonArray();
                assertEquals(1, rows.size());
                assertEquals(i + 1, rows.get(0).getAsJsonObject().get("trans_seq").getAsInt());
                // Each listed row goes out in its own post, with batchId -9999 in place of a
                // batch's id.
                assertEquals("-9999", host.posts("/settlement").get(i).headers().getFirst("batchId"));
            }
            assertFalse(repost.exists());
            // After success the input file is gone and report-complete.csv exists.
            assertTrue(complete.exists());

            // a line that names no stored row stops the repost and the file stays
            Files.delete(complete.toPath());
            // Sequence 99 names no stored row; this file also has no header line.
            FileUtils.writeStringToFile(repost, "101,1,99\n", "UTF-8");
            assertThrows(RuntimeException.class, runner::reprocess);
            assertTrue(repost.exists());
            assertFalse(complete.exists());
            // The failed repost sends nothing and leaves the input file where it was.
            assertEquals(2, host.posts("/settlement").size());
        } finally {
            FileUtils.deleteDirectory(new File("D:"));
        }
    }
}
