/*
 * Builds one Frame per transcoder result with one RTP packet per non-empty payload, each payload
 * prefixed by a four-byte descriptor built from the entry index and the current picture id. The
 * picture id advances once per result before any descriptor is built, so all packets of one result
 * share it. packetize returns the packets and stores the Frame as the last batch; packetizeToBatch
 * only returns the Frame.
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

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class Vp8Packetizer extends RtpPacketizer {

    public Vp8Packetizer(MediaClient client, int payloadType) {
        super(client, payloadType);
    }

    @Override
    public List<RtpPacket> packetize(TranscoderResult result) {
        if (result == null || result.data == null) {
            if (log.isDebugEnabled()) {
                log.debug("Transcoder result NULL!");
            }
            lastBatch = null;
            return Collections.emptyList();
        }
        // A non-null but zero-length data array ends up like a null result: no packets and a
        // cleared last batch.
        if (result.data.length > 0) {
            Frame f = new Frame();
            List<RtpPacket> packets = new LinkedList<RtpPacket>();
            pictureId++;
            for (int i = 0; i < result.data.length; i++) {
                byte[] payload = result.data[i];
                // Skipped entries consume no sequence number, but the index i still advances, so
                // descriptor and marker choices follow array position rather than packet count.
                if (payload.length == 0) {
                    log.warn("Empty packet from transcoder!");
                    continue;
                }
                byte[] descriptor = buildDescriptor(i);
                // A 1000-byte payload becomes 1004 bytes: the descriptor followed by the untouched
                // payload.
                byte[] newPayload = new byte[descriptor.length + payload.length];
                System.arraycopy(descriptor, 0, newPayload, 0, descriptor.length);
                System.arraycopy(payload, 0, newPayload, descriptor.length, payload.length);

                RtpPacket p = createFrame(i == result.data.length - 1, result.timestamp);
                p.setPayload(newPayload);
                p.setSyncTime(result.syncTime);
                f.insertPacket(p, System.currentTimeMillis());
                packets.add(p);
            }
            lastBatch = f;
            return packets;
        } else {
            lastBatch = null;
            return Collections.emptyList();
        }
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
        pictureId++;
        for (int i = 0; i < result.data.length; i++) {
            byte[] payload = result.data[i];
            if (payload.length == 0) {
                log.warn("Empty packet from transcoder!");
                continue;
            }
            byte[] descriptor = buildDescriptor(i);
            byte[] newPayload = new byte[descriptor.length + payload.length];
            System.arraycopy(descriptor, 0, newPayload, 0, descriptor.length);
            System.arraycopy(payload, 0, newPayload, descriptor.length, payload.length);

            RtpPacket p = createFrame(i == result.data.length - 1, result.timestamp);
            p.setPayload(newPayload);
            p.setSyncTime(result.syncTime);
            f.insertPacket(p, System.currentTimeMillis());
        }
        return f;
    }

    private byte[] buildDescriptor(int index) {
        byte[] descriptor = new byte[4];
        // wrappedBuffer starts with its writer index at the array end; resetting it to 0 lets the
        // writes below fill the same array in place, which is then returned.
        ChannelBuffer buf = ChannelBuffers.wrappedBuffer(descriptor, 0, descriptor.length);
        buf.resetWriterIndex();
        // first octet with the X bit set
        byte b = (byte) 128;
        // Only the descriptor for entry 0 gets 144 (bits 7 and 4 set); later entries keep 128 (bit
        // 7 only).
        if (index == 0) {
            // set S bit
            b = (byte) 144;
        }
        buf.writeByte(b);
        // extension octet with the I bit set
        b = (byte) 128;
        buf.writeByte(b);
        // fifteen bit picture id with the M bit set
        int shortPictureId = (pictureId & 0x7FFF) | 0x8000;
        buf.writeShort(shortPictureId);
        return descriptor;
    }
    
}
