package com.norvanix.server.client.handler.wcs4.send_data;

import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.Data;
import com.norvanix.util.AmfConverter;

/**
 * Answers a client's data once the application has taken it (OnDataEvent passed the REST hook):
 * a DataStatusEvent ACCEPTED with the operation id of the data.
 */
public class SendDataProcessor {

    /**
     * Only the operation id and the status go back, not the payload, so the client can match the
     * status to the data it sent.
     */
    public void sendData(IClient client, Data data) {
        Data dataInfo = new Data();
        dataInfo.setOperationId(data.getOperationId());
        dataInfo.setStatus("ACCEPTED");
        client.call("DataStatusEvent", AmfConverter.convert(dataInfo));
    }
}
