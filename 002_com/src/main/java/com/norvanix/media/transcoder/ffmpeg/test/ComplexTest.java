/*
 * Stress-tests concurrent H264 encoder/decoder pairs on raw frames loaded from a file. test()
 * reads settings, starts the external router process, loads every frame into direct buffers,
 * parses a list of mode:priority entries, and submits streamPerCodec tasks per entry to a fixed
 * pool. Each task replays the shared frames through its own encoder, and optionally its own
 * decoder, at a paced rate. It logs each call's timing to a per-entry log and to the shared
 * wholeStat map. After all futures finish, per-logger frame counts are printed and wholeStat is
 * written out in timestamp order.
 */
package com.norvanix.media.transcoder.ffmpeg.test;

import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.EncoderConfig;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderResult;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.media.transcoder.ffmpeg.FFDecoderNative;
import com.norvanix.media.transcoder.ffmpeg.FFEncoder;
import com.norvanix.media.transcoder.ffmpeg.TranscoderMode;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.Server;
import com.norvanix.server.commons.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.junit.Test;

public class ComplexTest {
    private Process router = null;
    private String dataFile = "out.yuv";
    /**
     * Frames take 1.5 bytes per pixel, so one frame is 848*360*1.5 = 457920 bytes.
     */
    private int HEIGHT = 360;
    private int WIDTH = 848;
    /**
     * Encoded-frame count per logger name; all streams of one mode:priority entry share a logger
     * and so share one counter.
     */
    private ConcurrentHashMap<String, AtomicInteger> stat = new ConcurrentHashMap<>();
    /**
     * Timing lines from every task, keyed by millisecond timestamp and guarded by synchronizing on
     * the map itself; a later entry with the same millisecond replaces the earlier one.
     */
    private TreeMap<Long, String> wholeStat = new TreeMap<>();
    private int streamPerCodec = 1;
    private int replayCount = 1;
    private int fps = 1;
    private boolean enableDecodeTest = false;
    /**
     * Rows of {mode, priority} built by parseConfig and read as CONFIG[i][0] and CONFIG[i][1].
     */
    private String[][] CONFIG = null;
    /**
     * One direct buffer per frame, read by every task through duplicate().
     */
    ByteBuffer[] data = null;

    /**
     * Runs bin/transcoder_router with the core and worker router queue URIs and a log directory,
     * sharing this JVM's stdout and stderr.
     */
    private void runWorkerProcess() {
        ProcessBuilder processBuilder = new ProcessBuilder();
        processBuilder.inheritIO();
        processBuilder.command(Utils.getFullPath("bin/transcoder_router"), "router", Settings.QUEUE_TRANSCODER_CORE_ROUTER_URI.getValue(),
                Settings.QUEUE_TRANSCODER_WORKER_ROUTER_URI.getValue(),
                Utils.getFullPath("logs/transcoder"));
        try {
            router = processBuilder.start();
            // The one-second wait lets a process that fails at startup exit, so isAlive() catches
            // it; failures are only printed, and test() asserts on router.
            Thread.sleep(1000);
            if (!router.isAlive()) {
                throw new IOException("Process exited");
            }
            Server.startProcessPingerThread();
        } catch (InterruptedException | IOException e) {
            System.out.println("Could not start process: " + e.getMessage());
        }
    }

    /**
     * Returns false when the file is absent or the read fails; the buffer count is
     * length/frameSize with any partial tail dropped, e.g. 4579200 bytes gives 10 buffers.
     */
    private boolean loadData() {
        File f = new File(dataFile);
        if (!f.exists()) return false;
        int frameSize = (int) (WIDTH * HEIGHT * 1.5);
        data = new ByteBuffer[(int) f.length() / frameSize];
        for (int i = 0; i < data.length; i++) {
            data[i] = ByteBuffer.allocateDirect(frameSize);
        }
        try (FileChannel fc = new FileInputStream(f).getChannel()) {
            // A scattering read fills the buffers in array order, so data[i] holds frame i.
            fc.read(data);
        } catch (IOException e) {
            System.out.println("Can not load data file: " + dataFile + " - " + e.getMessage());
            data = null;
            return false;
        }
        return true;
    }

