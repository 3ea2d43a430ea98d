/*
 * A manual harness for the stats pipeline. `runClient` connects to local port 7777 and reads
 * length-prefixed messages. It decodes metric and stream resources and prints a
 * messages-per-second count for metric sequence numbers already seen. `runStreamSender` enables
 * stats, starts the sampler and loops building frames and streams. `testRateParsing` feeds logged
 * samples into `RateEstimator` and prints the logged rate beside the computed one.
 * `testClientLoop` runs the client on its own thread and waits for it to end.
 */
package com.norvanix.media.stats.tests;

import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.Frame;
import com.norvanix.media.frame.timing.FrameState;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.stats.FeedbackStatistic;
import com.norvanix.media.stats.RateEstimator;
import com.norvanix.media.stats.StatSamplerThread;
import com.norvanix.oam.protocol.logflow.MetricType;
import com.norvanix.oam.protocol.resource.MetricResource;
import com.norvanix.oam.protocol.resource.StreamResource;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

public class MetricsClientTest {

    /**
     * Metric resources keyed by their `seq`; a later resource with the same `seq` replaces the
     * earlier one. `runClient` counts a message only when its `seq` is a key here.
     */
    private HashMap<Long, MetricResource> resourcesBySeq = new HashMap<>();

    private static final String STAT_TAG = "STAT";

    /**
     * Expects `buf` positioned just after the type byte. The 19 header bytes are 2 (length) + 8
     * (`seq`) + 8 (second long) + 1 (type), so a `messageLen` of 100 leaves 81 payload bytes. A
     * null deserialisation result is not stored.
     */
    private void readMetricResource(ByteBuffer buf, int messageLen) {
        int flingerInfoLen = messageLen - 19;
        byte[] protoBuf = new byte[flingerInfoLen];
        buf.get(protoBuf, 0, flingerInfoLen);
        MetricResource metricResource = (MetricResource) MetricResource.deserialize(protoBuf);
        if (metricResource != null) {
            resourcesBySeq.put(metricResource.seq, metricResource);
        }
    }

    /**
     * Same header arithmetic as `readMetricResource`, but the deserialised value, possibly null,
     * is returned to the caller instead of stored.
     */
    private StreamResource readStreamResource(ByteBuffer buf, int messageLen) {
        int flingerInfoLen = messageLen - 19;
        byte[] protoBuf = new byte[flingerInfoLen];
        buf.get(protoBuf, 0, flingerInfoLen);
        return (StreamResource) StreamResource.deserialize(protoBuf);
    }

    /**
     * Time of the last MPS print and the number of counted messages since then.
     */
    public long lastReportMillis = 0;
    public long messageCount = 0;
    private long receivedTotal = 0;

