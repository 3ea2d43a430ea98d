package com.norvanix.server.rtmfp.flow;

import com.norvanix.server.rtmfp.io.AmfBuffer;
import com.norvanix.server.rtmfp.io.AmfOutput;

/**
 * Заглушка, которую получают, когда поток не принимает данные.
 * В очередь отправки не попадает.
 */
public class SizedMessage extends Message {
    /**
     * Writes land in this private buffer instead of a queued message.
     */
    private AmfBuffer buffer = new AmfBuffer();

    public SizedMessage() {
        super(20000);
    }

    @Override
    public AmfOutput getOutput() {
        return buffer;
    }
}
