/*
 * Wraps each non-empty transcoder result whole in an FlvFrameDepacketizer and keeps it as the last
 * batch, without producing any RTP packets, so callers read the output through getLastBatch rather
 * than through the returned list.
 */
package com.norvanix.media.packetizer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.FlvFrameDepacketizer;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.sdk.client.MediaClient;

import java.util.Collections;
import java.util.List;

public class FlvPacketizer extends RtpPacketizer {

    public FlvPacketizer(MediaClient client, int payloadType) {
        super(client, payloadType);
    }

    @Override
    public List<RtpPacket> packetize(TranscoderResult result) {
        if (!isEmptyResult(result)) {
            buildBatch(result);
        } else {
            lastBatch = null;
        }
        // The list is empty on both branches; a null or empty result only clears the last batch.
        return Collections.emptyList();
    }
    
    @Override
    public AbstractDepacketizer packetizeToBatch(TranscoderResult result) {
        return null;
    }

    private void buildBatch(TranscoderResult result) {
        FlvFrameDepacketizer f = new FlvFrameDepacketizer(client);
        f.setResult(result);
        f.setSeqNumber(result.syncTime);
        lastBatch = f;
    }
    
}
