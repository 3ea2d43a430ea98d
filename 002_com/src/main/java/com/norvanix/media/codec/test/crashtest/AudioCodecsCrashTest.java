/*
 * Stress test in which many threads encode or decode through one shared codec while another thread
 * closes it after a random delay; it then moves to the next codec and repeats without end. main
 * parses the options into Args. init builds the codec list and prepares input vectors from RTP
 * payloads in a pcap file, and start runs the first test. Each test inits the codec and starts the
 * workers and a CodecCloseThread. That thread closes the codec and calls nextTest, which stops and
 * waits for the workers before starting the next codec's test.
 */
package com.norvanix.media.codec.test.crashtest;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g722.G722Factory;
import com.norvanix.media.codec.audio.g729ba.G729BAFactory;
import com.norvanix.media.codec.audio.opus.OpusFactory;
import com.norvanix.sdk.setting.SettingsLoader;
import com.norvanix.server.ConfigLoader;
import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.ResamplerFactory;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jpcap.packet.Packet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crash test: encode (PCM) or decode in several threads while the codec is closed in another thread
 */
public class AudioCodecsCrashTest {
    private static Logger log = LoggerFactory.getLogger(AudioCodecsCrashTest.class);
    /**
     * Set once in main before init, then read by the loading, preparation and test steps.
     */
    private static Args arg;

    private ArrayList<Codec> codecs = new ArrayList<Codec>();
    private List<Thread> currentThreads = new ArrayList<Thread>();
    /**
     * Advanced by nextTest. start reads its own argument instead, and main passes 0, which matches
     * this initial value.
     */
    private int currentTestedCodecIndex = 0;
    /**
     * Holds PCM vectors keyed by sample rate 8000, 16000 and 48000. Encode workers look up
     * codec.getSampleRate(), so a codec with any other rate gets null here.
     */
    private Map<Integer, List<byte[]>> rawData = new HashMap<Integer, List<byte[]>>();
    /**
     * Holds encoded vectors keyed by the name of the codec instance that produced them. Decode
     * workers look up the tested codec's getName, so the names must match.
     */
    private Map<String, List<byte[]>> encodedData = new HashMap<String, List<byte[]>>();

    /**
     * Expects five positional arguments: codec list, thread count, close delay bound, process and
     * pcap path. Fewer than five throws ArrayIndexOutOfBoundsException. An empty string keeps that
     * option's default, except for the codec list, which is always taken.
     */
    public static void main(String[] args) {

        ConfigLoader.getInstance();
        SettingsLoader.init();

        log.info("Start " + AudioCodecsCrashTest.class.getSimpleName() + " test with args: " + Arrays.toString(args));

        arg = new Args();
        arg.setCodecs(args[0]);
        if (!Strings.isNullOrEmpty(args[1])) {
            arg.setThreads(Integer.parseInt(args[1]));
        }
        if (!Strings.isNullOrEmpty(args[2])) {
            arg.setRandomMaxTimeout(Integer.parseInt(args[2]));
        }
        if (!Strings.isNullOrEmpty(args[3])) {
            arg.setProcess(args[3]);
        }
        if (!Strings.isNullOrEmpty(args[4])) {
            arg.setPcapPath(args[4]);
        }
        log.info("Args parsed: " + arg.toString());
        AudioCodecsCrashTest acct = new AudioCodecsCrashTest();
        acct.init();
        acct.start(0);
    }

    void init() {
        log.info("Initializing...");

        // read codec list
        loadCodecs();

        // data rawData fill
        initRawData();

        log.info("Initialization complete");
    }

    private void initRawData() {

        log.info("Initializing raw data..");
        List<Packet> packets = null;
        try {
            packets = PcapUtils.findPackets(arg.getPcapPath(), null, -1, -1);
        } catch (IOException e) {
            log.error("PCAP file not found!");
            System.exit(1);
        }

        // Each packet's data is parsed as RTP, and only its payload bytes are kept, to be decoded
        // below as an A-law frame.
        List<byte[]> payloads = new ArrayList<byte[]>();
        for (Packet p : packets) {
            RtpPacket rtpPacket = RtpPacket.parse(p.data);
            payloads.add(rtpPacket.getPayload().array());
        }

        List<byte[]> pcm8kList = new ArrayList<byte[]>();
        List<byte[]> pcm16kList = new ArrayList<byte[]>();
        List<byte[]> pcm48kList = new ArrayList<byte[]>();

        List<byte[]> encodedG729 = new ArrayList<byte[]>();
        List<byte[]> encodedG722 = new ArrayList<byte[]>();
        List<byte[]> encodedOpus = new ArrayList<byte[]>();

        G711Alaw g711Alaw = new G711Alaw();
        Resampler resampler48k = ResamplerFactory.createResampler(8000.0F, 48000.0F);
        Resampler resampler16k = ResamplerFactory.createResampler(8000.0F, 16000.0F);

        // Separate codec instances, not the ones under test, build the decode vectors, so closing
        // a tested codec does not touch them.
        Codec opus = OpusFactory.newOpusCodec();
        opus.init();
        Codec g722 = G722Factory.newG722Codec();
        g722.init();
        Codec g729 = G729BAFactory.newG729BACodec();
        g729.init();

        // Each payload appends one entry to every list, so all six lists stay index-aligned. For
        // example, the fifth 8 kHz frame, its 16 kHz and 48 kHz forms and their three encodings
        // all sit at index 4.
        for (byte[] b : payloads) {
            byte[] bytes8k = g711Alaw.decode(b);
            pcm8kList.add(bytes8k);

            byte[] bytes16k = resampler16k.resample(bytes8k);
            pcm16kList.add(bytes16k);

            byte[] bytes48k = resampler48k.resample(bytes8k);
            pcm48kList.add(bytes48k);

            // Any failure while building a vector ends the process, because decode tests depend on
            // complete vectors.
            try {
                encodedG729.add(g729.encode(bytes8k));
            } catch (Exception e) {
                log.error("Can't prepare g729 vector!");
                System.exit(1);
            }

            try {
                encodedG722.add(g722.encode(bytes16k));
            } catch (Exception e) {
                log.error("Can't prepare g722 vector!");
                System.exit(1);
            }

            try {
                encodedOpus.add(opus.encode(bytes48k));
            } catch (Exception e) {
                log.error("Can't prepare opus vector!");
                System.exit(1);
            }
        }

        rawData.put(8000, pcm8kList);
        rawData.put(16000, pcm16kList);
        rawData.put(48000, pcm48kList);

        encodedData.put(g729.getName(), encodedG729);
        encodedData.put(g722.getName(), encodedG722);
        encodedData.put(opus.getName(), encodedOpus);

        log.info("rawData vectors ready: " + rawData.size());
        log.info("rawData keys: " + rawData.keySet());
        log.info("encodedData vectors ready: " + encodedData.size());
        log.info("encodedData keys: " + encodedData.keySet());
    }

