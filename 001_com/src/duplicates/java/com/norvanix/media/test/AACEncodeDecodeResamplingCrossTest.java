/*
 * Runs a cross test that sends a stereo WAV through two AAC encode/decode passes for every pair of
 * codec sample rate and channel count, and writes the final PCM of each pair to its own WAV file.
 * run loads the source once into fixed 20 ms frames held in data, then queues one task per
 * combination on a thread pool. Every task reads data and audioFormat without changing them.
 * executeTest chains encodeToAAC and decodeFromAAC twice. The first pass's decoded PCM goes into
 * the second encoder at the rate and channel count the first codec reports.
 */
package com.norvanix.media.test;

import com.norvanix.transport.rtp.RtpPacket;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.rtp.encoding.audio.AudioEncoder;
import com.norvanix.media.rtp.encoding.audio.AudioEncoderFactory;
import com.norvanix.media.rtp.decoding.AudioPacketDecoder;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.utils.TimeUtils;
import com.norvanix.server.commons.util.Utils;
import com.sun.media.sound.WaveFileReader;
import com.sun.media.sound.WaveFileWriter;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Тестирует комбинации из кодирования/декодирования AAC и ресемплинга, тип:
 * pcm -(enc)-> acc -(dec)-> pcm -(resample)-> pcm -(enc)-> acc -(dec)-> pcm
 */
public class AACEncodeDecodeResamplingCrossTest extends Test {

    private static final String STEREO_PATH_WAV = "tools/data/stereo.wav";
    private static final String STEREO_PATH_OUT_FOLDER = "records/test/stereo";

    private static final Logger logger = LoggerFactory.getLogger(AACAllocEncodeDecodeTest.class);
    /**
     * Nine rates and two channel counts on each side give 9*2*9*2 = 324 tasks per run.
     */
    private static int[] SAMPLE_RATES = new int[]{48000, 44100, 32000, 24000, 22050,
            16000, 12000, 11025, 8000};

    private AudioFormat audioFormat;
    private int inSampleRate;
    private int inChannels;
    private int frameLength;

    private List<byte[]> data;

    @Override
    public void run() {
        AudioInputStream input;
        WaveFileReader reader = new WaveFileReader();
        try {
            input = reader.getAudioInputStream(new File(Utils.getFullPath(STEREO_PATH_WAV)));
            audioFormat = input.getFormat();
            inSampleRate = new Float(audioFormat.getSampleRate()).intValue();
            inChannels = audioFormat.getChannels();
            // Bytes in 20 ms, assuming 2 bytes per sample: 44100 Hz stereo gives 44100*2*20*2/1000
            // = 3528 bytes.
            frameLength = inSampleRate * inChannels * 20 * 2/*sample size in bits/8*/ / 1000;
            log.info("Loaded wav with sampleRate=" + inSampleRate + "; channels=" + inChannels + "; frameLength=" + frameLength);

            data = new ArrayList<>();
            while (input.available() > 0) {
                byte[] bytes = new byte[frameLength];
                int read = input.read(bytes);
                // Only completely filled frames are kept, so a short read such as the tail of the
                // file is dropped and every element of data has the same length.
                if (read == frameLength) {
                    data.add(bytes);
                }
            }
            log.info("Created " + data.size() + " frames");

            // Eight threads run the combinations at the same time. Each task builds its own
            // codecs, encoder and decoder, so only data and audioFormat are shared.
            ExecutorService executor = Executors.newFixedThreadPool(8);

            for (int firstSR : SAMPLE_RATES) {
                for (int firstCh = 1; firstCh <= 2; firstCh++) {
                    for (int secondSR : SAMPLE_RATES) {
                        for (int secondCh = 1; secondCh <= 2; secondCh++) {
                            // firstCh and secondCh change on each iteration and cannot be captured
                            // by the lambda, so all four values are copied into finals for this
                            // task.
                            final int finalI = firstSR;
                            final int finalJ = firstCh;
                            final int finalK = secondSR;
                            final int finalL = secondCh;
                            executor.execute(() -> {
                                try {
                                    Object[] arr = new Object[]{finalI, finalJ, finalK, finalL};
                                    log.info("Start test for - {}/{} - {}/{}", arr);
                                    executeTest(finalI, finalJ, finalK, finalL);
                                    log.info("End test for - {}/{} - {}/{}", arr);
                                } catch (IOException e) {
                                    log.error(e.getMessage(), e);
                                }
                            });
                        }
                    }
                }
            }

            // shutdown stops new tasks being accepted, and awaitTermination with Long.MAX_VALUE
            // nanoseconds blocks until every queued combination has finished.
            executor.shutdown();
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        } catch (Throwable e) {
            // Any failure, including a missing or unreadable WAV, is logged here and ends the run.
            logger.error("Can not read audio for test " + STEREO_PATH_WAV, e);
        }
    }

