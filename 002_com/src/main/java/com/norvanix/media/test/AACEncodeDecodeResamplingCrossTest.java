/*
 * Round-trips a stereo WAV through two AAC codecs for every pairing of input and output sample
 * rate and channel count, and writes each result as its own WAV file. The run method first splits
 * the file into 20 ms PCM frames, which all tasks share and only read. It then queues one task per
 * pairing on an 8-thread pool. Each task encodes and decodes with a codec built from the input
 * settings, encodes and decodes that output again with a second codec built from the output
 * settings, and records the final chunks.
 */
package com.norvanix.media.test;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.decoder.AudioPacketDecoder;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.server.commons.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks different transcoding scenarios -<br>
 * 1. Set values for sampleRate and channels using {@link #SAMPLE_RATES}<br>
 * 2. Get audio frames from test raw audio<br>
 * 3. Encode audio frames according to {@link AudioSettings}<br>
 * 4. Decode encoded audio packet to {@link AudioDataChunk}<br>
 * 5. Encode decoded audio chunks with another AAC codec <br>
 * 6. Decode audio packets using that second codec <br>
 * 7. Write decoded chunks on filesystem <br>
 */
public class AACEncodeDecodeResamplingCrossTest extends Test {

    private static final String STEREO_PATH_WAV = "tools/data/stereo.wav";
    private static final String STEREO_PATH_OUT_FOLDER = "records/test/stereo";

    private static final Logger logger = LoggerFactory.getLogger(AACAllocEncodeDecodeTest.class);

    /**
     * The 9 rates, each combined with 1 or 2 channels on both sides, give 9 × 2 × 9 × 2 = 324
     * tasks.
     */
    private static int[] SAMPLE_RATES = new int[]{ // Samples in a Second
            48000,
            44100,
            32000,
            24000,
            22050,
            16000,
            12000,
            11025,
            8000
    };

    private AudioFormat audioFormat;
    private int inSampleRate;
    private int inChannels;
    /**
     * Bytes per 20 ms frame of 16-bit audio; for a 44100 Hz stereo file this is 44100 × 2 × 20 × 2
     * / 1000 = 3528.
     */
    private int frameLength;
    private List<byte[]> data;

    @Override
    public void run() {
        try {
            AudioInputStream audioInputStream = AudioSystem.getAudioInputStream(new File(Utils.getFullPath(STEREO_PATH_WAV))); // raw audio
            audioFormat = audioInputStream.getFormat(); // audio format
            inSampleRate = new Float(audioFormat.getSampleRate()).intValue(); // sample rate
            inChannels = audioFormat.getChannels(); // channels
            frameLength = inSampleRate * inChannels * 20 * 2 / 1000;//20ms//1sec is 1000ms//2 is byte depth

            log.info("Loaded wav with sampleRate=" + inSampleRate + "; channels=" + inChannels + "; frameLength=" + frameLength);

            data = new ArrayList<>();

            while (audioInputStream.available() > 0) {
                byte[] encodingData = new byte[frameLength];
                // A read that returns fewer bytes, such as a short tail at the end of the file, is
                // dropped, so every stored frame holds exactly frameLength bytes.
                if(audioInputStream.read(encodingData) == frameLength) {
                    data.add(encodingData);
                }
            }
            log.info("Created " + data.size() + " frames");

            ExecutorService exec = Executors.newFixedThreadPool(8);

            for(int in_sample_rate: SAMPLE_RATES) {
                for(int in_channels = 1; in_channels <= 2; in_channels++) {

                    for(int out_sample_rate: SAMPLE_RATES) {
                        for(int out_channels = 1; out_channels <= 2; out_channels++) {

                            // Copies of the loop counters are needed because the lambda can only
                            // capture effectively final values; in_sample_rate and out_sample_rate
                            // are already fresh per iteration.
                            final int current_in_channels = in_channels;
                            final int current_out_channels = out_channels;
                            exec.execute(() -> {
                                try {
                                    Object[] params = {in_sample_rate, current_in_channels, out_sample_rate, current_out_channels};
                                    log.info("Start test for - {}/{} - {}/{}", params);
                                    executeTest(in_sample_rate, current_in_channels, out_sample_rate, current_out_channels);
                                    log.info("End test for - {}/{} - {}/{}", params);
                                } catch (IOException e) {
                                    log.error(e.getMessage(), e);
                                }
                            });
                        }
                    }
                }
            }

            exec.shutdown();

            try {
                // Waits with no practical limit until all 324 queued tasks finish; shutdown above
                // must come first, or termination would never happen.
                exec.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        } catch (Throwable e) {
            logger.error("Can not read audio for test " + STEREO_PATH_WAV, e);
        }
    }

    /**
     * The parameters named inSampleRate and inChannels hide the fields of the same name, which
     * describe the WAV frames. That is why the first encode passes this.inSampleRate and
     * this.inChannels, while the codec is built from the parameters.
     */
    private void executeTest(int inSampleRate, int inChannels, int outSampleRate, int outChannels) throws IOException {
        AudioSettings audioSettings = new AudioSettings();
        audioSettings.setChannels(inChannels);
        audioSettings.setSampleRate(inSampleRate);
        Codec codec = AACFactory.create(audioSettings);
        codec.init();
        List<RtpPacket> aacFrames = encodeToAAC(data, this.inSampleRate, this.inChannels, codec);
        log.info("Encoded " + aacFrames.size() + " packets from " + data.size() + " frames");
        List<AudioDataChunk> chunks = decodeFromAAC(codec, aacFrames);
        List<byte[]> decodedData = new LinkedList<>();
        for(AudioDataChunk chunk: chunks) {
            decodedData.add(chunk.getBytes());
        }

        log.info("Decoded " + decodedData.size() + " chunks from " + aacFrames.size() + " packets");

        AudioSettings audioSettingsOut = new AudioSettings();
        audioSettingsOut.setChannels(outChannels);
        audioSettingsOut.setSampleRate(outSampleRate);
        Codec codec2 = AACFactory.create(audioSettingsOut);
        codec2.init();
        // The decoded data is described by the first codec's own rate and channels. So codec is
        // closed only after these values are read and after decodeFromAAC has used it to build
        // chunks.
        List<RtpPacket> newAacFrames = encodeToAAC(decodedData, codec.getSampleRate(), codec.getChannels(), codec2);
        codec.close();
        log.info("Encoded " + newAacFrames.size() + " packets from " + decodedData.size() + " frames");
        List<AudioDataChunk> finalChunks = decodeFromAAC(codec2, newAacFrames);
        log.info("Decoded " + finalChunks.size() + " chunks from " + newAacFrames.size() + " packets");
        codec2.close();

        File outDir = new File(Utils.getFullPath(STEREO_PATH_OUT_FOLDER));
        outDir.mkdirs();
        // Names each output by both settings; for example, 48000 stereo in and 8000 mono out gives
        // stereo-48000-2--8000-1.wav.
        File out = new File(outDir.getAbsolutePath() + "/stereo-" + inSampleRate + "-" + inChannels + "--" + outSampleRate + "-" + outChannels + ".wav");

        // Keeps the source WAV's sample size and byte order, marked as signed, and takes the rate
        // and channel count of the second codec's settings.
        AudioFormat outAudioFormat = new AudioFormat(outSampleRate, audioFormat.getSampleSizeInBits(), outChannels, true, audioFormat.isBigEndian());

        AtomicInteger len = new AtomicInteger(0);
        SequenceInputStream sequenceInputStream = new SequenceInputStream(
                Collections.enumeration(
                    finalChunks.stream().peek((c) -> len.addAndGet(c.getBytes().length))
                        .map(AudioDataChunk::getBytes)
                        .map(ByteArrayInputStream::new)
                        .collect(Collectors.toList())
                )
        );
        // The byte length is divided by the frame size, as AudioInputStream expects frames.
        AudioInputStream audioInputStream = new AudioInputStream(sequenceInputStream, outAudioFormat, len.get() / outAudioFormat.getFrameSize());
        AudioSystem.write(audioInputStream, AudioFileFormat.Type.WAVE, out);
        audioInputStream.close();
        log.info("Recorded " + out.getAbsolutePath());
    }

    /**
     * Feeds each frame to an AudioEncoder built on the given codec and gathers all produced RTP
     * packets. Each frame's presentation time comes from the total bytes fed before it.
     */
    private List<RtpPacket> encodeToAAC(List<byte[]> inData, int sampleRate, int channels, Codec codec) {
        AudioEncoder encoder = AudioEncoderFactory.createEncoder(new MockMediaClient("audio-encoding-test"), codec);
        int bytes = 0;
        List<RtpPacket> aacFrames = new LinkedList<>();
        for (byte[] temp : inData) {
            // The cast to long keeps bytes × 1000 from overflowing int. For example, 44100 Hz
            // stereo after 10 frames of 3528 bytes gives 35280 × 1000 / 44100 / 2 / 2 = 200 ms.
            long ptime = (long) bytes * 1000 / sampleRate / channels / 2; //here we calc ptime for aac. x 1000 - in ms to create ptime //2 is byte depth
            List<RtpPacket> aacFrames1 = encoder.encode(temp, sampleRate, channels, ClockUtils.msToTicks(ptime, sampleRate), ptime);
            // A null result adds nothing, so the packet count can be lower than the frame count.
            if(aacFrames1 != null) {
                aacFrames.addAll(aacFrames1);
            }
            bytes += temp.length;
        }
        encoder.close();
        return aacFrames;
    }

    /**
     * Wraps each packet's payload, timestamp and sync time in a chunk, decodes it, and keeps only
     * chunks whose decode returned bytes. Those bytes replace the chunk's encoded payload.
     */
    private List<AudioDataChunk> decodeFromAAC(Codec codec, List<RtpPacket> aacFrames) {
        AudioPacketDecoder decoder = new AudioPacketDecoder();
        List<AudioDataChunk> chunks = new LinkedList<>();
        for(RtpPacket aacFrame: aacFrames) {
            AudioDataChunk chunk = new AudioDataChunk(codec, aacFrame.getData(), aacFrame.getTimestamp(), aacFrame.getSyncTime());
            byte[] decodedFrame = decoder.decode(chunk);
            if(decodedFrame != null) {
                chunk.setBytes(decodedFrame);
                chunks.add(chunk);
            }
        }
        decoder.close();
        return chunks;
    }

}
