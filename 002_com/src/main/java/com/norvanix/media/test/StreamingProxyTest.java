/*
 * Checks plain relaying: publishes a test stream, waits 10 seconds, attaches one subscriber
 * without codec settings, lets it run 30 seconds, then stops the publisher.
 */
package com.norvanix.media.test;

import com.norvanix.media.test.mock.MockPublisher;
import com.norvanix.media.test.mock.MockSubscriber;

public class StreamingProxyTest extends Test {
	public StreamingProxyTest() {
		setName("StreamingProxyTest");
	}
	
	@Override
	public void run() {
		log.info("Start StreamingProxyTest");
		MockPublisher p1 = new MockPublisher("StreamingProxyTestStream");
		try {
			Thread.sleep(10000);
			new MockSubscriber("StreamingProxyTestStream");
			Thread.sleep(30000);
			p1.stopStream();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        log.info("Stop StreamingProxyTest");
	}
}
