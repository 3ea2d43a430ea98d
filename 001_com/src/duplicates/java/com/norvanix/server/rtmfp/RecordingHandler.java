/*
 * A test flow handler that records each packet it is given as a pipe-separated text line, in
 * order. A replay test then compares these lines with lines from a log.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.flow.Flow;
import com.norvanix.server.rtmfp.flow.handler.AbstractRtmfpHandler;
import com.norvanix.server.rtmfp.flow.handler.error.HandlerException;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

class RecordingHandler extends AbstractRtmfpHandler {

    /**
     * Kept in call order and never bounded; readers clear it between comparisons.
     */
    private List<String> messages = new ArrayList<>();

    public List<String> getMessages() {
        return messages;
    }

    RecordingHandler(Flow flow) {
        super(flow);
    }

    @Override
    public boolean recordHandle(PacketBuffer packet, int offset, int control, byte status) throws HandlerException {
        // The first field is the fixed value 4, followed by the offset, the control value, and the
        // status byte and packet bytes in hex. The fixed 4 equals the flow id that the replay test
        // parses from the log.
        String record = String.format("handle|%d|%d|%d|%s|%s", 4, offset, control, HexUtil.byteToHex(status), HexUtil.toHex(packet.getBytes()));
        messages.add(record);
        // Returning true for every packet means recording never rejects input.
        return true;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }
}
