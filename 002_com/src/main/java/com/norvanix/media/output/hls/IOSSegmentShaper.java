/*
 * Rewrites H.264 key frames inside HLS segments so that their parameter sets carry a consistent
 * id, and marks a segment discontinuous when the picture size read from a key frame changes. Both
 * segment kinds go through one private shape method. It walks the writer tasks, updates the stored
 * resolution, and replaces each H.264 key frame with a copy whose SPS and PPS units have been
 * re-encoded. The stored resolution and SPS id carry over between calls, so results depend on the
 * order in which segments are shaped.
 */
package com.norvanix.media.output.hls;

import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.codec.CodecType;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.H264ParameterSetBuffer;
import com.norvanix.media.frame.video.h264.H264SpsUtils;
import com.norvanix.media.frame.video.h264.HexCodec;
import com.norvanix.media.frame.video.h264.SeqParameterSet;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.output.ffmpeg.WriterTask;
import com.norvanix.media.output.hls.ll.segment.ISegment;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.ArrayList;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOSSegmentShaper {

    private static final String LOGGER_NAME = "IOSSegmentShaper";

    private static final Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);
    private final MediaClient client;
    private VideoResolution resolution;
    private Logger log;

    /**
     * Holds the SPS id last recorded from a shaped SPS, or -1 when none has been recorded since
     * construction or since the last resolution change.
     */
    private int spsId = -1;

    public IOSSegmentShaper(MediaClient client) {
        this.client = client;
        resolution = new VideoResolution(0, 0);
    }

    void shape(Segment segment) {
        if (shape(segment.getData())) {
            segment.setContinuous(false);
        }
    }

    /**
     * Shapes a low-latency segment the same way.
     */
    public void shape(ISegment segment) {
        if (shape(segment.getData())) {
            segment.setContinuous(false);
        }
    }

    /**
     * @return true if the resolution changed, so the segment is discontinuous
     */
    private boolean shape(List<WriterTask> tasks) {
        boolean resolutionChanged = false;
        for (WriterTask wt : tasks) {
            // Only H.264 video tasks are touched. The casts below require such tasks to be
            // VideoWriterTask instances that hold an H264AccessUnit.
            if (wt.getCodec().getType().equals(CodecType.VIDEO) && wt.getCodec().getName().equals("H264")) {
                H264AccessUnit frame = (H264AccessUnit) ((VideoWriterTask) wt).getFrame();
                if (frame.getHeader().equals(FrameType.videoFrameKey)) {
                    // The first key frame only records the size. Later key frames report a change
                    // through the result of setSize, and a change also clears the SPS id so that
                    // the next SPS sets it afresh.
                    if (resolution.isEmpty()) {
                        resolution.setSize(frame.getPayloadType(), frame.getClockRate());
                    } else {
                        if (resolution.setSize(frame.getPayloadType(), frame.getClockRate())) {
                            if (mainLog.isDebugEnabled()) {
                                mainLog.debug("Resolution changed to " + resolution);
                            }
                            resolutionChanged = true;
                            spsId = -1;
                        }
                    }
                    // The shaped copy replaces the task's frame, so the writer later sees the
                    // rewritten parameter sets.
                    H264AccessUnit newFrame = shapeH264Unit(frame);
                    ((VideoWriterTask) wt).setFrame(newFrame);
                }
            }
        }
        return resolutionChanged;
    }

    /**
     * Shapes H264 unit
     *
     * @param frame unit to shape
     */
    private H264AccessUnit shapeH264Unit(H264AccessUnit frame) {
        List<NalUnit> newNalUnits = new ArrayList<>(frame.getNalUnits().size());
        try {
            for (NalUnit unit : frame.getNalUnits()) {
                // In H.264, NAL types 7 and 8 are SPS and PPS; every other unit is kept as the
                // same object. Units are handled in order, so a PPS that follows an SPS in the
                // same access unit picks up the id that SPS just recorded.
                switch (unit.getType()) {
                    case 7: {
                        newNalUnits.add(shapeSps(unit));
                        break;
                    }
                    case 8: {
                        newNalUnits.add(shapePps(unit));
                        break;
                    }
                    default: {
                        newNalUnits.add(unit);
                    }
                }
            }
        } catch (Exception e) {
            mainLog.error("Failed to shape H264 unit", e);
            return frame;
        }

        // A new unit with the same timestamp and sequence number, so task timing does not change,
        // and the same picture size (payload type and clock rate), so a task shaped again (a
        // low-latency part and then its parent segment) is not taken for a resolution change.
        H264AccessUnit result = new H264AccessUnit(client, frame.getTimestamp(), frame.getSeqNumber());
        result.setPayloadType(frame.getPayloadType());
        result.setClockRate(frame.getClockRate());
        result.setNalUnits(newNalUnits);
        return result;
    }

    /**
     * Shapes SPS
     *
     * @param unit SPS NAL unit
     */
    private NalUnit shapeSps(NalUnit unit) {
        // Copies the readable bytes with an absolute read, which leaves the original buffer's
        // reader index unchanged.
        byte[] original = new byte[unit.getBuffer().readableBytes()];
        unit.getBuffer().getBytes(unit.getBuffer().readerIndex(), original);
        // Get SPS
        SeqParameterSet sps = H264SpsUtils.parseSps(original);
        if (mainLog.isDebugEnabled()) {
            mainLog.debug("SPS " + sps.seqParameterSetId + "  " + HexUtil.toHex(original));
        }

        // With no id recorded, the parsed id is taken as it is. If the last byte equals -128, the
        // SPS is re-encoded with the recorded id; otherwise the recorded id follows the new SPS.
        if (spsId == -1) {
            spsId = sps.seqParameterSetId;
        } else if (original[original.length - 1] == -128) {
            sps.seqParameterSetId = spsId;
        } else {
            spsId = sps.seqParameterSetId;
        }

        // Encode it back
        byte[] newSps = H264SpsUtils.encodeSps(sps);
        NalUnit res = wrapByteArrayIntoUnit(newSps);
        if (mainLog.isDebugEnabled()) {
            mainLog.debug("SPS " + sps.seqParameterSetId + "  " + HexUtil.toHex(newSps));
        }
        return res;
    }

    /**
     * Shapes PPS
     *
     * @param unit PPS NAL unit
     */
    private NalUnit shapePps(NalUnit unit) {
        byte[] original = new byte[unit.getBuffer().readableBytes()];
        unit.getBuffer().getBytes(unit.getBuffer().readerIndex(), original);

        H264ParameterSetBuffer parameterSetBuffer = HexCodec.parsePps(original);

        if (mainLog.isDebugEnabled()) {
            mainLog.debug("PPS " + parameterSetBuffer.bitDepthChroma + "  " + HexUtil.toHex(original));
        }

        // Overwrites the PPS field pocType with the current SPS id, which is -1 if no SPS has been
        // recorded yet.
        parameterSetBuffer.pocType = spsId;

        byte[] newPps = HexCodec.encodePps(parameterSetBuffer);
        NalUnit res = wrapByteArrayIntoUnit(newPps);
        if (mainLog.isDebugEnabled()) {
            mainLog.debug("PPS " + parameterSetBuffer.bitDepthChroma + "  " + HexUtil.toHex(newPps));
        }

        return res;
    }

    private NalUnit wrapByteArrayIntoUnit(byte[] array) {
        return new NalUnit(ChannelBuffers.wrappedBuffer(array));
    }
}
