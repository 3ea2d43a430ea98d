/*
 * Replaces outgoing audio with a fixed watermark clip, and only on a trial license. A static block
 * joins the byte tables into one 48 kHz mono 16-bit clip and makes a stereo copy. It then
 * resamples both to nine common rates, giving 18 precomputed buffers. On a trial license the
 * constructor starts a timer that raises a flag every minute. applyWatermark then overwrites
 * consecutive chunks with successive slices of the clip that matches the chunk's rate, until the
 * clip ends. The read position is per instance, so each stream needs its own, and stop ends the
 * timer thread.
 */
package com.norvanix.media.tables;

import com.norvanix.media.audio.encoder.AbstractAudioEncoder;
import com.norvanix.media.audio.encoder.SampleRateResolver;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.norvanix.server.Server;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle audio watermark. Just raw LPCM audio data in sample rate 48000, mono, 16 bit
 */
public class AudioWatermark {
    private static Logger log = LoggerFactory.getLogger(AudioWatermark.class);

    /**
     * Set by the timer thread and cleared by applyWatermark, so it is volatile to make the write
     * visible across threads.
     */
    private volatile boolean watermarkPending = false;
    private Timer timer;
    /**
     * Byte offset into currentWatermark of the next slice; a non-zero value means a clip is
     * playing and must continue.
     */
    private int position = 0;
    /**
     * Sample rate that currentWatermark was chosen for; it is 0 until the first watermarked chunk.
     */
    private int lastSampleRate = 0;
    private byte[] currentWatermark = null;

    private static final byte[] MONO_DATA;
    private static final byte[] STEREO_DATA;

    private static final int BASE_SAMPLE_RATE = 48000;
    /**
     * Resampled clips, one per rate and channel count; filled once in the static block and only
     * read afterwards.
     */
    private static final Set<ResampledBuffer> buffers;

    static {
        ByteArrayBuffer arrayBuffer = new ByteArrayBuffer(0);

        // The order of the appends fixes the order of the clip's bytes; each table is appended
        // whole.
        arrayBuffer.append(CoefficientTable11.coefficients, 0, CoefficientTable11.coefficients.length);
        arrayBuffer.append(ByteTable10.values, 0, ByteTable10.values.length);
        arrayBuffer.append(ByteTable9.data, 0, ByteTable9.data.length);
        arrayBuffer.append(CoefficientTable6.values, 0, CoefficientTable6.values.length);
        arrayBuffer.append(ByteTable8.values, 0, ByteTable8.values.length);
        arrayBuffer.append(ByteTable6.values, 0, ByteTable6.values.length);
        arrayBuffer.append(ByteTable16.values, 0, ByteTable16.values.length);
        arrayBuffer.append(CoefficientTable5.coefficients, 0, CoefficientTable5.coefficients.length);
        arrayBuffer.append(ByteTable5.data, 0, ByteTable5.data.length);
        arrayBuffer.append(ByteTable14.table, 0, ByteTable14.table.length);
        arrayBuffer.append(WaveTable.samples, 0, WaveTable.samples.length);
        arrayBuffer.append(CoefficientTable10.coefficients, 0, CoefficientTable10.coefficients.length);
        arrayBuffer.append(SampleTable2.lookupTable, 0, SampleTable2.lookupTable.length);
        arrayBuffer.append(LookupTable2.values, 0, LookupTable2.values.length);
        arrayBuffer.append(CoefficientTable9.coefficients, 0, CoefficientTable9.coefficients.length);
        arrayBuffer.append(ByteTable13.lookupTable, 0, ByteTable13.lookupTable.length);
        arrayBuffer.append(ByteTable12.table, 0, ByteTable12.table.length);
        arrayBuffer.append(CoefficientTable8.table, 0, CoefficientTable8.table.length);
        arrayBuffer.append(ByteTable15.values, 0, ByteTable15.values.length);
        arrayBuffer.append(SampleTable.samples, 0, SampleTable.samples.length);
        arrayBuffer.append(CoefficientTable7.coefficients, 0, CoefficientTable7.coefficients.length);
        arrayBuffer.append(ByteTable11.values, 0, ByteTable11.values.length);
        arrayBuffer.append(ByteTable18.values, 0, ByteTable18.values.length);
        arrayBuffer.append(ByteTable17.values, 0, ByteTable17.values.length);
        arrayBuffer.append(ByteTable7.lookupTable, 0, ByteTable7.lookupTable.length);
        arrayBuffer.append(LookupTable3.values, 0, LookupTable3.values.length);
        arrayBuffer.append(LookupTable.values, 0, LookupTable.values.length);
        arrayBuffer.append(ByteTable23.values, 0, ByteTable23.values.length);
        arrayBuffer.append(ByteTable4.bytes, 0, ByteTable4.bytes.length);
        arrayBuffer.append(ByteTable3.values, 0, ByteTable3.values.length);
        arrayBuffer.append(CoefficientTable4.coefficients, 0, CoefficientTable4.coefficients.length);
        arrayBuffer.append(CoefficientTable3.coefficients, 0, CoefficientTable3.coefficients.length);
        arrayBuffer.append(ByteTable2.values, 0, ByteTable2.values.length);
        arrayBuffer.append(ByteTable.table, 0, ByteTable.table.length);
        arrayBuffer.append(CoefficientTable2.coefficients, 0, CoefficientTable2.coefficients.length);
        arrayBuffer.append(FilterTable.coefficients, 0, FilterTable.coefficients.length);
        arrayBuffer.append(WaveformTable.samples, 0, WaveformTable.samples.length);
        arrayBuffer.append(CoefficientTable.coefficients, 0, CoefficientTable.coefficients.length);
        arrayBuffer.append(CoefficientTable13.coefficients, 0, CoefficientTable13.coefficients.length);
        arrayBuffer.append(CoefficientTable12.coefficients, 0, CoefficientTable12.coefficients.length);
        arrayBuffer.append(ByteTable20.values, 0, ByteTable20.values.length);
        arrayBuffer.append(ByteTable21.values, 0, ByteTable21.values.length);
        arrayBuffer.append(ByteTable22.values, 0, ByteTable22.values.length);
        arrayBuffer.append(ByteTable19.values, 0, ByteTable19.values.length);

        MONO_DATA = arrayBuffer.toByteArray();
        // Stereo copy of the mono clip, used as the source for the two-channel buffers.
        STEREO_DATA = AbstractAudioEncoder.monoToStereo(MONO_DATA);

        buffers = new HashSet<ResampledBuffer>();
        // 9 rates times 2 channel counts gives 18 buffers, all resampled once when the class
        // loads.
        for (int sampleRate : new int[]{48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000}) {
            buffers.add(new ResampledBuffer(sampleRate, 2));
            buffers.add(new ResampledBuffer(sampleRate, 1));
        }
    }

