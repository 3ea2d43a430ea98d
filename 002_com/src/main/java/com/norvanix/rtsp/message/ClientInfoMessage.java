/*
 * Wraps a ClientInfo name/value pair as a message of type MESSAGE. The type is fixed at
 * construction, and the payload can be replaced through setClientInfo.
 */
package com.norvanix.rtsp.message;

import com.norvanix.rtsp.message.model.ClientInfo;

public class ClientInfoMessage extends Message {

    private ClientInfo clientInfo;

    public ClientInfoMessage(ClientInfo clientInfo) {
        super(EventType.MESSAGE);
        this.clientInfo = clientInfo;
    }

    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

}
