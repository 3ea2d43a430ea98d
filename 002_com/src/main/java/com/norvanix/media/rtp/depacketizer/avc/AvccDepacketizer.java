/*
 * Turns AVCC-style video payloads into H.264 access units for the AvcDepacketizer pipeline. A
 * config payload (key type with inner type 0) updates the NAL length size and the stored SPS/PPS
 * lists and yields no frame. I-frame and delta payloads are split into NAL units, and the stored
 * SPS/PPS are prepended to key frames that lack them. Each key frame's parameter sets then update
 * the reorder buffer and, when a stream with an RTP session exists, the player's video config, so
 * key frames that rely on stored parameter sets need a config payload first.
 */
package com.norvanix.media.rtp.depacketizer.avc;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.AvcConfigUtils;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcConfigParser;
import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcProfile;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalParseException;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.normalizer.NormalizerFactory;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.sdk.client.MediaClient;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

/**
 * Parses AVCC-framed video: a type byte, an inner type byte, a 24-bit composition time offset, then
 * length-prefixed NAL units.
 */
public class AvccDepacketizer extends AvcDepacketizer {
    private static final byte TYPE_AVCC_KEY = 0x17;
    private static final byte TYPE_AVCC_DELTA = 0x27;
    private static final byte INNER_IFRAME = 0x01;
    private static final byte INNER_CONFIG = 0x0;
    /**
     * Length-prefix size of NAL units in frame payloads; it is 4 until a config payload sets it
     * from its length-size field.
     */
    private int naluLengthSize = 4;
    private List<NalUnit> spsList = new ArrayList<>();
    private List<NalUnit> ppsList = new ArrayList<>();
    private AvcConfigParser avcConfig;
    /**
     * Once set, extradata, profile and level are not written again by this instance.
     */
    private boolean extradataSet = false;

    public AvccDepacketizer(MediaClient client) {
        super(client);
        // The reorder buffer must exist before addPacket runs, since the base class passes every
        // parsed frame to it.
        reorderBuffer = NormalizerFactory.create(client, new H264AccessUnit(client));
        avcConfig = new AvcConfigParser(new VideoCodec());
    }

    public void setQueueThreshold(int queueThreshold) {
        this.queueThreshold = queueThreshold;
    }

    @Override
    AbstractDepacketizer parseFrame(byte[] data, long timestamp, long seqNumber) {
        H264AccessUnit au = null;
        int frameSize = 0;

        ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(data);
        List<NalUnit> nalUnits = new ArrayList<>();
        byte videoType = buffer.readByte();
        switch (videoType) {
            case TYPE_AVCC_KEY:
                // The key type byte must be followed by an inner type byte; otherwise no units are
                // collected and null is returned.
                if (!buffer.readable()) {
                    log.warn("Truncated AVCC key frame, ts " + timestamp);
                    break;
                }
                byte innerType = buffer.readByte();
                if (innerType == INNER_CONFIG) {
                    try {
                        parseConfig(buffer);
                    } catch (NalParseException e) {
                        log.error("Failed to parse AVCC config, " + e.getMessage());
                    }
                } else if (innerType == INNER_IFRAME) {
                    // Three bytes are needed for the 24-bit field read by readLength.
                    if (buffer.readableBytes() < 3) {
                        log.warn("Truncated AVCC IFrame, ts " + timestamp);
                        break;
                    }
                    try {
                        frameSize = readLength(buffer);
                        List<NalUnit> units = readNalUnits(buffer);
                        if (!units.isEmpty()) {
                            // a key frame without its own SPS gets the stored SPS/PPS prepended
                            if (!NalUtils.containsSps(units)) {
                                // SPS first, then PPS, then the frame's own units, so parameter
                                // sets come before the slices; if no config has arrived, both
                                // lists are empty and only the frame's units are used.
                                nalUnits.addAll(spsList);
                                nalUnits.addAll(ppsList);
                            }
                            nalUnits.addAll(units);
                        }
                    } catch (NalParseException e) {
                        log.error("Failed to parse AVCC IFrame, " + e.getMessage());
                    }
                } else {
                    log.warn("Unknown inner type " + innerType);
                }
                break;
            case TYPE_AVCC_DELTA:
                // Four bytes are one inner type byte plus the 24-bit field; the inner type is
                // skipped, not checked.
                if (buffer.readableBytes() < 4) {
                    log.warn("Truncated AVCC PFrame, ts " + timestamp);
                    break;
                }
                buffer.skipBytes(1);
                try {
                    frameSize = readLength(buffer);
                    nalUnits.addAll(readNalUnits(buffer));
                } catch (NalParseException e) {
                    log.error("Failed to parse AVCC PFrame, " + e.getMessage());
                }
                break;
        }
        // Config payloads, unknown types and parse failures leave the list empty, so null is
        // returned and the base class queues nothing.
        if (!nalUnits.isEmpty()) {
            au = new H264AccessUnit(client);
            au.setNalUnits(nalUnits);
            au.setTimestamp(timestamp);
            au.setSeqNumber(seqNumber);
            au.setFrameSize(frameSize);
            // the 24-bit field after the inner type is the tag's composition time offset (ms)
            au.setCompositionTimeOffset(frameSize);
            if (FrameType.videoFrameKey.equals(au.getHeader())) {
                applyCodecConfig(au);
            }
        }
        return au;
    }

