// Stand-in for the sync engine's API: the batch that the writer is loading.
package org.norsator.symmetric.io.data;

import org.norsator.db.util.BinaryEncoding;

public class Batch {

    public enum BatchType {
        LOAD
    }

    private final long batchId;

    private final String channelId;

    private final String sourceNodeId;

    /**
     * Keeps only batch id, channel and source node; other arguments are ignored.
     */
    public Batch(BatchType batchType, long batchId, String channelId, BinaryEncoding binaryEncoding, String sourceNodeId, String targetNodeId, boolean common) {
        this.batchId = batchId;
        this.channelId = channelId;
        this.sourceNodeId = sourceNodeId;
    }

    public long getBatchId() {
        return batchId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getNodeBatchId() {
        return sourceNodeId + "-" + batchId;
    }
}
