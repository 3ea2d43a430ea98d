/*
 * Puts a fixed load on its own test stream. It starts a mock publisher, waits 10 seconds, and adds
 * plain subscribers plus several groups of encoding subscribers. It then holds that load for the
 * configured number of minutes before stopping the publisher. All subscribers are created once and
 * none are replaced.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.test.mock.MockPublisher;
import com.norvanix.media.test.mock.MockSubscriber;
import com.norvanix.sdk.setting.Settings;

public class StreamingLoadTest extends Test {
	private int proxySubscribers = Settings.STREAMING_LOAD_TEST_PROXY_SUBSCRIBERS.getValue();
	private String encodingSubscriberGroups = Settings.STREAMING_LOAD_TEST_ENCODING_SUBSCRIBER_GROUPS.getValue();
	private long testDuration = Settings.STREAMING_LOAD_TEST_DURATION_MINUTES.getValue();
    private final Codecs codecs = Codecs.create("test", false, CodecMode.STREAMING);
    private final String streamName = "StreamingLoadTestStream";

	public StreamingLoadTest() {
		setName("StreamingLoadTest");
	}

	@Override
	public void run() {
		log.info("Start StreamingLoadTest");
		try {
            MockPublisher publisher = startPublisher();
            Thread.sleep(10000);
            startProxySubscribers();
            startEncodingSubscribers();
            // Minutes converted to milliseconds; 5 becomes 300000.
            Thread.sleep(testDuration*60*1000);
            publisher.stopStream();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
		log.info("Stop StreamingLoadTest");
	}

    private MockPublisher startPublisher() throws InterruptedException {
    	return new MockPublisher(streamName);
    }

    private void startProxySubscribers() {
        for (int i = 0; i < proxySubscribers; i++) {
            new MockSubscriber(streamName);
        }
    }

    private void startEncodingSubscribers() {
        String egrp[] = encodingSubscriberGroups.split(",");
        int bitrate = 512000;
        for (String str : egrp) {
            int count = Integer.decode(str);
            for (int i = 0; i < count; i++) {
                // Every subscriber in a group gets the same bitrate, which rises by 2000 per group
                // from 512000, and each asks for opus at 48000 and H264 at 90000.
                new MockSubscriber(streamName, codecs.getCodecByNameAndRate("opus", 48000),codecs.getCodecByNameAndRate("H264", 90000), bitrate);
            }
            bitrate = bitrate + 2000;
        }
    }
}
