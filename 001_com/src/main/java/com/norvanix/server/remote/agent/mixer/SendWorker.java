/*
 * A per-stream thread that takes packet batches from a bounded queue and plays them through its
 * MixerStream, so producers never wait on playback. On start it sends one audio and one video
 * sender report. It then loops until it sees shutdown or is interrupted.
 */
package com.norvanix.server.remote.agent.mixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendWorker extends Thread {
	private static final Logger log = LoggerFactory.getLogger("SendWorker");

	/**
	 * Holds at most 300 batches; offer returns false once the queue is full.
	 */
	private static final int QUEUE_CAPACITY = 300;
	private static final int POLL_TIMEOUT_MS = 1000;

	private static final int ZERO = 0;
	private static final int ZERO_EXTRA = 0;
	private static final int ONE = 1;
	private static final int TWO = 2;

	private final Stream stream;
	public final BlockingQueue<List<RtpPacket>> packetQueue;
	private final Object lock = new Object();
	private final MixerStream mixerStream;
	
	private boolean running = true;

	public SendWorker(MixerStream pMixerStream, Stream pStream) {
		stream = pStream;
		packetQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
		mixerStream = pMixerStream;
		setName("SendWorker-" + stream.getName());
	}

	@Override
	public void run() {
		boolean run = true;
		mixerStream.sendAudioSenderReport(ZERO, ZERO_EXTRA, ONE, stream);

		mixerStream.sendVideoSenderReport(ZERO, ZERO_EXTRA, TWO, stream);

		while(run) {
			List<RtpPacket> packets;
			try {
				// The one-second timeout makes the loop recheck the running flag even when no
				// packets arrive, so shutdown takes effect within about a second.
				packets = packetQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				log.warn("SendWorker " + stream.getName() + " interrupted");
				return;
			}
			if(packets != null) {
				mixerStream.playRtpPackets(packets, stream);
			}
			// The flag is checked only after a taken batch is played, so that batch is still sent,
			// while batches left in the queue are dropped.
			synchronized(lock) {
				run = running;
			}
		}
	}

	public void shutdown() {
		synchronized(lock) {
			running = false;
		}
	}

}
