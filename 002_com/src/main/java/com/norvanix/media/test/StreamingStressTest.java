/*
 * Stresses streaming by publishing its own test stream and then, for a configured number of
 * minutes, keeps topping up groups of mock subscribers that each live for a fixed time. The
 * constructor builds one plain group and one encoding group per comma-separated count. run starts
 * the publisher and waits 10 seconds. Until the duration is up, it then asks every group for one
 * more subscriber on each pass. Each MockSubscriberRunner thread joins its group's set on creation
 * and leaves it when its stream fails or its lifetime runs out, so the groups keep refilling.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.test.mock.MockPublisher;
import com.norvanix.media.test.mock.MockSubscriber;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamingStressTest extends Test {
    private int proxySubscribers = Settings.STREAMING_STRESS_TEST_MAX_PROXY_SUBSCRIBERS.getValue();
    private String encodingSubscriberGroups = Settings.STREAMING_STRESS_TEST_ENCODING_SUBSCRIBER_GROUPS.getValue();
    private final long subscriberTTL = Settings.STREAMING_STRESS_TEST_SUBSCRIBER_TTL_SEC.getValue();
    private long testDuration = Settings.STREAMING_STRESS_TEST_DURATION_MINUTES.getValue();
    private long mainThreadRate = Settings.STREAMING_STRESS_TEST_RATE.getValue();
    private final Codecs codecs = Codecs.create("test", false, CodecMode.STREAMING);
    private final String streamName = "StreamingStressTestStream";
    private Set<MockSubscribersGroup> groups = Collections.newSetFromMap(new ConcurrentHashMap<MockSubscribersGroup, Boolean>());
    private MockPublisher publisher;

    public StreamingStressTest() {
        setName("StreamingStressTest");
        createGroups();
    }

    @Override
    public void run() {
        log.info("Start StreamingStressTest");
        long startTime = System.currentTimeMillis();
        try {
            publisher = startPublisher();
            Thread.sleep(10000);
            while (true) {
                // The duration is measured from before the publisher starts and before the
                // 10-second wait; 10 minutes means stopping once more than 600000 ms have passed.
                if (System.currentTimeMillis() - startTime > (testDuration * 60 * 1000)) {
                    publisher.stopStream();
                    break;
                }
                for (MockSubscribersGroup group : groups) {
                    group.startSubscriber();
                }
                Thread.sleep(mainThreadRate);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        log.info("Stop StreamingStressTest");
    }

    private MockPublisher startPublisher() throws InterruptedException {
        return new MockPublisher(streamName);
    }

    /**
     * Create subscribers groups
     */
    private void createGroups() {
        MockSubscribersGroup group = new MockSubscribersGroup();
        // This first group keeps null codecs and bitrate 0, unlike the encoding groups built
        // below.
        group.limit = proxySubscribers;
        groups.add(group);
        String egrp[] = encodingSubscriberGroups.split(",");
        int bitrate = 512000;
        for (String str : egrp) {
            // Integer.decode also takes hex or octal forms; a malformed entry makes the
            // constructor throw NumberFormatException.
            int count = Integer.decode(str);
            group = new MockSubscribersGroup();
            group.limit = count;
            group.bitrate = bitrate;
            group.audioCodec = codecs.getCodecByNameAndRate("opus", 48000);
            group.videoCodec = codecs.getCodecByNameAndRate("H264", 90000);
            groups.add(group);
            // Bitrates climb by 2000 per group, so the list "1,1,1" gives 512000, 514000 and
            // 516000.
            bitrate = bitrate + 2000;
        }
    }

    class MockSubscribersGroup {
        public int limit = 1;
        public int bitrate = 0;
        public Codec audioCodec;
        public Codec videoCodec;
        /**
         * Concurrent set, because runner threads remove themselves while the main loop reads its
         * size.
         */
        public Set<MockSubscriberRunner> subscribers = Collections.newSetFromMap(new ConcurrentHashMap<MockSubscriberRunner, Boolean>());

        public void startSubscriber() {
            // At most one runner starts per call; a limit of 0 keeps the group empty.
            if (subscribers.size() < limit) {
                new MockSubscriberRunner(audioCodec, videoCodec, bitrate, this).start();
                log.info("Started subscriber codecs:" + audioCodec + "/" + videoCodec);
            } else {
                log.info("Group is full, size " + subscribers.size());
            }
        }
    }

    class MockSubscriberRunner extends Thread {
        private Codec audioCodec;
        private Codec videoCodec;
        private int bitrate;
        private MockSubscribersGroup group;

        public MockSubscriberRunner(Codec audioCodec, Codec videoCodec, int bitrate, MockSubscribersGroup group) {
            this.audioCodec = audioCodec;
            this.videoCodec = videoCodec;
            this.bitrate = bitrate;
            this.group = group;
            // Joining the set before start means the group's size check counts this runner
            // immediately.
            group.subscribers.add(this);
        }

        @Override
        public void run() {
            log.info("Start mock subscriber");
            MockSubscriber subscriber = new MockSubscriber(streamName, audioCodec, videoCodec, bitrate);
            // A quarter of the lifetime; a TTL of 120 seconds gives a check every 30000 ms.
            long checkInterval = Math.round(subscriberTTL * 1000 / 4);
            while (true) {
                try {
                    Thread.sleep(checkInterval);
                    if (subscriber.getStreamStatus().equals(StreamStatus.FAILED)) {
                        log.warn("Subscriber's stream failed, subscriber id " + subscriber.getClientId());
                        break;
                    }
                    if (subscriber.getTimeStarted() != 0) {
                        // Time left, not time elapsed: start time plus lifetime minus now; it is
                        // checked only once the subscriber reports a nonzero start time.
                        long timeElapsed = subscriber.getTimeStarted() + subscriberTTL * 1000 - System.currentTimeMillis();
                        if (timeElapsed <= 0) {
                            subscriber.stopStream();
                            break;
                        }
                        if (timeElapsed < checkInterval) {
                            // Trims the next sleep to end 2 ms past expiry; with 30000 ms checks
                            // and 12000 ms left, the next sleep is 12002 ms.
                            checkInterval = timeElapsed + 2;
                        }
                    }
                } catch (InterruptedException e) {
                    // Interrupts are logged and the loop continues; only failure or expiry ends
                    // it.
                    log.warn("Mock subscriber runner interrupted!");
                }
            }
            // Leaving the set lets a later pass refill this slot.
            group.subscribers.remove(this);
            log.info("Stop mock subscriber");
        }
    }
}
