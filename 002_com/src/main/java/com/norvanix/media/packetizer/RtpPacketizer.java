/*
 * Base for the codec packetizers: create picks a subclass by codec name, and each subclass turns a
 * TranscoderResult into RTP packets or a depacketizer batch. The sequence counter, picture id and
 * last batch live on the instance, so successive results on one packetizer get consecutive
 * sequence numbers. createFrame fills each packet header and advances the counter.
 */
package com.norvanix.media.packetizer;

import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.StreamPlayer;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.sdk.client.MediaClient;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RtpPacketizer {

    private static final String LOGGER_NAME = "RTPPacketizer";
    /**
     * Used by the static create method, which has no instance logger; instances log through the
     * client's logger.
     */
    protected static final Logger LOG = LoggerFactory.getLogger(LOGGER_NAME);
    
    protected Logger log;
    protected int sequenceNumber = 1;
    protected long lastTimestamp = 0;
    protected int pictureId = 0;
    private int payloadType = 0;
    
    protected AbstractDepacketizer lastBatch;
    protected MediaClient client;

    public RtpPacketizer(MediaClient client, int payloadType) {
        this.client = client;
        // The client must be non-null, since its logger is fetched here.
        this.log = client.getWCSClient().getLogger(LOGGER_NAME);
        this.payloadType = payloadType;
    }

    public static RtpPacketizer create(String name, MediaClient client, int payloadType) {
        // Names match case-sensitively; a null name makes the String switch throw
        // NullPointerException, and an unknown name is logged and yields null.
        switch (name) {
            case "H264":
                return new H264Packetizer(client, payloadType);
            case "VP8":
                return new Vp8Packetizer(client, payloadType);
            case "FLV":
                return new FlvPacketizer(client, payloadType);
            case "MPV":
                return new MpvPacketizer(client, payloadType);
            default:
                LOG.error("Failed to create packetizer for codec " + name);
                return null;
        }
    }

    public abstract List<RtpPacket> packetize(TranscoderResult result);
    
    public abstract AbstractDepacketizer packetizeToBatch(TranscoderResult result);

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
    
    public StreamPlayer getPacketBuffer() {
        // Null both when no batch is stored and when the stored batch is not a StreamPlayer.
        return lastBatch instanceof StreamPlayer ? (StreamPlayer) lastBatch : null;
    }

    public AbstractDepacketizer getLastBatch() {
        return lastBatch;
    }

    public static boolean isEmptyResult(TranscoderResult result) {
        return result == null || result.data == null || result.data.length == 0;
    }

    protected RtpPacket createFrame(boolean marker, long timestamp) {
        RtpPacket f = new RtpPacket();
        f.setMediaType(MediaType.V2);
        f.setMarker(marker);
        f.setPayloadType(payloadType);
        try {
            f.setTimestamp(timestamp);
        } catch (IllegalArgumentException e) {
            log.warn("Failed to set ts " + timestamp);
            f.setTimestamp(0L);
        }
        f.setSsrc(0L);
        // The counter restarts at 1, not 0, after 65535: a packet numbered 65535 leaves 65536
        // here, so the next packet gets 1.
        if (sequenceNumber == 0x10000) {
            sequenceNumber = 1;
        }
        f.setSequenceNumber(sequenceNumber);
        sequenceNumber++;
        return f;
    }
    
    protected byte[] stripFirstByte(byte[] data) {
        if (data.length == 0) {
            // An empty array is returned as is, not copied; otherwise [a, b, c] becomes a new
            // array [b, c].
            return data;
        }
        byte[] newData = new byte[data.length - 1];
        System.arraycopy(data, 1, newData, 0, data.length - 1);
        return newData;
    }
    
}