    public AudioWatermark() {
        // Without a trial license no timer exists, so watermarkPending stays false, position stays
        // 0 and applyWatermark never changes the audio.
        if (isTrialLicense()) {
            timer = new Timer("Norvanix-AudioWatermark-Timer");
            // The first run has a delay of 0, so a clip starts with the first chunk after
            // construction; after that the flag is raised every 60,000 ms.
            timer.scheduleAtFixedRate(new TimerTask() {
                                          @Override
                                          public void run() {
                                              watermarkPending = true;
                                          }
                                      }
                    , 0
                    , 60 * 1000
            );
        }
    }

    public void applyWatermark(AudioDataChunk toSend) {
        if(log.isDebugEnabled()) {
            log.debug(this + " - Water mark " + watermarkPending + "; currentPosition - " + position);
        }
        // A clip already in progress keeps going even though the flag was cleared.
        if (watermarkPending || position > 0) {
            int sampleRate = SampleRateResolver.resolveSampleRate(toSend.codec);
            int channels = toSend.codec.getChannels();
            // The buffer is chosen again only when the sample rate changes; the channel count is
            // matched only at that moment.
            if (lastSampleRate == 0 || lastSampleRate != sampleRate) {
                lastSampleRate = sampleRate;
                for (ResampledBuffer buffer : buffers) {
                    // Needs both rate and channel count to match; with no match, currentWatermark
                    // keeps its previous value.
                    if (buffer.getSampleRate() == lastSampleRate && buffer.getChannels() == channels) {
                        currentWatermark = buffer.getData();
                    }
                }
            }

            byte[] original = toSend.getBytes();
            // A fresh zero-filled array of the chunk's length; the original samples are replaced,
            // not mixed in.
            byte[] result = new byte[original.length];

            // Near the clip's end only the remaining bytes are copied and the rest of the chunk
            // stays zero (silence). Example: clip of 10,000 bytes, position 9,000, chunk of 1,920
            // bytes: 1,000 bytes are copied and 920 stay zero.
            if (position + result.length > currentWatermark.length) {
                System.arraycopy(currentWatermark, position, result, 0, (currentWatermark.length - position));
            } else {
                System.arraycopy(currentWatermark, position, result, 0, result.length);
            }

            toSend.setBytes(result);

            if(log.isDebugEnabled()) {
                log.debug(this + " - Outgoing audio length " + result.length + " current position " + position);
            }

            // Advances by the chunk length; in the example position becomes 10,920, at or past the
            // end, so it wraps to 0 and the clip stops until the timer fires again.
            position += original.length;
            if (position >= currentWatermark.length) {
                position = 0;
            }
            // Cleared after every watermarked chunk; from here on, position alone keeps the clip
            // going.
            watermarkPending = false;
        }
    }

    public void stop() {
        // The timer is null on a non-trial license.
        if(timer != null) {
            timer.cancel();
        }
    }

    /**
     * Create an empty buffer of a given size
     */
    public static byte[] createBuffer(int sampleRate, int frameTimeMs, int channels){
        // Bytes for frameTimeMs of 16-bit PCM: rate times 2 bytes times channels times
        // milliseconds, divided by 1000. Example: 44100 Hz, stereo, 20 ms gives 44100*2*2*20/1000
        // = 3528 bytes.
        return new byte[(sampleRate * 2 * channels * frameTimeMs) / 1000];
    }

    private boolean isTrialLicense() {
        // Reads the license type from the server's license manager; any type other than "trial",
        // ignoring case, disables the watermark.
        return Server.licenseManager.getActivationData().getLicenseType().equalsIgnoreCase("trial");
    }

    /**
     * One copy of the clip converted from 48 kHz to a target rate and channel layout, computed in
     * the constructor.
     */
    private static class ResampledBuffer {
        private int sampleRate;
        private int channels;
        private byte[] data;
        private Resampler resampler;

        public ResampledBuffer(int sampleRate, int channels) {
            this.sampleRate = sampleRate;
            this.channels = channels;

            // A resampler is built for each buffer, used once and closed right after.
            this.resampler = ResamplerFactory.createResampler(BASE_SAMPLE_RATE, sampleRate);
            // A channel count of 2 takes the stereo clip; any other value takes the mono one.
            if (channels == 2) {
                data = resampler.resample(STEREO_DATA);
            } else {
                data = resampler.resample(MONO_DATA);
            }
            this.resampler.close();
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannels() {
            return channels;
        }

        public byte[] getData() {
            return data;
        }

        @Override
        public String toString() {
            return "AudioWatermarkBuffer{" +
                    "dstSampleRate=" + sampleRate +
                    ", channels=" + channels +
                    '}';
        }
    }
}