    /**
     * Matches each comma-separated token exactly and case-sensitively against "G722", "G729" and
     * "opus". Tokens are not trimmed, and unmatched ones are logged and skipped.
     */
    private void loadCodecs() {
        log.info("Loading codecs " + arg.codecs);
        String[] codecList = arg.getCodecs().split(",");
        for (String s : codecList) {
            if ("G722".equals(s)) {
                codecs.add(G722Factory.newG722Codec());
            } else if ("G729".equals(s)) {
                codecs.add(G729BAFactory.newG729BACodec());
            } else if ("opus".equals(s)) {
                codecs.add(OpusFactory.newOpusCodec());
            } else
                log.warn("Codec " + s + " not found");
        }
        log.info("Codecs have been loaded: " + codecs.size());
        log.info("Loaded codecs: " + codecs);
    }

    /**
     * Needs at least one loaded codec, or codecs.get throws IndexOutOfBoundsException.
     */
    void start(int currentCodecIndex) {
        log.info("Starting test...");
        runTest(codecs.get(currentCodecIndex));
    }

    /**
     * The codec is opened before the workers start, and the close timer starts last. With the
     * default bound of 10000, the close comes after a random 0 to 9999 ms.
     */
    void runTest(Codec codec) {
        log.info("Run test for " + codec.getName());
        codec.init();
        prepareThreads(codec);
        startThreads();
        startCodecTerminator(codec, (new Random()).nextInt(arg.randomMaxTimeout));
    }

    private void startCodecTerminator(Codec codec, int timeout) {
        log.info("Starting a codec terminator");
        new CodecCloseThread(codec, timeout, this).start();
    }

    /**
     * wait until all threads are stopped
     */
    void waitingForThreadsTermination() {
        log.info("waitingForThreadsTermination ...");
        // Polls once a second; an empty thread list counts as all dead.
        while (!isAllThreadsDead()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        log.info("All threads have been successfully terminated");
    }

    /**
     * Runs on the CodecCloseThread that just closed the codec. runTest starts a new
     * CodecCloseThread, so the cycle continues on fresh threads without growing any stack.
     */
    void nextTest() {
        log.info("Next test");
        // stop old threads
        stopThreads();
        // wait for close all threads
        waitingForThreadsTermination();

        // Round robin: with three codecs the index goes 0, 1, 2, then back to 0.
        if (currentTestedCodecIndex == codecs.size() - 1)
            currentTestedCodecIndex = 0;
        else currentTestedCodecIndex++;
        runTest(codecs.get(currentTestedCodecIndex));
    }

    void stopThreads() {
        log.info("Stopping threads...");
        // The cast holds for both worker kinds because DecodingThread extends EncodingThread.
        // shutdown only sets a flag for the worker to read.
        for (Thread t : currentThreads) {
            ((EncodingThread) t).shutdown();
        }
    }

    private void startThreads() {
        log.info("Starting threads...");
        for (Thread t : currentThreads) {
            t.start();
        }
    }

    private boolean isAllThreadsDead() {
        log.info("Checking if all threads are dead ...");
        for (Thread t : currentThreads) {
            if (t.isAlive()) return false;
        }
        return true;
    }

    private void prepareThreads(Codec codec) {
        log.info("Preparing threads...");
        // Builds a fresh list each run, because a Thread that has already run cannot be started
        // again.
        currentThreads = new ArrayList<Thread>();

        // All workers share the same codec instance and the same vector list, which they only
        // read.
        for (int i = 0; i < arg.threads; i++) {
            if ("encode".equals(arg.process)) {
                currentThreads.add(new EncodingThread(codec, rawData.get(codec.getSampleRate())));
                log.info("Encoding threads are prepared: " + currentThreads.size());
            } else if ("decode".equals(arg.process)) {
                currentThreads.add(new DecodingThread(codec, encodedData.get(codec.getName())));
                log.info("Decoding threads are prepared: " + currentThreads.size());
            }
        }
    }
}
