/*
 * A flow buffer created with capacity 20000 whose getStream returns its own DefaultPacketWriter
 * field.
 */
package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.output.DefaultPacketWriter;
import com.norvanix.server.rtmfp.output.PacketWriter;

public class DefaultMessage extends FlowBuffer {
    private DefaultPacketWriter buffer = new DefaultPacketWriter();

    public DefaultMessage() {
        super(20000);
    }

    @Override
    public PacketWriter getStream() {
        return buffer;
    }
}
