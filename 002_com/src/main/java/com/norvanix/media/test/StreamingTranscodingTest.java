/*
 * Checks transcoding: publishes a test stream, waits 10 seconds, and attaches one subscriber that
 * asks for opus at 48000 and H264 at 90000. It keeps that subscriber for 30 seconds and then stops
 * the publisher.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.test.mock.MockPublisher;
import com.norvanix.media.test.mock.MockSubscriber;

public class StreamingTranscodingTest extends Test {
	public StreamingTranscodingTest() {
		setName("StreamingTranscodingTest");
	}
	
	@Override
	public void run() {
		log.info("Start StreamingTranscodingTest");
		try {
            Codecs codecs = Codecs.create("test", false, CodecMode.STREAMING);

            MockPublisher publisher = new MockPublisher("StreamingTranscodingTestStream");
            Thread.sleep(10000);
            new MockSubscriber("StreamingTranscodingTestStream", codecs.getCodecByNameAndRate("opus", 48000),codecs.getCodecByNameAndRate("H264", 90000));
            Thread.sleep(30000);
            publisher.stopStream();
        } catch (InterruptedException e) {
            // An interrupt during either wait skips stopping the publisher and only prints the
            // trace.
            e.printStackTrace();
        }
        log.info("Stop StreamingTranscodingTest");
	}
}
