/*
 * Cleans an H.264 access-unit stream before it goes on. A key frame that has no slice only
 * refreshes the stored SPS/PPS and is dropped; other key frames get the stored config or a
 * rewritten SPS. A key frame that mixes key and non-key NAL units is split into a leading key unit
 * and a second unit. Every copied NAL passes the configured type whitelist, and each output unit
 * goes through copyFrameInfo before it is queued.
 */
package com.norvanix.media.normalizer;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.H264SpsUtils;
import com.norvanix.media.frame.video.h264.H264VuiParameters;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.frame.video.h264.SeqParameterSet;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.frame.video.nal.SliceType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtil;
import com.google.common.base.Strings;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jboss.netty.buffer.ChannelBuffers;

/**
 * <p>Normalizes H.264 input stream.
 * It drops NAL units whose types are not allowed,
 * splits key frames that contain non-key NAL units into two access units
 */
public class H264Normalizer extends BitstreamNormalizer {

    private static final int AVC_TYPE_SLICE = 1;
    private static final int AVC_TYPE_IDR = 5;
    private static final int AVC_TYPE_SEI = 6;
    private static final int AVC_TYPE_SPS = 7;
    private static final int AVC_TYPE_PPS = 8;
    private static final int AVC_TYPE_AUD = 9;
    private static final int AVC_TYPE_FILLER = 12;
    private static final int AVC_TYPE_PREFIX = 14;

    /**
     * Type whitelist filled once at construction from the setting, or from the defaults when the
     * setting is empty.
     */
    private Set<Integer> allowedNalTypes = new TreeSet<>();
    /**
     * A negative value turns off rewriting of max_dec_frame_buffering in the SPS.
     */
    private final int maxDecFrameBuffering = Settings.H264_SPS_MAX_DEC_FRAME_BUFFERING.getValue();
    private String allowedNalTypesConfig = Settings.H264_ALLOWED_NAL_TYPES.getValue();

    public H264Normalizer(MediaClient client) {
        super(client);
        parseNalTypes();
    }

    @Override
    public void process(AbstractDepacketizer packet) {
        if (packet == null) {
            return;
        }
        // Frames whose flags are zero or negative are dropped without output.
        if (packet.getFlags() <= 0) {
            return;
        }
        if (!(packet instanceof H264AccessUnit)) {
            return;
        }
        H264AccessUnit accessUnit = (H264AccessUnit) packet;
        List<NalUnit> nals = accessUnit.getNalUnits();
        // A lone NAL whose first byte is zero is taken to hold a whole Annex B stream, so it is
        // split again from the buffer's backing array.
        if (nals.size() == 1 && NalUtils.getByteAt(nals.get(0).getBuffer(), 0) == 0) {
            // for Honeywell MAXPRO
            if (log.isDebugEnabled()) log.debug("Detected single nal unit with 0 type, possible Honeywell MAXPRO bug, parse nal unit as annexB");
            nals = NalUtils.splitAnnexB(nals.get(0).getBuffer().array());
        }
        final boolean isKeyFrame = FrameType.videoFrameKey.equals(accessUnit.getHeader());
        H264AccessUnit outputUnit = new H264AccessUnit(client);
        if (isKeyFrame) {
            if (!hasSliceNal(accessUnit.getNalUnits())) {
                if (log.isDebugEnabled()) log.debug("Frame with config but without slice, ignore");
                for (NalUnit nal : accessUnit.getNalUnits()) {
                    if (nal.getType() == AVC_TYPE_SPS || nal.getType() == AVC_TYPE_PPS) {
                        // The bytes are read and the reader index is reset so the NAL buffer stays
                        // readable for later code.
                        byte[] bs = new byte[nal.getBuffer().readableBytes()];
                        nal.getBuffer().readBytes(bs);
                        nal.getBuffer().resetReaderIndex();
                        // Without a config array of at least two slots there is nowhere to store
                        // the config; slot 0 holds the SPS and slot 1 the PPS.
                        if (configNals == null || configNals.length < 2) {
                            continue;
                        }
                        switch (nal.getType()) {
                            case AVC_TYPE_SPS:
                                configNals[0] = bs;
                                break;
                            case AVC_TYPE_PPS:
                                configNals[1] = bs;
                                break;
                        }
                    }
                }
                return;
            }
            injectConfig(outputUnit, accessUnit);
        }
        if (isKeyFrame && !allKeyNals(nals)) {
            // split on two packets - leading key NAL units and the rest
            int i = 0;
            for (; i < nals.size(); i++) {
                NalUnit nal = nals.get(i);
                if (isKeyNal(nal)) {
                    continue;
                }
                break;
            }
            // The first unit may already hold config injected above; it is queued only if it has
            // an IDR or slice NAL.
            copyNals(nals, 0, i, outputUnit);
            if (outputUnit.getNalUnits() != null) {
                if (hasSliceNal(outputUnit.getNalUnits())) {
                    //if there is slice we can output it
                    copyFrameInfo(outputUnit, accessUnit);
                    outputQueue.add(outputUnit);
                }
                H264AccessUnit secondUnit = new H264AccessUnit(client);
                copyNals(nals, i, nals.size(), secondUnit);
                // A unit that received no NAL is expected to report null here and is then not
                // queued.
                if (secondUnit.getNalUnits() != null) {
                    copyFrameInfo(secondUnit, accessUnit);
                    outputQueue.add(secondUnit);
                }
            }
        } else {
            copyNals(nals, 0, nals.size(), outputUnit);
            if (outputUnit.getNalUnits() != null) {
                copyFrameInfo(outputUnit, accessUnit);
                outputQueue.add(outputUnit);
            }
        }
    }

