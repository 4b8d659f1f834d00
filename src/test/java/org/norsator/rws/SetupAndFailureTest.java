// Tests of filter setup from the engine parameters and of a failed post.
package org.norsator.rws;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;
import org.norsator.standin.RestServer;
import org.norsator.symmetric.SymmetricException;

/**
 * Builds runners with one property overridden and checks that a failed setup and a failed post
 * each end in a SymmetricException.
 */
class SetupAndFailureTest {

    @Test
    void blankClientSecretStopsSetup() throws Exception {
        try (StandInHost host = new StandInHost()) {
            // An empty override counts as not set.
            SymmetricException error = assertThrows(SymmetricException.class, () -> host.runner("xcenter", "rws.RWSTransactionsLoadFilter.clientSecret", ""));
            assertEquals("Required parameter is not set: rws.RWSTransactionsLoadFilter.clientSecret", error.getMessage());
        }
    }

    @Test
    void refusedPostFailsTheBatchWhichIsRolledBack() throws Exception {
        try (StandInHost host = new StandInHost()) {
            // the token path answers a JSON post with 400
            String refusing = "http://localhost:" + host.server.getPort() + RestServer.TOKEN_PATH;
            SymmetricException error = assertThrows(SymmetricException.class,
                    () -> host.runner("xcenter", "rws.RWSTransactionsLoadFilter.endpointUrl", refusing).load(StandInHost.example("settlement-batch")));
            // 101-1-1001 joins the example batch's source node and batch id.
            assertEquals(true, error.getMessage().startsWith("Failed to post batch 101-1-1001"));
            // The row this batch would write is absent, so the write was undone along with the
            // failed post.
            assertEquals(0, host.count("select count(*) from rws_ia_vendor_settlement_data where trans_seq = 7"));
        }
    }
}
