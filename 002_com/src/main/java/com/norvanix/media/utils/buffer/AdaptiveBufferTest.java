/*
 * Feeds an AdaptiveBuffer with paired audio and video items from a producer thread, spaced by
 * random 0–99 ms sleeps and keyed by elapsed milliseconds. A second thread runs the buffer's
 * polling loop, and a listener logs each released timestamp. The test only joins the producer,
 * whose loop may run for up to 1,000,000,000 ms, and it makes no assertions.
 */
package com.norvanix.media.utils.buffer;

import java.util.Random;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdaptiveBufferTest {

	private static final Logger log = LoggerFactory.getLogger(AdaptiveBufferTest.class);

	@Test
	public void testBuffering() throws InterruptedException {
		// Start window 100 ms, maximum window 3000 ms, poll every 20 ms; -1 lets the buffer
		// rebuffer any number of times.
		MediaBuffer<Object, Object> buffer = new AdaptiveBuffer<Object, Object>(100, 3000, 20, -1);
		buffer.setListener(new BufferListener<Object, Object>() {
			
			public void onVideo(long ts, Object obj) {
				log.info("On video " + ts);
			}
			
			public void onAudio(long ts, Object obj) {
				log.info("On audio " + ts);
			}
		});
		
		Thread t = new Thread(() -> {
			Random r = new Random();
			long startTs = System.currentTimeMillis();

			while (System.currentTimeMillis() - startTs < 1000000000) {
				try {
					Thread.sleep(r.nextInt(100));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				long ts = System.currentTimeMillis() - startTs;
				buffer.putAudio(ts, new Object());
				buffer.putVideo(ts, new Object());
			}
			log.info("Feeding thread ended");

		});

		t.start();
		
		// Runs the buffer's loop directly on a new thread rather than through start(), so the
		// buffer's own worker field stays unset.
		new Thread(buffer).start();
		
		
		
		t.join();
	}
}
