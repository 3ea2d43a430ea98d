package com.norvanix.media.processing;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements audio samples repacketizing from arbitrary sizes to single size - 20ms
 *
 */
public class AudioSamplesRepacketizer {
    private static final String loggerName = "AudioSamplesRepacketizer";
    private Logger logger;
    /**
     * Audio sample rate
     */
    private int sampleRate;
    /**
     * Channels count
     */
    private int channels;
    /**
     * Current timecode
     */
    private long timecode = 0;
    /**
     * Current sample count
     */
    private long sampleCount = 0;
    /**
     * Byte buffer
     */
    private ByteBuffer buffer;
    /**
     * Is repacketizer initialized
     */
    private boolean initialized = false;

    /**
     * Create instance
     */
    public AudioSamplesRepacketizer() {
        logger = LoggerFactory.getLogger(loggerName);
    }

    /**
     * Check assumption that a certain duration (in ms) corresponds to the length of a PCM buffer
     *
     * @param pcm      buffer to check
     * @param duration in ms
     * @return buffer matches the duration
     */
    public static boolean matchesDuration(byte[] pcm, long duration) {
        // For example, 640 bytes gives 640*1000/2/20 = 16000, so only the product of rate and
        // bytes is checked, with 16-bit samples and a fixed 20 ms assumed.
        return (pcm.length * 1000 / 2 / 20) == duration;
    }

    /**
     * put samples to repacketizer
     */
    public void push(byte[] pcm) {
        if (isInitialized()) {
            append(pcm);
        } else {
            logger.error("Not initialized");
        }
    }

    /**
     * get samples from repacketizer
     *
     * @return 20ms samples
     */
    public byte[] pull() {
        // Bytes in 20 ms of 16-bit PCM, e.g. 48000 Hz stereo gives 48000*2*2*20/1000 = 3840.
        int frameSize = sampleRate * channels * 2 * 20 / 1000;
        byte[] outBuffer = read(frameSize);
        if (outBuffer != null) {
            // Timecode advances by 20 ms per frame; sampleCount advances by 2-byte samples across
            // all channels.
            timecode += 20;
            sampleCount += outBuffer.length/2;

            return outBuffer;
        }
        return null;
    }

    /**
     * initialize repacketizer
     *
     * @param sampleCount  start sample time
     * @param timecode     start timecode
     * @param sampleRate   sample rate
     * @param channelCount channels count
     */
    public void init(long sampleCount, long timecode, int sampleRate, int channelCount) {
        // Capacity equals the sample rate in bytes, e.g. 48000 bytes, which is 250 ms of 48 kHz
        // stereo. flip leaves it empty for reading.
        this.buffer = ByteBuffer.allocate(sampleRate);
        buffer.flip();
        this.sampleCount = sampleCount;
        this.timecode = timecode;
        this.sampleRate = sampleRate;
        this.channels = channelCount;
        this.initialized = true;
    }

    /**
     * reset repacketizer
     */
    public void reset() {
        if (logger.isDebugEnabled()) {
            logger.debug("Reset");
        }
        this.sampleCount = 0;
        this.timecode = 0;
        this.buffer = null;
        this.initialized = false;
    }

    /**
     * append samples to buffer
     *
     * @param pcm samples
     */
    private void append(byte[] pcm) {
        // When new data would pass the capacity, the unread bytes are moved to the front and the
        // loop goes on, compacting the buffer.
        if (buffer.capacity() < buffer.limit() + pcm.length) {
            byte[] tmpData;
            tmpData = new byte[buffer.remaining()];
            buffer.get(tmpData);
            buffer.clear();
            buffer.flip();
            append(tmpData);
        }

        int position = buffer.position();
        // Writes after the data already there, then restores the read position so reading
        // continues where it stopped.
        buffer.position(buffer.limit());
        buffer.limit(buffer.capacity());
        buffer.put(pcm);
        buffer.flip();
        buffer.position(position);
    }

    /**
     * read data from buffer
     *
     * @param size read bytes count
     * @return bytes
     */
    private byte[] read(int size) {
        byte[] tmpData = new byte[size];
        try {
            // Returns null without consuming anything when fewer than size bytes are buffered.
            buffer.get(tmpData);

            return tmpData;
        } catch (BufferUnderflowException e) {
            if (logger.isDebugEnabled()) {
                logger.debug("Buffer remaining bytes < readable bytes");
            }
            return null;
        }
    }

    /**
     * Get current sample count
     *
     * @return current sample count
     */
    public long getSampleCount() {
        return sampleCount;
    }

    /**
     * Get current timecode
     *
     * @return current timecode
     */
    public long getTimecode() {
        return timecode;
    }

    /**
     * Is repacketizer initialized
     *
     * @return initialization result
     */
    public boolean isInitialized() {
        return initialized;
    }
}
