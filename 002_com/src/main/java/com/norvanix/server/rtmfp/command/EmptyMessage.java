package com.norvanix.server.rtmfp.command;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.flow.FlowBuffer;
import com.norvanix.server.rtmfp.flow.FlowListener;

/**
 * A message without any byte (type 0); it is handed to nobody.
 */
public class EmptyMessage extends Message {

    EmptyMessage(PacketBuffer data) {
        super(FlowBuffer.TYPE_NULL, 0, data);
    }

    @Override
    public void accept(FlowListener listener) {
    }
}