    private int readLength(ChannelBuffer buffer) {
        // 24-bit value: one byte followed by a short
        int frameSize = buffer.readByte() << 16;
        frameSize |= buffer.readShort();
        return frameSize;
    }

    private List<NalUnit> readNalUnits(ChannelBuffer buffer) throws NalParseException {
        // Units are split using the length-prefix size from the latest config.
        return NalUtils.parseNalUnits(buffer, naluLengthSize);
    }

    private void parseConfig(ChannelBuffer buffer) throws NalParseException {
        // Nine bytes cover the 3-byte field, the version, profile, compatibility and level bytes,
        // the length-size byte and the SPS count byte.
        if (buffer.readableBytes() < 9) {
            log.warn("Truncated AVCC config, size " + buffer.readableBytes());
            return;
        }
        buffer.skipBytes(3);
        byte config = buffer.readByte();
        if (log.isDebugEnabled()) {
            log.debug("Config version " + config);
        }
        buffer.readByte(); //profile
        buffer.readByte(); //profile compatible
        buffer.readByte(); //level
        // The low two bits hold the length size minus one, so a byte of 0xFF gives 4.
        naluLengthSize = (buffer.readByte() & 0x03) + 1;
        // The low five bits hold the count, so 0xE1 gives one SPS.
        int spsCount = buffer.readByte() & 0x1F;
        if (log.isDebugEnabled()) {
            log.debug("sps in config " + spsCount);
        }
        // Each config replaces the old SPS set rather than extending it.
        spsList.clear();
        for (int i = 0; i < spsCount; i++) {
            NalUnit spsNal = NalUtils.readNal(buffer, 2);
            spsList.add(spsNal);
        }
        if (!buffer.readable()) {
            log.warn("Truncated AVCC config, no pps count");
            // The PPS list is cleared here too, so PPS from an earlier config is not paired with
            // the new SPS.
            ppsList.clear();
            return;
        }
        int ppsCount = buffer.readByte() & 0x1F;
        if (log.isDebugEnabled()) {
            log.debug("pps in config " + ppsCount);
        }
        ppsList.clear();
        for (int i = 0; i < ppsCount; i++) {
            NalUnit ppsNal = NalUtils.readNal(buffer, 2);
            ppsList.add(ppsNal);
        }
    }

    private void applyCodecConfig(H264AccessUnit au) {
        // Access units without key-frame config bytes skip all config handling.
        byte[] codecConfig = au.getKeyFrameConfig();
        if (codecConfig == null) {
            return;
        }
        avcConfig.parse(codecConfig);
        if (avcConfig.getPpsList() == null || avcConfig.getPpsList().isEmpty()) {
            log.warn("No PPS in key frame config");
            return;
        }
        // Only the first PPS is used, both for the reorder buffer and for the extradata below.
        reorderBuffer.setConfig(avcConfig.getSps(), avcConfig.getPpsList().get(0));
        // Reporting frame size
        au.setPayloadType(avcConfig.getWidth());
        au.setClockRate(avcConfig.getHeight());

        if (stream != null && stream.getRtpSession() != null) {
            RtpVideoConfig videoConfig = stream.getRtpVideoPlayer().getVideoConfig();
            if (!extradataSet) {
                extradataSet = true;
                videoConfig.setExtradata(AvcConfigUtils.buildExtradata(avcConfig.getSps(), avcConfig.getPpsList().get(0)));
                // profile and level are taken from the SPS
                AvcProfile avcProfile = AvcConfigUtils.parseProfile(avcConfig.getSps());
                videoConfig.setProfile(avcProfile.profile);
                videoConfig.setLevel(avcProfile.level);
            }
            // The payload is stored on every key frame that reaches this point, unlike the
            // extradata, which is written once.
            byte[] config = au.getPayload(true);
            log.info("Set I-Frame h264CodecConfig - " + au.getPayloadType() + "x" + au.getClockRate());
            videoConfig.storeExtraBytes(config);
        }
    }
}
