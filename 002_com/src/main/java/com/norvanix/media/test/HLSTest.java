/*
 * Churns batches of mock publishers, each paired with a file HLS provider registered in the shared
 * HLS stream manager, for a configured run time. On every cycle the previous batch is disposed and
 * STREAMS_COUNT fresh pairs with unique names are started. The pairs left after the last cycle are
 * disposed on exit. Each pair has its own thread that waits for the publisher to reach PUBLISHING
 * and then releases the provider.
 */
package com.norvanix.media.test;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.test.mock.MockPublisher;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.hls.FileHLSStreamProvider;
import com.norvanix.server.hls.HLSStreamManager;
import com.norvanix.server.hls.HLSStreamProvider;

import java.util.ArrayList;

public class HLSTest extends Test {

	private static final int STREAMS_COUNT = Settings.HLS_TEST_START_STREAMS.getValue();
	/**
	 * The setting is in seconds; this converts it to ms for comparison with the clock.
	 */
	private static final int RUN_FOR = Settings.HLS_TEST_RUN_FOR.getValue() * 1000;
	private static final int INTERVAL = Settings.HLS_TEST_INTERVAL.getValue();

	@Override
	public void run() {
		long clock = System.currentTimeMillis();
		
		String name = "test";
		int nameCount = 0;
		
		ArrayList<Pair> streams = new ArrayList<Pair>(); 

		// The time check runs only at the top of a cycle, so the run can overshoot RUN_FOR by up
		// to one INTERVAL.
		while(true) {
			if (System.currentTimeMillis() - clock >= RUN_FOR) {
				break;
			}
			
			for (Pair p : streams) {
				p.dispose();
			}
			streams.clear();
			
			for (int i = 0; i < STREAMS_COUNT; i++) {
				// nameCount keeps growing across cycles, so names never repeat: test0, test1, and
				// so on.
				streams.add(startPair(name + nameCount++));
			}

			try {
				Thread.sleep(INTERVAL);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		for (Pair p : streams) {
			p.dispose();
		}
	}

	private Pair startPair(String name) {
		final MockPublisher publisher = new MockPublisher(name, new G711Alaw(), new VideoCodec());
		final FileHLSStreamProvider provider = new FileHLSStreamProvider(name);
		HLSStreamManager.getInstance().addProvider(provider);
		
		// Polls every 100 ms. The provider is released only once the publisher is PUBLISHING, and
		// the thread returns without releasing on FAILED or UNPUBLISHED. An interrupt is only
		// logged, and polling continues.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					StreamStatus stream = publisher.getStreamStatus();

					if (stream.equals(StreamStatus.PUBLISHING)) {
						break;
					} else if (stream.equals(StreamStatus.FAILED) || stream.equals(StreamStatus.UNPUBLISHED)) {
						return;
					}
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						log.error("Interrupted", e);
					}
				}

				((HLSStreamProvider)provider).release();
			}
		});
		
		t.start();
		
		return new Pair(publisher, provider);
	}
	
	class Pair {
		public MockPublisher publisher;
		public HLSStreamProvider provider;
		
		public Pair(MockPublisher publisher, HLSStreamProvider provider) {
			this.publisher = publisher;
			this.provider = provider;
		}
		
		/**
		 * The provider is closed and unregistered from the manager before its publisher is
		 * stopped.
		 */
		public void dispose() {
			provider.close();
			HLSStreamManager.getInstance().removeProvider(provider);
			publisher.stopStream();
		}
	}
}