    public void runClient() {
        // The body is read into a limit of `messageLen − 2`. Setting a limit above the 1000-byte
        // capacity throws `IllegalArgumentException`, so messages up to 1002 bytes fit.
        ByteBuffer buf = ByteBuffer.allocateDirect(1000);
        try {
            SocketChannel socketChannel = SocketChannel.open(new InetSocketAddress("127.0.0.1", 7777));
            while (true) {
                // Reads exactly the 2-byte length prefix, looping because a socket read may return
                // fewer bytes. A negative result means the peer closed, and the `IOException` ends
                // the client.
                buf.position(0);
                buf.limit(2);
                while (buf.position() != 2) {
                    if (socketChannel.read(buf) < 0) {
                        throw new IOException("Connection closed");
                    }
                }
                buf.flip();
                // `ByteBuffer` reads big-endian by default. The length counts its own 2 bytes, so
                // a value of 50 means 48 more bytes follow.
                short messageLen = buf.getShort();
                buf.position(0);
                buf.limit(messageLen - 2);
                while (buf.position() != messageLen - 2) {
                    if (socketChannel.read(buf) < 0) {
                        throw new IOException("Connection closed");
                    }
                }

                buf.flip();
                // The body starts with `seq`, then a long that is skipped, then the type byte.
                // Together with the prefix, these make up the 19 bytes subtracted in the readers.
                long seq = buf.getLong();
                buf.getLong();
                byte type = buf.get();
                // Evaluated only when the JVM runs with assertions enabled (-ea).
                assert(messageLen < 950);

                // Compares against the enum ordinal, so the declaration order of the `MetricType`
                // constants defines the wire codes.
                if (type == MetricType.METRIC_RESOURCE.ordinal()) {
                    readMetricResource(buf, messageLen);
                }

                if (type == MetricType.STREAM_RESOURCE.ordinal()) {
                    StreamResource streamInfo = readStreamResource(buf, messageLen);
                    if (streamInfo != null) {
                    }
                    // Stream resources skip the counting below.
                    continue;
                }

                if (resourcesBySeq.containsKey(seq)) {
                    // Prints when the current second differs from the second of the last print.
                    // For example, a last print at 12,900 ms and now 13,050 ms give 12 versus 13,
                    // so the count is printed and reset.
                    if (lastReportMillis/1000L != (System.currentTimeMillis()/1000L)) {
                        lastReportMillis = System.currentTimeMillis();
                        System.out.println("MPS: " + messageCount);
                        messageCount = 0;
                    }
                    // Counted after any reset, so the current message is the first one of the new
                    // second.
                    messageCount++;
                }
            }

        } catch (IOException e) {
            System.err.println("Client error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sets the stats setting before `getInstance`, so the sampler is created with stats on. The
     * loop never ends normally and leaves only when a sleep throws `InterruptedException`.
     */
    public void runStreamSender() throws InterruptedException {
        Settings.STATS.setValue(true);
        StatSamplerThread.getInstance();

            Thread.sleep(1000);

        new FeedbackStatistic("video", "");
        AbstractDepacketizer frame = new Frame();
        frame.setClockRate(800);
        frame.setPayloadType(600);
        int idx = 0;
        ((Frame) frame).setState(FrameState.complete);
        frame.setHeader(FrameType.videoFrameKey);
        while (true) {
            frame.setSeqNumber(System.currentTimeMillis());
            frame.setTimestamp(System.currentTimeMillis());
            idx++;

            // Every tenth iteration builds a new `Stream` with status NEW. At roughly 100 ms per
            // iteration, that is about once a second.
            if (idx == 10) {
                idx = 0;


                Stream stream = new Stream();
                stream.setName("Test name");
                stream.setMediaProvider("provider");
                stream.setMediaSessionId("session");
                stream.setStatus(StreamStatus.NEW);
            }
            // Sleeps 100 ms plus 1000 ns; the nanosecond argument must lie in 0 to 999,999.
            Thread.sleep(100, 1000);
            Thread.yield();


        }
    }


    @Test
    public void testRateParsing() {
        RateEstimator r = new RateEstimator(1000);

        // No assertion is made, so the test passes unless parsing throws. The output is for
        // comparing the logged rate with `getRate` after each sample.
        for (RateSample rateSample: parseRateSamples()) {
            // The nano time is passed first and the epoch milliseconds second, and the same
            // milliseconds are used as the query time for `getRate`.
            r.addSample(rateSample.nanoTime, rateSample.epochMillis);

            System.out.println("Rates:"+rateSample.rate+" "+r.getRate(rateSample.epochMillis));
        }

    }

    class RateSample {
        public RateSample(long epochMillis, long nanoTime, double rate) {
            this.epochMillis = epochMillis;
            this.nanoTime = nanoTime;
            this.rate = rate;
        }
        public long epochMillis;
        public long nanoTime;
        public double rate;
    }

    /**
     * Splits each log line on spaces and takes the last three tokens as rate, epoch milliseconds
     * and nano time, stripping trailing commas. For example, "0.068," becomes 0.068, and the last
     * token is parsed unchanged. Values such as "3.797292205137E9" parse as doubles in scientific
     * notation.
     */
    public ArrayList<RateSample> parseRateSamples() {
        String data = "13:23:24,145 INFO        VideoProcessor - Incoming stream rate: 0.0, 1588303404145, 3797292204005\n" +
                "13:23:24,147 INFO        VideoProcessor - Incoming stream rate: 0.068, 1588303404147, 3797292204073\n" +
                "13:23:24,148 INFO        VideoProcessor - Incoming stream rate: 0.132, 1588303404148, 3797292204137\n" +
                "13:23:24,209 INFO        VideoProcessor - Incoming stream rate: 0.2, 1588303404209, 3797292204205\n" +
                "13:23:24,281 INFO        VideoProcessor - Incoming stream rate: 0.268, 1588303404281, 3797292204273\n" +
                "13:23:24,342 INFO        VideoProcessor - Incoming stream rate: 0.332, 1588303404342, 3797292204337\n" +
                "13:23:24,377 INFO        VideoProcessor - Incoming stream rate: 0.368, 1588303404377, 3797292204373\n" +
                "13:23:24,433 INFO        VideoProcessor - Incoming stream rate: 0.4, 1588303404433, 3797292204405\n" +
                "13:23:24,489 INFO        VideoProcessor - Incoming stream rate: 0.468, 1588303404489, 3797292204473\n" +
                "13:23:24,520 INFO        VideoProcessor - Incoming stream rate: 0.5, 1588303404520, 3797292204505\n" +
                "13:23:24,540 INFO        VideoProcessor - Incoming stream rate: 0.532, 1588303404540, 3797292204537\n" +
                "13:23:24,591 INFO        VideoProcessor - Incoming stream rate: 0.568, 1588303404591, 3797292204573\n" +
                "13:23:24,611 INFO        VideoProcessor - Incoming stream rate: 0.6, 1588303404611, 3797292204605\n" +
                "13:23:24,652 INFO        VideoProcessor - Incoming stream rate: 0.632, 1588303404652, 3797292204637\n" +
                "13:23:24,688 INFO        VideoProcessor - Incoming stream rate: 0.668, 1588303404688, 3797292204673\n" +
                "13:23:24,718 INFO        VideoProcessor - Incoming stream rate: 0.7, 1588303404718, 3797292204705\n" +
                "13:23:24,754 INFO        VideoProcessor - Incoming stream rate: 0.732, 1588303404754, 3797292204737\n" +
                "13:23:24,799 INFO        VideoProcessor - Incoming stream rate: 0.768, 1588303404799, 3797292204773\n" +
                "13:23:24,820 INFO        VideoProcessor - Incoming stream rate: 0.8, 1588303404820, 3797292204805\n" +
                "13:23:24,846 INFO        VideoProcessor - Incoming stream rate: 0.832, 1588303404846, 3797292204837\n" +
                "13:23:24,877 INFO        VideoProcessor - Incoming stream rate: 0.864, 1588303404877, 3797292204869\n" +
                "13:23:24,943 INFO        VideoProcessor - Incoming stream rate: 0.9, 1588303404943, 3797292204905\n" +
                "13:23:24,980 INFO        VideoProcessor - Incoming stream rate: 0.964, 1588303404980, 3797292204969\n" +
                "13:23:25,015 INFO        VideoProcessor - Incoming stream rate: 1.0, 1588303405015, 3797292205005\n" +
                "13:23:25,046 INFO        VideoProcessor - Incoming stream rate: 1.032, 1588303405046, 3797292205037\n" +
                "13:23:25,087 INFO        VideoProcessor - Incoming stream rate: 1.064, 1588303405087, 3797292205069\n" +
                "13:23:25,137 INFO        VideoProcessor - Incoming stream rate: 1.1, 1588303405137, 3797292205105\n" +
                "13:23:25,149 INFO        VideoProcessor - Incoming stream rate: 3.797292205137E9, 1588303405149, 3797292205137\n" +
                "13:23:25,193 INFO        VideoProcessor - Incoming stream rate: 3.797292205169E9, 1588303405193, 3797292205169\n" +
                "13:23:25,208 INFO        VideoProcessor - Incoming stream rate: 1.0, 1588303405208, 3797292205205\n" +
                "13:23:25,244 INFO        VideoProcessor - Incoming stream rate: 3.797292205237E9, 1588303405244, 3797292205237\n" +
                "13:23:25,294 INFO        VideoProcessor - Incoming stream rate: 3.797292205269E9, 1588303405294, 3797292205269\n" +
                "13:23:25,320 INFO        VideoProcessor - Incoming stream rate: 3.797292205305E9, 1588303405320, 3797292205305\n" +
                "13:23:25,350 INFO        VideoProcessor - Incoming stream rate: 3.797292205337E9, 1588303405350, 3797292205337\n" +
                "13:23:25,376 INFO        VideoProcessor - Incoming stream rate: 0.996, 1588303405376, 3797292205369";

        String[] lines = data.split("\n");
        ArrayList<RateSample> res = new ArrayList<>(lines.length);
        for (String line: lines) {
            String[] parts = line.split(" ");
            String rate = parts[parts.length - 3].replaceAll(",","");
            String epochSeconds = parts[parts.length - 2].replaceAll(",", "");
            String localNanos = parts[parts.length - 1];

            // The value held in `epochSeconds` is passed as the `epochMillis` argument.
            res.add(new RateSample(Long.parseLong(epochSeconds), Long.parseLong(localNanos), Double.parseDouble(rate)));
        }
        return res;
    }

    @Test
    public void testClientLoop() throws InterruptedException {
        // `join` returns only once `runClient` returns, which happens after an `IOException`. With
        // no server listening on port 7777, the connect fails, the error is printed and the test
        // ends quickly.
        Thread t = new Thread(() ->
                runClient()
        );
        t.start();
        t.join();
    }
}
