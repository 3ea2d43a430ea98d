/*
 * Turns whole video frames into cloned packets with continuous sequence numbers, a shared
 * per-frame timestamp and continuous picture ids. A NullDepacketizer frame sends nothing and marks
 * a boundary. The next real frame then realigns the timestamp offset. prepareOutgoing leaves
 * packets unchanged.
 */
package com.norvanix.transport.dtls;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.NullDepacketizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * Sets continuous sequence number and timestamps for video stream
 *
 */
public class VideoSequencer implements PacketProcessor {

    private final long MAX_TIMESTAMP_DRIFT = 2970;

    private int sequenceNumber = 0;
    private long lastTimestamp = -1;
    private long timestampOffset = 0;

    private int lastSequence = -1;
    private boolean frameBoundaryPending = false;

    @Override
    public void prepareOutgoing(RtpPacket p) {

    }

    @Override
    public List<RtpPacket> processIncoming(AbstractDepacketizer depacketizer) {
        if(depacketizer instanceof NullDepacketizer) {
            frameBoundaryPending = true;
            return Collections.emptyList();
        }
        List<RtpPacket> packets = new ArrayList<>(depacketizer.getPackets().size());

        long timestamp = depacketizer.getTimestamp() + timestampOffset;
        if(frameBoundaryPending) {
            frameBoundaryPending = false;
            // after a null frame re-align the offset so timestamps stay continuous
            if(lastTimestamp != -1) {
                // Realignment happens only right after a null frame, and it places the output 2970
                // past the last timestamp, or further. With last 10000, input 9000 gives 12970 and
                // input 20000 also gives 12970. Input 11000 gives 13970.
                long drift = lastTimestamp - timestamp;
                if(drift > 0) {
                    timestampOffset += drift + MAX_TIMESTAMP_DRIFT;
                } else if(drift < 0 && Math.abs(drift) > MAX_TIMESTAMP_DRIFT){
                    timestampOffset += drift + MAX_TIMESTAMP_DRIFT;
                } else {
                    timestampOffset += MAX_TIMESTAMP_DRIFT;
                }
                timestamp = depacketizer.getTimestamp() + timestampOffset;
            }
        }
        lastTimestamp = timestamp;
        
        // A marker of -1 means the frame has no picture id, and the last one is carried forward.
        int sequence = depacketizer.getMarker() > -1 ? depacketizer.getMarker() : lastSequence;
        for(RtpPacket p1 : depacketizer.getPackets()) {
            sequenceNumber++;
            sequenceNumber = sequenceNumber & 0xFFFF;
            RtpPacket p = p1.clone();
            // keep picture ids continuous when they jump
            if(lastSequence != -1 &&
                    depacketizer.getMarker() != -1 && depacketizer.getMarker() != lastSequence + 1) {
                // A jump in picture id is replaced by the next id, and every packet of the frame
                // is rewritten. With last 10 and a marker of 15, all packets get 11.
                sequence = lastSequence + 1;
                rewriteSequenceId(p, sequence);
            }

            p.setSequenceNumber(sequenceNumber);

            p.setTimestamp(timestamp);

            packets.add(p);
        }
        // Kept within 15 bits, so the largest two-byte picture id, 32767, is followed by 0.
        lastSequence = sequence & Short.MAX_VALUE;

        return packets;
    }
    
    private void rewriteSequenceId(RtpPacket p, int sequence) {
        ChannelBuffer buffer = p.getBuffer();
        int readerIndex = buffer.readerIndex();
        byte b = buffer.readByte();
        // requires the extension flag
        if((b & 0x80) == 0) {
            return;
        }
        b = buffer.readByte();
        // requires the picture id flag
        if((b & 0x80) == 0) {
            return;
        }
        
        // read picture id and set sequence
        b = buffer.getByte(buffer.readerIndex());
        // A picture id whose top bit is clear holds 7 bits. Otherwise it is a 15-bit value written
        // with its top bit set.
        if((b & 0x80) == 0) {
            // one byte pictureId
            buffer.setByte(buffer.readerIndex(), sequence & 0x7F);
        } else {
            // two byte pictureId
            buffer.setShort(buffer.readerIndex(), (short) ((short) (sequence & 0x7FFF) | 0x8000));
        }
        // Restores the reader index moved by the two readByte calls, so later readers start from
        // the original position.
        buffer.readerIndex(readerIndex);
    }
}
