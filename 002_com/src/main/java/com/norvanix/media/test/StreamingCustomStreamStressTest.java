/*
 * Keeps subscribing mock clients to a stream that is already published under the configured name,
 * and ends each client after a fixed lifetime. The constructor builds one proxy group and one
 * encoding group per entry of a comma list. run polls the session manager. Once the stream is
 * published and initialized, it copies the stream's current codecs into the proxy group and asks
 * every group for one more subscriber. Each subscriber runs in its own MockSubscriberRunner
 * thread, which joins its group's set on creation and leaves it when its stream fails or its
 * lifetime ends, freeing a slot.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.test.mock.MockSubscriber;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StreamingCustomStreamStressTest extends Test {
    private int proxySubscribers = Settings.STREAMING_CUSTOM_STREAM_STRESS_TEST_MAX_PROXY_SUBSCRIBERS.getValue();
    private String encodingSubscriberGroups = Settings.STREAMING_CUSTOM_STREAM_STRESS_TEST_ENCODING_SUBSCRIBER_GROUPS.getValue();
    private final long subscriberTTL = Settings.STREAMING_CUSTOM_STREAM_STRESS_TEST_SUBSCRIBER_TTL_SEC.getValue();
    private long mainThreadRate = Settings.STREAMING_CUSTOM_STREAM_STRESS_TEST_RATE.getValue();
    private final Codecs codecs = Codecs.create("test", false, CodecMode.STREAMING);
    private final String streamName = Settings.STREAMING_CUSTOM_STREAM_STRESS_TEST_STREAM_NAME.getValue();
    private Set<MockSubscribersGroup> groups = Collections.newSetFromMap(new ConcurrentHashMap<MockSubscribersGroup, Boolean>());
    /**
     * Proxy group, created without codecs and with bitrate 0; run fills its codecs from the live
     * session on each pass.
     */
    private MockSubscribersGroup proxy;

    public StreamingCustomStreamStressTest() {
        setName("StreamingCustomStreamStressTest");
        createGroups();
    }

    @Override
    public void run() {
        log.info("Start StreamingCustomStreamStressTest with stream name " + streamName);
        while (true) {
            try {
                MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
                if (session == null || !session.isInitialized()) {
                    log.info("Publish stream not found");
                    // While the stream is missing, the poll waits ten times longer; a rate of 1000
                    // gives retries every 10 seconds.
                    Thread.sleep(mainThreadRate * 10);
                    continue;
                }
                if (session.getAudioSession() != null) {
                    proxy.audioCodec = session.getAudioSession().getCurrentCodec();
                }
                if (session.getVideoSession() != null) {
                    proxy.videoCodec = session.getVideoSession().getCurrentCodec();
                }
                log.info("Publish stream found");
                for (MockSubscribersGroup group : groups) {
                    // At most one subscriber starts per group per pass, so groups fill up at one
                    // per mainThreadRate.
                    group.startSubscriber();
                }
                Thread.sleep(mainThreadRate);
            } catch (InterruptedException e) {
                log.error("Test failed due to interruption!");
                break;
            }
        }
        log.info("Stop StreamingCustomStreamStressTest");
    }

    /**
     * Create subscribers groups
     */
    private void createGroups() {
        proxy = new MockSubscribersGroup();
        proxy.limit = proxySubscribers;
        groups.add(proxy);
        String egrp[] = encodingSubscriberGroups.split(",");
        int bitrate = 512000;
        for (String str : egrp) {
            // Integer.decode also accepts hex or octal forms such as 0x10; an empty or non-numeric
            // entry makes the constructor throw NumberFormatException.
            int count = Integer.decode(str);
            MockSubscribersGroup group = new MockSubscribersGroup();
            group.limit = count;
            group.bitrate = bitrate;
            group.audioCodec = codecs.getCodecByNameAndRate("opus", 48000);
            group.videoCodec = codecs.getCodecByNameAndRate("H264", 90000);
            groups.add(group);
            // Each encoding group gets 2000 more than the one before, so the list "2,3" yields
            // 512000 and 514000.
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
            // A limit of 0 means the group never starts a subscriber.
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
            // The runner registers here, before start, so startSubscriber's limit check counts it
            // at once, even before it runs.
            group.subscribers.add(this);
        }

        @Override
        public void run() {
            log.info("Start mock subscriber");
            MockSubscriber subscriber = new MockSubscriber(streamName, audioCodec, videoCodec, bitrate);
            // Four checks per lifetime; a TTL of 60 seconds gives a 15000 ms check interval.
            long checkInterval = Math.round(subscriberTTL * 1000 / 4);
            while (true) {
                try {
                    Thread.sleep(checkInterval);
                    if (subscriber.getStreamStatus().equals(StreamStatus.FAILED)) {
                        log.warn("Subscriber's stream failed, subscriber id " + subscriber.getClientId());
                        break;
                    }
                    if (subscriber.getTimeStarted() != 0) {
                        // Despite its name, this holds the time left until the lifetime ends,
                        // counted from the subscriber's start time; a start time of zero skips the
                        // expiry check.
                        long timeElapsed = subscriber.getTimeStarted() + subscriberTTL * 1000 - System.currentTimeMillis();
                        if (timeElapsed <= 0) {
                            subscriber.stopStream();
                            break;
                        }
                        if (timeElapsed < checkInterval) {
                            // Shortens the last sleep so it ends just after expiry: with 15000 ms
                            // checks and 10000 ms left, the next sleep is 10002 ms.
                            checkInterval = timeElapsed + 2;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on and ends only through failure
                    // or expiry.
                    log.warn("Mock subscriber runner interrupted!");
                }
            }
            // Removing itself frees the slot, so a later pass of run can start a replacement.
            group.subscribers.remove(this);
            log.info("Stop mock subscriber");
        }
    }
}
