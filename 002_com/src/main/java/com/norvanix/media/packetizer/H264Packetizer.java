/*
 * Turns each non-empty transcoder result into an H264AccessUnit built from its NAL units,
 * advancing the inherited picture id and RTP sequence counter on every call. packetize also stores
 * the unit as the last batch and returns a copy of its packets; packetizeToBatch only returns the
 * unit and leaves the last batch untouched.
 */
package com.norvanix.media.packetizer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class H264Packetizer extends RtpPacketizer {

    public H264Packetizer(MediaClient client, int payloadType) {
        super(client, payloadType);
    }

    @Override
    public List<RtpPacket> packetize(TranscoderResult result) {
        if (isEmptyResult(result)) {
            log.error("TRANSCODER RESULT NULL");
            lastBatch = null;
            return Collections.emptyList();
        }
        pictureId += 1;
        H264AccessUnit buffer = new H264AccessUnit(client);
        buffer.fillFromNalus(result.data, result.timestamp, false);
        buffer.setSeqNumber(result.syncTime);
        // The access unit's computeLength, started from the current counter, gives the next
        // sequence number, masked to 16 bits so that a result of 65536 becomes 0.
        sequenceNumber = buffer.computeLength(sequenceNumber) & 0xFFFF;
        lastBatch = buffer;
        return new ArrayList<RtpPacket>(buffer.getPackets());
    }

    @Override
    public AbstractDepacketizer packetizeToBatch(TranscoderResult result) {
        if (isEmptyResult(result)) {
            return null;
        }
        pictureId += 1;
        H264AccessUnit buffer = new H264AccessUnit(client);
        buffer.fillFromNalus(result.data, result.timestamp, false);
        buffer.setSeqNumber(result.syncTime);
        sequenceNumber = buffer.computeLength(sequenceNumber) & 0xFFFF;
        return buffer;
    }

}