    /**
     * Builds the first codec from the requested rate and channels, then encodes the original
     * frames with the source rate and channels, so the encoder is given both formats.
     */
    private void executeTest(int firstSampleRate, int firstChannels, int secondSampleRate, int secondChannels) throws IOException {
        AudioSettings aacSettings = new AudioSettings();
        aacSettings.setChannels(firstChannels);
        aacSettings.setSampleRate(firstSampleRate);
        AudioCodec aac = AACFactory.create(aacSettings);
        aac.init();
        List<RtpPacket> encoded = encodeToAAC(data, inSampleRate, inChannels, aac);
        log.info("Encoded " + encoded.size() + " packets from " + data.size() + " frames");
        List<AudioDataChunk> decodedList = decodeFromAAC(aac, encoded);
        List<byte[]> outputData = new LinkedList<>();
        for (AudioDataChunk chunk : decodedList) {
            outputData.add(chunk.getData());
        }
        log.info("Decoded " + outputData.size() + " chunks from " + encoded.size() + " packets");

        AudioSettings aacSettings2 = new AudioSettings();
        aacSettings2.setChannels(secondChannels);
        aacSettings2.setSampleRate(secondSampleRate);
        AudioCodec aac2 = AACFactory.create(aacSettings2);
        aac2.init();
        // The decoded PCM is in the first codec's format, so its reported rate and channels
        // describe the input of the second pass. aac is closed only after this encode.
        List<RtpPacket> encoded2 = encodeToAAC(outputData, aac.getSampleRate(), aac.getChannels(), aac2);
        aac.close();
        log.info("Encoded " + encoded2.size() + " packets from " + outputData.size() + " frames");
        List<AudioDataChunk> decoded2 = decodeFromAAC(aac2, encoded2);
        log.info("Decoded " + decoded2.size() + " chunks from " + encoded2.size() + " packets");
        aac2.close();

        WaveFileWriter writer = new WaveFileWriter();
        File folder = new File(Utils.getFullPath(STEREO_PATH_OUT_FOLDER));
        folder.mkdirs();
        String filename = folder.getAbsolutePath() + "/stereo-" + firstSampleRate + "-" +
                firstChannels + "--" + secondSampleRate + "-" + secondChannels + ".wav";
        File output = new File(filename);
        // The output header uses the second codec's requested rate and channels with the source
        // sample size and byte order, and always marks samples as signed.
        AudioFormat audioFormat2 = new AudioFormat(secondSampleRate, audioFormat.getSampleSizeInBits(),
                secondChannels,
                true, audioFormat.isBigEndian());
        AtomicInteger totalBytes = new AtomicInteger(0);
        // collect runs the stream fully before the AudioInputStream is built, so peek has summed
        // every chunk length by the time totalBytes.get() is read.
        SequenceInputStream sequenceInputStream = new SequenceInputStream(Collections.enumeration(decoded2.stream().peek(chunk -> {
            totalBytes.addAndGet(chunk.getData().length);
        }).map(AudioDataChunk::getData).map(ByteArrayInputStream::new).collect(Collectors.toList())));

        // The length is given in frames: 16-bit stereo has a frame size of 4, so 3840 bytes become
        // 960 frames.
        AudioInputStream outputAudioInputStream = new AudioInputStream(sequenceInputStream, audioFormat2, totalBytes.get() / audioFormat2.getFrameSize());
        writer.write(outputAudioInputStream, AudioFileFormat.Type.WAVE, output);
        outputAudioInputStream.close();
        log.info("Recorded " + output.getAbsolutePath());
    }

    /**
     * Feeds each PCM frame to a new encoder with a time derived from the byte offset and collects
     * every RTP packet it returns. The encoder is released once all frames are passed.
     */
    private List<RtpPacket> encodeToAAC(List<byte[]> data, int sampleRate, int channels, AudioCodec codec) {
        AudioEncoder encoder = AudioEncoderFactory.create(
                new MockMediaClient("audio-encoding-test"), codec);

        int totalBytesTime = 0;
        List<RtpPacket> results = new LinkedList<>();
        for (byte[] bytes : data) {
            // Converts the bytes already sent to milliseconds for 16-bit samples: after ten
            // 3528-byte frames at 44100 Hz stereo, 35280*1000/44100/2/2 = 200 ms. The long
            // multiplication keeps the product from overflowing int.
            long time = ((totalBytesTime * 1000L) / sampleRate) / channels / 2/*sample size in bits/8*/;
            List<RtpPacket> packets = encoder.encode(bytes, sampleRate, channels, TimeUtils.fromMillis(time, sampleRate), time);
            // A null result means the encoder produced no packets for this frame, so the frame
            // adds nothing.
            if (packets != null) {
                results.addAll(packets);
            }
            totalBytesTime += bytes.length;
        }
        encoder.release();
        return results;
    }

    /**
     * Decodes each packet in order with one decoder and reuses the chunk that wrapped the packet
     * to carry the decoded PCM. Packets that decode to null are left out, so the result can be
     * shorter than the input.
     */
    private List<AudioDataChunk> decodeFromAAC(AudioCodec codec, List<RtpPacket> packets) {
        AudioPacketDecoder decoder = new AudioPacketDecoder();
        List<AudioDataChunk> result = new LinkedList<>();
        for (RtpPacket packet : packets) {
            AudioDataChunk chunk = new AudioDataChunk(codec, packet.getPayload(), packet.getTimestamp(), packet.getPresentationTime());
            byte[] bytes = decoder.decode(chunk);
            if (bytes != null) {
                chunk.setData(bytes);
                result.add(chunk);
            }
        }
        decoder.release();
        return result;
    }
}
