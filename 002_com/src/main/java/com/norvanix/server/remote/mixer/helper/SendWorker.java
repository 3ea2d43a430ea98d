/*
 * A thread per stream that drains a bounded queue of RTP packet batches and hands each batch to
 * its owner helper's sendRtpPackets. Before the loop it sends one audio and one video sender
 * report through the owner. shutdown clears a flag under a lock, and the loop rereads it after
 * every poll.
 */
package com.norvanix.server.remote.mixer.helper;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.commons.rmi.data.impl.Stream;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SendWorker extends Thread {
	private static final Logger LOG = LoggerFactory.getLogger("SendWorker");
	/**
	 * Bounds the number of packet batches waiting; producers that use offer lose a batch when it
	 * is full.
	 */
	private static final int QUEUE_CAPACITY = 300;
	/**
	 * A shutdown is noticed within about this long even when no batches arrive.
	 */
	private static final int POLL_TIMEOUT_MS = 1000;
	private static final int DEFAULT_TS = 0;
	private static final int DEFAULT_SEQ = 0;
	private static final int AUDIO_REPORT_TYPE = 1;
	private static final int VIDEO_REPORT_TYPE = 2;

	private final Stream stream;
	public final BlockingQueue<List<RtpPacket>> packetQueue;
	private final Object lock = new Object();
	private final MixerHelper owner;
	private boolean running = true;

	public SendWorker(MixerHelper owner, Stream stream) {
		this.stream = stream;
		this.packetQueue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
		this.owner = owner;
		setName("SendWorker-" + stream.getName());
	}

	@Override
	public void run() {
		boolean run = true;

		// send initial sender reports to initialize the stream
		owner.sendAudioRtcp(DEFAULT_TS, DEFAULT_TS, AUDIO_REPORT_TYPE, stream);
		// The third argument is the packet count field of the report, so the two reports carry
		// counts 1 and 2.
		owner.sendVideoRtcp(DEFAULT_TS, DEFAULT_TS, VIDEO_REPORT_TYPE, stream);

		while (run) {
			List<RtpPacket> packets = null;
			try {
				packets = packetQueue.poll(POLL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				LOG.warn("SendWorker " + stream.getName() + " interrupted");
				// An interrupt ends the thread at once, without checking the running flag.
				break;
			}
			if (packets != null) {
				owner.sendRtpPackets(packets, stream);
			}
			// Reading the flag under the same lock as shutdown makes the write visible to this
			// thread.
			synchronized (lock) {
				run = this.running;
			}
		}
	}

	public void shutdown() {
		synchronized (lock) {
			this.running = false;
		}
	}

}
