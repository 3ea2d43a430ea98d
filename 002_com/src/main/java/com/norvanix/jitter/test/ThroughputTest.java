/*
 * Stress-tests the statistics sampler from many threads at once and prints timing, and it is
 * skipped by default. It first publishes 20,000 stream resources as a warm-up. Then 100 daemon
 * threads each run 20,000 loops that push a frame and an audio chunk into four statistics objects,
 * and on every other loop they replace those objects with fresh registered ones. The main thread
 * joins all workers and prints the elapsed time and the number of updates. startServer separately
 * runs a local TCP receiver that prints throughput.
 */
package com.norvanix.jitter.test;

import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.stats.AudioStatistic;
import com.norvanix.media.stats.AudioStats;
import com.norvanix.media.stats.FeedbackStatistic;
import com.norvanix.media.stats.StatSamplerThread;
import com.norvanix.media.stats.StreamCounter;
import com.norvanix.media.stats.VideoStatistic;
import com.norvanix.media.stats.VideoStats;
import com.norvanix.media.frame.timing.Frame;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.codec.audio.speex.Speex8000;
import com.norvanix.oam.protocol.resource.StreamResource;
import com.norvanix.sdk.setting.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Ignore;
import org.junit.Test;

public class ThroughputTest {

    /**
     * The port is bound before the thread starts, so a bind failure reaches the caller as
     * IOException. The thread accepts one connection and reads until read returns zero or less.
     */
    public void startServer() throws IOException {
        ServerSocket serverSocket = new ServerSocket(7777);


        Thread serverThread = new Thread(() -> {
            System.out.println("Server thread started....");

            try {
                Socket socket = serverSocket.accept();
                InputStream inputStream = socket.getInputStream();
                byte[] buffer = new byte[100_000];
                int read;


                long start = System.currentTimeMillis();
                long bytesReceived = 0;
                long allBytesReceived = 0;
                while ((read = inputStream.read(buffer)) > 0) {
                    bytesReceived += read;
                    allBytesReceived += read;
                    if ((System.currentTimeMillis() - start) > 1000) {
                        start = System.currentTimeMillis();

                        // Integer division gives whole Mbit for the last interval, which is just
                        // over one second long: 2,500,000 bytes gives 20.
                        long bits = (8 * bytesReceived) / (1_000_000);
                        System.out.println("Bytes received: " + bytesReceived + " " + allBytesReceived + " bps: " + bits + "Mbit/sec");
                        bytesReceived = 0;
                    }
                }

                System.out.println("End server. Received bytes: " + allBytesReceived);
            } catch (Exception e) {
                System.out.println("Can not accept connecton..." +  e.getMessage());
            }
        });
        // As a daemon thread, the receiver does not keep the JVM alive after the test returns.
        serverThread.setDaemon(true);
        serverThread.start();

    }

    @Ignore
    @Test
    public void testConcurrentWrites() throws IOException {
        Settings.STATS.setValue(true);

        startServer();

        StatSamplerThread samplerThread = StatSamplerThread.getInstance();


        //warm
        for (int i = 0; i < 20_000; i++) {
            StreamResource resource = new StreamResource();
            resource.id = String.valueOf(hashCode());
            resource.name = String.valueOf(hashCode());
            samplerThread.publishStreamResource(resource);
        }

        // The counter grows by 4 per loop, one for each statistics update, so a full run ends at
        // 100 × 20,000 × 4 = 8,000,000.
        AtomicLong iter = new AtomicLong(0l);


        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 100; i++) {

            Thread thread = new Thread(() -> {

                // A lambda has no this of its own, so hashCode() here is still the enclosing
                // test's, and all threads build objects with identical id strings.
                VideoStats stats1 = new StreamCounter(String.valueOf(hashCode()), String.valueOf(hashCode()));
                VideoStats stats2 = new FeedbackStatistic(String.valueOf(hashCode()), String.valueOf(hashCode()));
                AudioStats audioStats = new AudioStatistic(String.valueOf(hashCode()), String.valueOf(hashCode()));
                AudioStats videoStats = new VideoStatistic(String.valueOf(hashCode()), String.valueOf(hashCode()));

                long count = 20_000;

                samplerThread.addStatistics(stats1, stats2, audioStats, videoStats);

                Frame frame = new Frame();
                frame.setHeader(FrameType.videoFrameKey);
                frame.setPayloadType(320);
                frame.setClockRate(240);

                // One chunk with an empty payload is reused for every audio update in this thread.
                AudioDataChunk audioDataChunk = new AudioDataChunk(new Speex8000(), new byte[0], System.currentTimeMillis(),System.currentTimeMillis());

                while (count > 0) {
                    frame.setTimestamp(System.currentTimeMillis());
                    stats1.onFrame(frame);
                    frame.setTimestamp(System.currentTimeMillis());
                    stats2.onFrame(frame);
                    audioStats.onPacket(audioDataChunk);
                    videoStats.onPacket(audioDataChunk);

                    // count starts at 20,000 and goes down by one per loop, so even values come
                    // every other loop, starting with the first. Each time, the four objects are
                    // removed and replaced, so registration and removal run alongside the other
                    // threads.
                    if ((count % 2) == 0) {
                        samplerThread.removeStatistics(stats1, stats2, audioStats, videoStats);


                        stats1 = new StreamCounter(String.valueOf(hashCode()), String.valueOf(hashCode()));
                        stats2 = new FeedbackStatistic(String.valueOf(hashCode()), String.valueOf(hashCode()));
                        audioStats = new AudioStatistic(String.valueOf(hashCode()), String.valueOf(hashCode()));
                        videoStats = new VideoStatistic(String.valueOf(hashCode()), String.valueOf(hashCode()));
                        samplerThread.addStatistics(stats1, stats2, audioStats, videoStats);
                    }


                    count--;
                    iter.addAndGet(4);
                }

            });
            threads.add(thread);
            thread.setDaemon(true);
            thread.start();
        }


        // Timing starts after all threads are running, so it measures only the wait in join, not
        // thread creation.
        long start = System.currentTimeMillis();

        // An interrupted join is printed, and the loop goes on to the next thread, so the printed
        // time can end before every worker has finished.
        threads.forEach(thread -> {
            try {
                thread.join();
            } catch (InterruptedException e) {
                System.out.println("Interrupted: " + e.getMessage());
            }
        });


        long time = System.currentTimeMillis() - start;
        System.out.println("Time: " + time);
        System.out.println("Iterate: " + iter.longValue());


    }


}
