// Stand-in for the sync engine's API: captured data of one row, sent on a channel.
package org.norsator.symmetric.model;

import org.norsator.symmetric.io.data.CsvData;

public class Data extends CsvData {

    private String channelId;

    public Data(String... rowData) {
        super(rowData);
    }

    public String getRowData() {
        return getCsvData(ROW_DATA);
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
