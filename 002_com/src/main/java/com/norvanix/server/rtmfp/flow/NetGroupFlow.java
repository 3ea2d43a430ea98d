/*
 * A flow preset with the NetGroup tag bytes and name, which RtmfpFlow passes to a new FlowWriter
 * as its handler and connection name.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.session.Session;

public class NetGroupFlow extends RtmfpFlow {

    public static final byte[] NET_GROUP_TAG = {0x00, 'G', 'C'};
    public static final String NET_GROUP_NAME = "NetGroup";

    public NetGroupFlow(int id, RtmfpClient conn, Session session) {
        super(id, NET_GROUP_TAG, NET_GROUP_NAME, conn, session);
    }

}
