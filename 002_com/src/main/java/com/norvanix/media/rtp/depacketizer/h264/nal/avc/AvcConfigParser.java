package com.norvanix.media.rtp.depacketizer.h264.nal.avc;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.frame.video.h264.H264SpsUtils;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.frame.video.h264.SeqParameterSet;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.frame.video.nal.NalUnitType;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;

/**
 * H.264 codec configuration of a video stream: the SPS and PPS units of a key frame (Annex B,
 * with start codes) and the stream properties the SPS tells. Each parse replaces the previous
 * configuration; a config without SPS keeps the last SPS.
 */
public class AvcConfigParser {

    /**
     * sps and spsInfo are always replaced together, so getSps and the getters below describe the
     * same parameter set.
     */
    private byte[] sps;
    private SeqParameterSet spsInfo;
    private List<byte[]> ppsList = new ArrayList<>();

    /**
     * @param codec the video codec of the stream the configuration belongs to
     */
    public AvcConfigParser(Codec codec) {
    }

    public void parse(byte[] config) {
        // PPS are collected into a new list and swapped in at the end. Every call therefore
        // replaces ppsList, and a config without a PPS leaves it empty.
        List<byte[]> pps = new ArrayList<>();
        for (NalUnit unit : NalUtils.splitAnnexB(config)) {
            if (unit.getType() == NalUnitType.SPS) {
                // With several SPS units in one config, the last one wins.
                sps = toBytes(unit.getBuffer());
                spsInfo = H264SpsUtils.parseSps(sps);
            } else if (unit.getType() == NalUnitType.PPS) {
                pps.add(toBytes(unit.getBuffer()));
            }
        }
        ppsList = pps;
    }

    private static byte[] toBytes(ChannelBuffer buffer) {
        byte[] data = new byte[buffer.readableBytes()];
        // getBytes at readerIndex copies without moving the index, so the unit's buffer stays
        // readable for others.
        buffer.getBytes(buffer.readerIndex(), data);
        return data;
    }

    /** The SPS NAL unit, header included. */
    public byte[] getSps() {
        return sps;
    }

    /** The PPS NAL units of the last parsed configuration, headers included. */
    public List<byte[]> getPpsList() {
        // The stored list itself is returned, not a copy.
        return ppsList;
    }

    /** The parsed SPS, or null until a configuration with an SPS is parsed. */
    public SeqParameterSet getSpsInfo() {
        return spsInfo;
    }

    public int getWidth() {
        return spsInfo == null ? 0 : spsInfo.getWidth();
    }

    public int getHeight() {
        return spsInfo == null ? 0 : spsInfo.getHeight();
    }

    public int getProfileIdc() {
        return spsInfo == null ? 0 : spsInfo.profileIdc;
    }

    public int getLevelIdc() {
        return spsInfo == null ? 0 : spsInfo.levelIdc;
    }

    /**
     * @return frames per second from the VUI timing info (two ticks a frame, E.2.1), 0 when the
     * SPS carries none
     */
    public double getFrameRate() {
        // The zero check on numUnitsInTick keeps the division below finite.
        if (spsInfo == null || spsInfo.vuiParameters == null || spsInfo.vuiParameters.timingInfoPresent == 0
                || spsInfo.vuiParameters.numUnitsInTick == 0) {
            return 0;
        }
        // For example, timeScale 60000 and numUnitsInTick 1001 give 60000 / 2002, about 29.97 fps.
        return (double) spsInfo.vuiParameters.timeScale / (2.0 * spsInfo.vuiParameters.numUnitsInTick);
    }
}
