/*
 * Stress-tests the media port manager. A configured number of worker threads each repeatedly
 * allocate a port, prove it can be bound by opening and closing a UDP socket on loopback, and
 * release it on the next pass. The main thread waits 300000 ms (5 minutes) and then returns
 * without stopping the workers.
 */
package com.norvanix.media.test;

import com.norvanix.media.MediaPortManagerProvider;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.port.PortAllocationException;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class MediaPortManagerTest extends Test {

	private static final int portRangeBegin = Settings.MEDIA_PORT_FROM.getValue(); 
	private static final int portRangeEnd = Settings.MEDIA_PORT_TO.getValue(); 
	
	@Override
	public void run() {
		log.info("Start MediaPortManagerTest");
		int count = Settings.MEDIA_PORT_STRESS_TEST_THREADS.getValue();
		while(count > 0) {
			count--;
			new Thread(new MediaPortWorker()).start();
		}
		
		try {
			Thread.sleep(300000);
		} catch (InterruptedException e) {
			log.error("Interrupted");
		}
	}
	
	class MediaPortWorker implements Runnable {
		/**
		 * -1 means no port is held yet, so the first pass skips the release.
		 */
		private int lastPort = -1;
		
		@Override
		public void run() {
			int sleep = Settings.MEDIA_PORT_STRESS_TEST_THREAD_SLEEP.getValue();
			try {
				while(true) {
					if (lastPort != -1) {
						// Releasing before allocating keeps each worker holding at most one port
						// at a time.
						MediaPortManagerProvider.getManager().release(lastPort);
					}
					int port = MediaPortManagerProvider.getManager().allocate();
					DatagramSocket mediaSocket = null;
					try {
				        mediaSocket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
				        // The socket is closed at once; the port stays allocated in the manager
				        // until the next pass releases it.
				        mediaSocket.close();
				        lastPort = port;
				    } catch (SocketException e) {
				        String error = "Failed to bound port " + port;
				        log.error(error, e);
				        // A bind failure is rethrown as an allocation error, which ends this
				        // worker through the outer catch, as does an allocation error from the
				        // manager.
				        throw new PortAllocationException("Failed to bound port");
				    }
					Thread.sleep(sleep);
				}
			} catch (PortAllocationException e) {
				log.error("Got ports busy exception port ", e);
			} catch (InterruptedException e) {
				log.error("Interrupted");
			}
		}
	}
}