    @Override
    public boolean accepts(AbstractDepacketizer packet) {
        return packet instanceof H264AccessUnit;
    }

    private void injectConfig(H264AccessUnit target, H264AccessUnit source) {
        // With source extradata, the first SPS in the source is rewritten in place and nothing is
        // prepended; otherwise every stored config NAL is appended to the output, with the one in
        // slot 0 first passing normalizeSps.
        if (configNals == null) return;
        if (source.getExtradata() != null) {
            for (NalUnit nal : source.getNalUnits()) {
                if (nal.getType() == AVC_TYPE_SPS) {
                    try {
                        byte[] bs = new byte[nal.getBuffer().readableBytes()];
                        nal.getBuffer().getBytes(nal.getBuffer().readerIndex(), bs);
                        nal.setPayload(normalizeSps(bs));
                    } catch (Exception e) {
                        log.error("Failed to process sps packet", e);
                    }
                    break;
                }
            }
            return;
        }
        log.info("Add config in key frame");
        for (int i = 0; i < configNals.length; i++) {
            // Add config
            NalUnit nal;
            if (i == 0) {
                nal = new NalUnit(ChannelBuffers.wrappedBuffer(normalizeSps(configNals[i])));
            } else {
                nal = new NalUnit(ChannelBuffers.wrappedBuffer(configNals[i]));
            }
            target.setHeader(nal);
        }
    }

    /**
     * Adds a bitstream restriction with the configured max_dec_frame_buffering, re-encoding at the
     * original byte length. The input is returned unchanged when the setting is negative, when the
     * SPS already has a restriction with a nonzero value, or when parsing or encoding fails.
     */
    private byte[] normalizeSps(byte[] bytes) {
        try {
            SeqParameterSet sps = H264SpsUtils.parseSps(bytes);
            if (maxDecFrameBuffering < 0 || (sps.vuiParameters != null && sps.vuiParameters.bitstreamRestrictionPresent != 0 && sps.vuiParameters.maxDecFrameBuffering != 0)) {
                return bytes;
            }
            if (sps.vuiParameters == null) {
                sps.vuiParametersPresentFlag = 1;
                sps.vuiParameters = new H264VuiParameters();
            }
            if (sps.vuiParameters.bitstreamRestrictionPresent == 0) {
                sps.vuiParameters.bitstreamRestrictionPresent = 1;
            }
            sps.vuiParameters.maxDecFrameBuffering = maxDecFrameBuffering;
            return H264SpsUtils.encodeSpsWithSize(sps, bytes.length);
        } catch (Exception e) {
            LOG.error("Failed to normalize SPS " + HexUtil.toHex(bytes), e);
        }
        return bytes;
    }

    private boolean hasSliceNal(List<NalUnit> nals) {
        for (NalUnit nal : nals) {
            if (nal.getType() == AVC_TYPE_IDR || nal.getType() == AVC_TYPE_SLICE) {
                return true;
            }
        }
        return false;
    }

    private boolean allKeyNals(List<NalUnit> nals) {
        for (NalUnit nal : nals) {
            if (!isKeyNal(nal)) {
                return false;
            }
        }
        return true;
    }

    /**
     * IDR, SEI, SPS, PPS, AUD and prefix NAL units count as belonging to a key frame; anything
     * else ends the leading key run.
     */
    private boolean isKeyNal(NalUnit nal) {
        switch (nal.getType()) {
            case AVC_TYPE_IDR:
            case AVC_TYPE_SEI:
            case AVC_TYPE_SPS:
            case AVC_TYPE_PPS:
            case AVC_TYPE_AUD:
            case AVC_TYPE_PREFIX:
                return true;
            default:
                return false;
        }
    }

    private void copyNals(List<NalUnit> nals, int startIndex, int endIndex, H264AccessUnit target) {
        for (int idx = startIndex; idx < endIndex; idx++) {
            NalUnit nal = nals.get(idx);
            if (nal.getSliceType() == SliceType.B) {
                log.warn("It is B-frame!");
            }
            // NAL units outside the whitelist are dropped, so with the defaults SEI and AUD units
            // never reach the output.
            if (allowedNalTypes.contains(nal.getType())) {
                target.setHeader(nal);
            } else {
                if (log.isDebugEnabled()) log.debug("Strip NALu type " + nal.getType());
            }
        }
    }

    private void parseNalTypes() {
        if (!Strings.isNullOrEmpty(allowedNalTypesConfig)) {
            // Entries are not trimmed, so "1, 5" fails on " 5", which is logged and skipped;
            // "1,5,7,8" parses cleanly.
            String[] types = allowedNalTypesConfig.split(",");
            for (String str : types) {
                try {
                    int nalType = Integer.parseInt(str);
                    allowedNalTypes.add(nalType);
                } catch (NumberFormatException e) {
                    log.warn("Failed to parse NAL unit type " + str, e);
                }
            }
        } else {
            // Default configuration
            allowedNalTypes.add(AVC_TYPE_SPS);
            allowedNalTypes.add(AVC_TYPE_PPS);
            allowedNalTypes.add(AVC_TYPE_IDR);
            allowedNalTypes.add(AVC_TYPE_SLICE);
            allowedNalTypes.add(AVC_TYPE_FILLER);
        }
    }
}