    private Logger getLog(String name) {
        FileAppender fileAppender = new FileAppender();
        fileAppender.setName(name);
        fileAppender.setFile(name);
        fileAppender.setLayout(new PatternLayout("%m%n"));
        fileAppender.setAppend(true);
        fileAppender.activateOptions();
        Logger decLogger = Logger.getLogger(name);
        decLogger.addAppender(fileAppender);
        return decLogger;
    }


    /**
     * Builds the encoder and decoder on the caller's thread, and returns a task that only drives
     * and then closes them.
     */
    private Runnable createEncoderDecoderPair(String type, String prior, Logger logger) {
        DecoderConfig decoderConfig = new DecoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, true);
        EncoderConfig encoderConfig = new EncoderConfig("H264", TranscoderConfig.SAMPLE_AV_RATIONAL, WIDTH, HEIGHT, false, true);
        encoderConfig.setGopSize(60);
        // The mode is upper-cased to match the TranscoderMode constant, e.g. "jni" becomes JNI;
        // test() builds pairs one at a time, so these global values hold this pair's mode and
        // priority when the factory calls below run.
        Settings.DECODER_MODE.setValue(TranscoderMode.valueOf(type.toUpperCase()));
        Settings.ENCODER_MODE.setValue(TranscoderMode.valueOf(type.toUpperCase()));
        Settings.DECODER_PRIOTIRY.setValue(prior);
        Settings.ENCODER_PRIOTIRY.setValue(prior);
        // Only the first stream of an entry creates the shared counter.
        if (!stat.containsKey(logger.getName())) {
            stat.put(logger.getName(), new AtomicInteger());
        }
        FFEncoder encoder;
        FFDecoder decoder;
        boolean isNative = "jni".equalsIgnoreCase(type);
        encoder = FFCodecFactory.createEncoder(encoderConfig);
        decoder = FFCodecFactory.createDecoder(decoderConfig);
        MockMediaClient client = new MockMediaClient("writer-test");
        return () -> {
            int framecnt = 0;
            int loop = 1;
            DecoderResult frame;
            do {
                long now = System.currentTimeMillis();
                // duplicate() gives this task its own position and limit over the shared frame
                // memory, so concurrent tasks don't move each other's positions.
                frame = new DecoderResult(data[framecnt].duplicate(), now, now, 1, WIDTH, HEIGHT);
                framecnt++;
                try {
                    // Paces at about fps frames per second: fps 25 sleeps 40 ms. Above 1000 there
                    // is no wait, and fps 0 throws ArithmeticException, which ends the task.
                    Thread.sleep(1000 / fps);
                    long encodeStamp = System.currentTimeMillis();
                    TranscoderResult encResult = encoder.encode(frame);
                    long encodeTime = System.currentTimeMillis() - encodeStamp;
                    logger.info("ENC;" + encoder.getId() + ";" + encoder.getName() + ";" + encodeStamp + ";" + encodeTime);
                    stat.get(logger.getName()).incrementAndGet();
                    synchronized (wholeStat) {
                        wholeStat.put(encodeStamp, encoder.getName() + ";" + encoder.getId() + ";" + encodeStamp + ";" + encodeTime);
                    }
                    // Decoding runs only when enabled, and a null or empty encoder output is
                    // skipped.
                    if (enableDecodeTest && encResult != null && encResult.data != null && encResult.data.length > 0) {
                        H264AccessUnit h264AccessUnit = new H264AccessUnit(client);
                        // The encoded NAL units are packed into an access unit, which supplies the
                        // payload, type, clock rate and header that decode takes.
                        h264AccessUnit.fillFromNalus(encResult.data, frame.getTimecode(), false);
                        long decodeStamp = System.currentTimeMillis();
                        DecoderResult decoderResult = decoder.decode(h264AccessUnit.getPayload(true), frame.timecode,
                                frame.syncTime, h264AccessUnit.getPayloadType(), h264AccessUnit.getClockRate(), h264AccessUnit.getHeader());
                        long decodeTime = System.currentTimeMillis() - decodeStamp;
                        logger.info("DEC;" + decoder.getId() + ";" + decoder.getName() + ";" + decodeStamp + ";" + decodeTime);
                        synchronized (wholeStat) {
                            wholeStat.put(decodeStamp, decoder.getName() + ";" + decoder.getId() + ";" + decodeStamp + ";" + decodeTime);
                        }

                        if (isNative && decoderResult != null) {
                            FFDecoderNative.freeResult(decoderResult);
                        }
                    }
                } catch (Exception e) {
                    // Any failure ends this stream's loop; the codecs are still closed after it.
                    System.out.println("Error in encoder: " + e.getMessage());
                    e.printStackTrace(System.out);
                    break;
                }
                // Wraps to the first frame and counts a pass; with 10 frames and replayCount 2,
                // the task encodes 20 frames.
                if (framecnt == data.length) {
                    framecnt = 0;
                    loop++;
                }
            } while (loop <= replayCount);
            encoder.close();
            decoder.close();
        };
    }

    private void parseConfig() {
        streamPerCodec = Settings.COMPLEX_TEST_THREAD.getValue().intValue();
        replayCount = Settings.COMPLEX_TEST_REPLAY.getValue().intValue();
        enableDecodeTest = Settings.COMPLEX_TEST_DECODE.getValue().booleanValue();
        fps = Settings.COMPLEX_TEST_FPS.getValue().intValue();
        // Whitespace is stripped before splitting, so "jni:ff, queue:cuda" gives "jni:ff" and
        // "queue:cuda".
        String[] config = Settings.COMPLEX_TEST_CONFIG.getValue().replaceAll("\\s+", "").split("\\,");
        List<String[]> tmp = new ArrayList<>();
        for (int i = 0; i < config.length; i++) {
            String item = config[i];
            String[] s = item.split("\\:");
            // Keeps only two-part entries with mode queue or jni and priority openh264, cuda or
            // ff, case-insensitive; "jni:x264" is printed and skipped.
            if (s.length == 2 && ("queue".equalsIgnoreCase(s[0]) | "jni".equalsIgnoreCase(s[0])) &
                    ("openh264".equalsIgnoreCase(s[1]) | "cuda".equalsIgnoreCase(s[1]) | "ff".equalsIgnoreCase(s[1]))) {
                tmp.add(s);
            } else {
                System.out.println("Skip setting: " + item);
            }
        }
        CONFIG = tmp.toArray(new String[0][0]);
    }

    @Test
    public void test() {
        Logger log = getLog("ComplexTest.log");
        SettingsLoader.init();
        System.out.println("Starting server....");
        runWorkerProcess();
        // These checks run only when the JVM has assertions enabled.
        assert router != null;
        assert router.isAlive();
        System.out.println("Load test data....");
        log.info("Load test data....");
        assert loadData();
        parseConfig();
        assert CONFIG.length > 0;
        assert data != null;
        // The file must hold whole frames: its length must be a multiple of 457920.
        assert new File(dataFile).length() % (HEIGHT * WIDTH * 1.5) == 0;
        log.info("Create thread pool: size - " + (streamPerCodec * CONFIG.length));
        // One thread per stream: 2 entries with streamPerCodec 3 give 6 threads, so every task
        // runs at once.
        ExecutorService executorService = Executors.newFixedThreadPool(streamPerCodec * CONFIG.length);
        List<Future<?>> futures = new ArrayList<>();
        for (int i = 0; i < CONFIG.length; i++) {
            Logger decLogger = getLog(CONFIG[i][0] + "-" + CONFIG[i][1] + ".log");
            for (int j = 0; j < streamPerCodec; j++) {
                log.info("Create pair: " + CONFIG[i][0] + " - " + CONFIG[i][1]);
                futures.add(executorService.submit(createEncoderDecoderPair(CONFIG[i][0], CONFIG[i][1], decLogger)));
            }
        }
        // Waits on each task in submission order; a failure is logged and the waiting goes on.
        futures.forEach(future -> {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                log.error("Exception in thread: " + e.getMessage(), e);
                System.out.println("Exception in thread: " + e.getMessage());
                e.printStackTrace(System.out);
            }
        });
        executorService.shutdown();
        stat.keySet().forEach(name -> {
            System.out.println("Processed frames: " + name + "- " + stat.get(name));
            log.info("Processed frames: " + name + "- " + stat.get(name));
        });
        Logger decLogger = getLog("wholeStat.log");
        wholeStat.values().forEach(decLogger::info);
    }

}
