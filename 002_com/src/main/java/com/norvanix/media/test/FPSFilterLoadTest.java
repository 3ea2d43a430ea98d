/*
 * Starts 30 mock publishers at a time, lets them run 10 s, stops them, waits 1 s, then requests
 * garbage collection and finalization. It repeats this until testDuration minutes have passed.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.test.mock.MockPublisher;
import com.norvanix.media.test.mock.MockSubscriber;

import java.util.ArrayList;

/**
 * Load test that repeatedly starts batches of mock publishers, stops them
 * and forces garbage collection.
 */

public class FPSFilterLoadTest extends Test {

    /**
     * With the value 0, the loop in startProxySubscribers runs no times.
     */
    private int proxySubscribers = 0;

    /**
     * Comma separated sizes of encoding subscriber groups.
     */
    private String encodingSubscriberGroups = "1,1";

    /**
     * In minutes; the loop condition turns it into testDuration × 60 × 1000 ms.
     */
    private long testDuration = 10;

    private final Codecs codecs = Codecs.create("test", false, CodecMode.STREAMING);

    private final String streamName = "StreamingLoadTestStream";

    {
        // Instance initializer, so the name is set on every construction, before any constructor
        // body runs.
        setName("StreamingLoadTest");
    }

    @Override
    @org.junit.Test
    public void run() {
        long testStart = System.currentTimeMillis();
        log.info("Start StreamingLoadTest");
        int streamId = 0;
        do {
            try {

                ArrayList<MockPublisher> publishers = new ArrayList<>(30);
                for (int i = 0; i < 30; i++) {
                    // The streamId counter is never reset, so names run StreamingLoadTestStream0,
                    // 1, 2 and on, and never repeat across batches.
                    MockPublisher publisher = startPublisher(streamName + streamId);
                    streamId++;
                    publishers.add(publisher);
                }
                Thread.sleep(10000L);
                for (MockPublisher publisher : publishers) {
                    publisher.stopStream();
                }
                Thread.sleep(1000L);
                System.gc();
                System.runFinalization();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while ((System.currentTimeMillis() - testStart) <= testDuration * 60 * 1000);
        log.info("Stop StreamingLoadTest");
    }

    private MockPublisher startPublisher(String streamName) throws InterruptedException {
        MockPublisher mockPublisher = new MockPublisher(streamName);
        return mockPublisher;
    }

    private void startProxySubscribers() {
        for (int i = 0; i < proxySubscribers; i++) {
            MockSubscriber mockSubscriber = new MockSubscriber(streamName); //Proxy
        }
    }

    /**
     * For "1,1" this creates two groups of one subscriber, with session ids 512000 and 514000. All
     * subscribers in one group share a session id.
     */
    private void startEncodingSubscribers() {

        String[] sizes = encodingSubscriberGroups.split(",");

        int sessionId = 512000;

        for (String size : sizes) {
            // Integer.decode also accepts hex or octal forms such as "0x10"; a non-numeric entry
            // throws NumberFormatException.
            int currentSize = Integer.decode(size);

            for (int i = 0; i < currentSize; i++) {
                new MockSubscriber(streamName,
                        codecs.getCodecByNameAndRate("opus", 48000),
                        codecs.getCodecByNameAndRate("H264", 90000), sessionId);
            }
            sessionId = sessionId + 2000;
        }
    }

}
