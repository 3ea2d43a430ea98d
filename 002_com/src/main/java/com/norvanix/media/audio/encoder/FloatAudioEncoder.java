/*
 * Encodes float PCM into RTP packets. Samples are resampled into the inherited buffer and whole
 * frames are read back with readFrames. Each getFrameSize slice goes to the codec, and each
 * non-empty payload becomes one packet. Byte input is not handled and yields an empty list. For
 * the mpeg4-generic codec, setTimestamps stamps packets from the timestamp and lastSyncTime
 * counters, which persist across calls until reset; other codecs keep RTP timestamp 0 and use the
 * caller's sync time.
 */
package com.norvanix.media.audio.encoder;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.MediaClient;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FloatAudioEncoder
	extends BaseAudioEncoder
{

	protected FloatAudioEncoder(MediaClient client, Codec codec) {
		super(client, codec);
	}
	
	protected FloatAudioEncoder(MediaClient client, Codec codec, int bufferLength) {
		super(client, codec, bufferLength);
	}

    /**
     * Samples per encoded frame; for mpeg4-generic the RTP timestamp advances by this much per
     * packet.
     */
    public static final int SAMPLES_PER_FRAME = 1024;

    private long timestamp = 0;
    /**
     * Sync time of the last mpeg4-generic packet; -1 means none has been stamped since
     * construction or reset.
     */
    private long lastSyncTime = -1;

	/**
	 * Byte PCM input is not supported by this encoder
	 * 
	 * @return empty list
	 */
	@Override
	public List<RtpPacket> encode(byte[] data, int srcSampleRate, int srcChannelsCount, long timestamp, long syncTime) {
		return Collections.emptyList();
	}

    @Override
    public List<RtpPacket> encode(float[] data, int srcSampleRate, int srcChannelsCount, long timestamp, long syncTime) {
        //init resampler and buffer if needed or set default params if timestamps unknown
        if (resampler == null) {
            if (!init(srcSampleRate)) {
                logger.error("Init failed");
                return null;
            }
        }
        if (data == null || data.length < 1) {
            logger.warn("Input data null");
            // A lost packet arrives as an empty array with timestamp 0 and syncTime -1. For
            // mpeg4-generic it adds no samples but moves the RTP timestamp on by one 20 ms frame
            // of ticks, so later timestamps stay in step with real time.
            if (data != null && data.length == 0 && timestamp == 0 && syncTime == -1 && codec.getName().equals("mpeg4-generic")) {
                if (logger.isDebugEnabled())
                    logger.debug("Process lost packet");
                this.timestamp += ClockUtils.msToTicks(FRAME_DURATION_MS, codec.getSampleRate());
            }
        } else {
            resample(data, srcChannelsCount, getCodec().getChannels());
        }

        //prepare data and timings
        int frameSize = getFrameSize();

        // Null means a full frame is not yet available, so this call produces no packets.
        float[] dst = readFrames(frameSize);
        //data required to encode not ready, skipping
        if (dst == null) {
            if (logger.isDebugEnabled())
                logger.debug("Dst pcm data is null");
            return null;
        }

        if (logger.isTraceEnabled())
            logger.trace("pcm dst chunk length " + dst.length);

        FloatBuffer input = FloatBuffer.wrap(dst);
        float[] encoderInput = new float[frameSize];
        List<RtpPacket> packets = new ArrayList<>();
        // Each pass copies the next frameSize samples into the reused encoderInput array; a
        // CodecException skips only that slice and the loop goes on.
        while (input.remaining() > 0) {
            input.get(encoderInput);
            try {
                byte[] payload = codec.encode(encoderInput);
                if (payload != null && payload.length > 0) {
                    RtpPacket rtp = new RtpPacket();
                    rtp.setPayload(payload);
                    rtp.setPayloadType(codec.getPt());
                    rtp.setTimestamp(0);
                    // The first packet of a call takes the caller's syncTime, and each later one
                    // adds FRAME_DURATION_MS, e.g. 1000, 1020, 1040. For mpeg4-generic,
                    // setTimestamps then overwrites these values.
                    if (packets.isEmpty()) {
                        rtp.setSyncTime(syncTime);
                        setTimestamps(rtp, syncTime);
                    } else {
                        syncTime += FRAME_DURATION_MS;
                        rtp.setSyncTime(syncTime);
                        setTimestamps(rtp, -1);
                    }
                    packets.add(rtp);
                    if (logger.isDebugEnabled())
                        logger.debug("Encode rtp packet " + rtp);
                }
            } catch (CodecException e) {
                logger.warn("Failed to encode audio data!");
            }
        }
        return packets;
    }

    /**
     * Acts only for mpeg4-generic. A real sync time is taken as given, while -1 extrapolates from
     * the previous packet by ClockUtils.toMillis of 1024 samples at the codec rate. The first
     * packet after construction or reset simply takes the passed value.
     */
    private void setTimestamps(RtpPacket rtp, long timestamp) {
        if (codec.getName().equals("mpeg4-generic")) {
            rtp.setTimestamp(this.timestamp);
            this.timestamp += SAMPLES_PER_FRAME;
            if (lastSyncTime == -1) {
                lastSyncTime = timestamp;
            } else {
                long syncDelta = ClockUtils.toMillis(SAMPLES_PER_FRAME, codec.getSampleRate());
                long expectedSyncTime = lastSyncTime + syncDelta;
                if (timestamp == -1) {
                    lastSyncTime = expectedSyncTime;
                } else {
                    lastSyncTime = timestamp;
                }
            }
            rtp.setSyncTime(lastSyncTime);
        }
    }

    @Override
    public void reset() {
        timestamp = 0;
        lastSyncTime = -1;
    }
}
