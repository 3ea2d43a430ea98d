/*
 * Sends each transcoder payload as one RTP packet of a single Frame, using the base class's
 * sequence counter and picture id. packetize keeps payloads as given, returns the packets and
 * records the Frame as the last batch; packetizeToBatch drops the first byte of each payload and
 * returns only the Frame. Both give an empty result for a null, data-less or zero-length result.
 */
package com.norvanix.media.packetizer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.Frame;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.sdk.client.MediaClient;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MpvPacketizer extends RtpPacketizer {

    public MpvPacketizer(MediaClient client, int payloadType) {
        super(client, payloadType);
    }

    @Override
    public List<RtpPacket> packetize(TranscoderResult result) {
        if (result == null || result.data == null || result.data.length == 0) {
            if (log.isDebugEnabled()) {
                log.debug("Transcoder result NULL!");
            }
            lastBatch = null;
            return Collections.emptyList();
        }
        List<RtpPacket> packets = new LinkedList<RtpPacket>();
        Frame f = new Frame();
        pictureId += 1;
        for (int i = 0; i < result.data.length; i++) {
            byte[] payload = result.data[i];
            // Empty entries are skipped before createFrame runs, so they consume no sequence
            // number.
            if (payload.length == 0) {
                log.warn("Empty packet from transcoder!");
                continue;
            }
            // Only the packet built from the final array entry carries the marker: with three
            // payloads, indexes 0 and 1 get false and index 2 gets true.
            RtpPacket p = createFrame(i == result.data.length - 1, result.timestamp);
            p.setSyncTime(result.syncTime);
            p.setPayload(payload);
            packets.add(p);
            f.insertPacket(p, System.currentTimeMillis());
        }
        lastBatch = f;
        return packets;
    }
    
    @Override
    public AbstractDepacketizer packetizeToBatch(TranscoderResult result) {
        if (result == null || result.data == null || result.data.length == 0) {
            if (log.isDebugEnabled()) {
                log.debug("Transcoder result NULL!");
            }
            return null;
        }
        Frame f = new Frame();
        pictureId += 1;
        for (int i = 0; i < result.data.length; i++) {
            byte[] payload = result.data[i];
            if (payload.length == 0) {
                log.warn("Empty packet from transcoder!");
                continue;
            }
            // Unlike packetize, the batch receives each payload minus its leading byte.
            byte[] newPayload = stripFirstByte(payload);
            RtpPacket p = createFrame(i == result.data.length - 1, result.timestamp);
            p.setPayload(newPayload);
            p.setSyncTime(result.syncTime);
            f.insertPacket(p, System.currentTimeMillis());
        }
        return f;
    }
    
}
