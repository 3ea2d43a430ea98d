/*
 * Packet handler used by the replay test. It records each handle call as a pipe-separated text
 * line instead of processing the fragment, and always reports success.
 */
package com.norvanix.server.rtmfp;

import com.norvanix.server.rtmfp.buffer.PacketBuffer;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.norvanix.server.rtmfp.flow.RtmfpFlow;
import com.norvanix.server.rtmfp.stats.RtmfpPacketHandler;
import com.norvanix.server.rtmfp.stats.errors.ErrorCodeException;

import java.util.ArrayList;
import java.util.List;

class RtmfpLoggingHandler extends RtmfpPacketHandler{

    private List<String> handleLog = new ArrayList<String>();

    /**
     * Returns the list itself, not a copy, so a caller that clears it empties the record the
     * handler keeps adding to.
     */
    public List<String> getHandleLog() {
        return handleLog;
    }

    RtmfpLoggingHandler(RtmfpFlow flow) {
        super(flow);
    }

    @Override
    public boolean handle(PacketBuffer packet, int sent, int fragment, byte marker) throws ErrorCodeException {
        // The flow id field is the literal 4, not a value taken from the flow, so these lines
        // match only log lines for flow 4.
        String message = String.format("handle|%d|%d|%d|%s|%s", 4, sent, fragment, HexUtil.toHex(marker), HexUtil.toHexString(packet.toByteArray()));
        handleLog.add(message);
        return true;
    }

    /**
     * Replaces the list that later handle calls append to.
     */
    public void setHandleLog(List<String> handleLog) {
        this.handleLog = handleLog;
    }
}
