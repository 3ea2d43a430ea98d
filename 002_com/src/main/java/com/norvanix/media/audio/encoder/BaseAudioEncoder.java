/*
 * Shared pipeline for float-sample audio encoders. Incoming samples are channel-converted, cut
 * into chunks by a FloatResampleBuffer, resampled to the codec rate and stored in a FloatBuffer;
 * readFrames hands out whole frames from that buffer. init must run before resample or readFrames,
 * because it creates the resampler, the splitter and the buffer. init and close share one lock and
 * the open flag, so once the encoder is closed it cannot be initialised again.
 */
package com.norvanix.media.audio.encoder;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.media.utils.CodecLabels;
import com.norvanix.sdk.client.MediaClient;

import java.nio.FloatBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseAudioEncoder implements AudioEncoder {
    private static final String LOGGER_NAME = "AudioEncoder";
    protected Logger logger;
    protected Codec codec;
    protected Resampler resampler;
    protected FloatBuffer buffer;
    private FloatResampleBuffer frameSplitter;
    /**
     * Sizes the buffer in multiples of codecRate floats; 0 or a negative value falls back to a
     * single codecRate.
     */
    private int frameMultiplier = 0;
    /** Specify that this instance is still open for work */
    private volatile boolean open = true;
    /** Guards initialization and closing of the encoder */
    private final Object lock = new Object();

    public BaseAudioEncoder(MediaClient client, Codec codec) {
        this(client, codec, 0);
    }

    public BaseAudioEncoder(MediaClient client, Codec codec, int frameMultiplier) {
        if (client != null) {
            this.logger = client.getWCSClient().getLogger(CodecLabels.describeCodec(LOGGER_NAME, codec));
        } else {
            this.logger = LoggerFactory.getLogger(LOGGER_NAME);
        }
        this.codec = codec.clone();
        this.frameMultiplier = frameMultiplier;
    }

    public static float[] downmixStereo(float[] src) {
        float[] result = new float[src.length / 2]; // 2 to 1 downmix
        int j = 0;
        // The bound src.length - 1 drops a trailing odd sample. Example: L=0.7 and R=0.6 give
        // 1.3*0.8=1.04, which is clamped to 1; L=0.2 and R=0.3 give 0.4.
        for (int i = 0; i < src.length - 1; i=i+2) {
            // Scaled sum of both channels, clamped to [-1, 1]
            float monoFloat = (float) ((src[i] + src[i + 1]) * 0.8);
            if (monoFloat > 1) {
                monoFloat = 1;
            }
            if (monoFloat < -1) {
                monoFloat = -1;
            }
           result[j] = monoFloat;
            j++;
        }
        return result;
    }

    public static float[] upmixMono(float[] src) {
        float[] result = new float[src.length * 2];
        for (int i = 0; i < src.length; i++) {
            result[i * 2] = src[i];
            result[i * 2 + 1] = src[i];
        }
        return result;
    }

    @Override
    public boolean init(int channelRate) {
        synchronized (lock) {
            if (!open) {
                return false;
            }
            if (codec == null) {
                logger.error("Failed to init encoder!");
                return false;
            }
            codec.init();
            int codecRate = SampleRateResolver.resolveSampleRate(codec);

            // The resampler, splitter and buffer are built only while still null, so a second init
            // keeps the rates from the first call.
            if (resampler == null) {
                this.resampler = ResamplerFactory.createResampler(codec.getChannels(), channelRate, codecRate);
            }
            if (frameSplitter == null) {
                frameSplitter = new FloatResampleBuffer();
                frameSplitter.init(channelRate, codecRate);
            }

            if (buffer == null) {
                // Capacity is counted in floats: 48000 Hz with multiplier 2 gives 96000.
                // buffer.put in pushToResampler throws BufferOverflowException if readFrames has
                // not freed enough room.
                if (frameMultiplier > 0) {
                    buffer = FloatBuffer.allocate(codecRate * frameMultiplier);
                } else {
                    buffer = FloatBuffer.allocate(codecRate);
                }
            }

            if (logger.isDebugEnabled()) {
                logger.debug("INIT codec " + codec.getName() + " src sample rate " + channelRate + " dst sample rate " + codecRate + " buffer size " + buffer.capacity() + " buffer length " + frameMultiplier);
            }

            // Returns false if ResamplerFactory produced no resampler.
            return resampler != null && buffer != null;
        }
    }

    protected int getFrameSize() {
        // Samples in 20 ms across all channels: 48000 Hz stereo gives 48000*20*2/1000 = 1920.
        return (SampleRateResolver.resolveSampleRate(codec) * 20 * getCodec().getChannels()) / 1000;
    }

    protected float[] readFrames(int frameSize) {
        int size = 0;
        int count = buffer.position();
        // Finds the largest multiple of frameSize the buffer holds. Position 5000 with frameSize
        // 1920 gives size 3840 and leaves 1160.
        while (count >= frameSize) {
            size += frameSize;
            count -= frameSize;
        }
        if (size == 0) {
            if (logger.isDebugEnabled()) {
                logger.debug("Not enough data in audio buffer, current data size " + buffer.position());
            }
            return null;
        }
        int backupCount = buffer.position();
        // clear rewinds to index 0 so that get copies the oldest size floats. compact then moves
        // everything after them to the front, and position is set back to the leftover count (1160
        // in the example) so new data is appended after it.
        buffer.clear();
        float[] frame = new float[size];
        buffer.get(frame);
        buffer.compact();
        buffer.position(backupCount - size);

        return frame;
    }

    protected void resample(float[] audioData, int channelRateFrom, int channelRateTo) {
        if (logger.isDebugEnabled()) {
            logger.debug("Resample data size " + audioData.length + "; channelsFrom - " + channelRateFrom + "; channelsTo - " + channelRateTo);
        }
        float[] channelsSplitArray;

        // channelRateFrom and channelRateTo carry channel counts here. Only 2-to-1 and 1-to-2
        // conversions exist; any other mismatch is logged and that data is dropped.
        if (channelRateFrom != channelRateTo) {
            if (channelRateFrom == 2 && channelRateTo == 1) {
                channelsSplitArray = downmixStereo(audioData);
                pushToResampler(channelsSplitArray, channelRateTo);
            } else if (channelRateFrom == 1 && channelRateTo == 2) {
                channelsSplitArray = upmixMono(audioData);
                pushToResampler(channelsSplitArray, channelRateTo);
            } else {
                logger.error("Supported only 1 or 2 channels of audio");
            }
        } else {
            pushToResampler(audioData, channelRateFrom);
        }
    }

    private void pushToResampler(float[] channelsSplitArray, int channelRateTo) {
        frameSplitter.write(channelsSplitArray, channelRateTo);

        // Drains every chunk the splitter can supply after each write, resampling each one and
        // appending it to the buffer.
        float[] chunk = frameSplitter.read();
        while (chunk != null) {
            float[] resampledData = resampler.resample(chunk);

            if (resampledData != null && resampledData.length > 0) {
                buffer.put(resampledData);

                if (logger.isDebugEnabled()) {
                    logger.debug("Resampled in " + channelsSplitArray.length + " corrected in " + chunk.length + " to " + resampledData.length);
                }
                if (logger.isTraceEnabled()) {
                    logger.trace("Audio buffer position " + buffer.position());
                }
            }
            chunk = frameSplitter.read();
        }
    }

    @Override
    public String getName() {
        return codec.getName();
    }

    @Override
    public Codec getCodec() {
        if (codec != null) {
            return codec.clone();
        }
        return null;
    }

    @Override
    public byte[] getExtradata() throws CodecException {
        if (codec != null) {
            return codec.getEncoderExtradata();
        }
        return null;
    }

    @Override
    public boolean isReady() {
        // Ready only while the encoder is open and after init has built the resampler and
        // splitter.
        return open && resampler != null && codec != null && frameSplitter != null;
    }

    @Override
    public void close() {
        synchronized (lock) {
            // The open flag makes close run only once, and any later init sees open false and
            // returns false.
            if (open) {
                open = false;
                if (codec != null) {
                    codec.close();
                }
                if (resampler != null) {
                    resampler.close();
                }
            }
        }
    }
}
