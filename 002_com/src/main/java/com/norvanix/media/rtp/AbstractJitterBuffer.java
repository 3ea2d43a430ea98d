/*
 * Paces RTP packets from producer threads out to a PacketSink at one packet per interval, 20 ms
 * unless a subclass changes it. Producers call enqueue, which may drop the packet when DropSupport
 * reports overload, then wake the thread through wakeLock. run takes packets from the shared queue
 * and writes them on an absolute nanosecond schedule, or resets the schedule and waits while the
 * queue is empty. stopBuffer sets the stop flag and interrupts the thread so a waiting or parked
 * thread leaves the loop.
 */
package com.norvanix.media.rtp;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.setting.Settings;

import java.util.LinkedList;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractJitterBuffer extends Thread {
	private static Logger LOG =  LoggerFactory.getLogger("_com.norvanix.media.rtp.AbstractJitterBuffer");
	protected static final long ZERO = 0L;
	protected static final long NANOS_PER_MILLI = 1000000L;
	protected long packetIntervalMs = 20;
	//local packet queue
	protected LinkedList<RtpPacket> queue;
	protected volatile boolean stopped = false;
	protected PacketSink packetSink;
	protected boolean timedSink;
	//shift subtracted from the delay before next packet write
	protected long timingShiftMs;
	//queue statistics
	protected DropSupport stats;
	public AbstractJitterBuffer(PacketSink sink) {
		packetSink = sink;
		setPriority(Thread.MAX_PRIORITY);
		timedSink = sink instanceof RtpAudioStreamer ? true : false;
		try {
			// A missing or unparsable setting falls into the catch and leaves the shift at zero.
			timingShiftMs = Long.parseLong(Settings.TIMING_SHIFT.getValue());
			LOG.info("Jitter Buffer timing_shift: " + timingShiftMs);
		} catch (Exception e) {
			//No timing shift defined
			timingShiftMs = 0L;
		}
		stats = new DropSupport();
		queue = new LinkedList<RtpPacket>();
	}
	
	protected Object wakeLock = new Object();
	
	public void enqueue(RtpPacket packet) {
		synchronized(queue) {
			//the packet is dropped when the statistics report overload
			if (!stats.shouldDrop(queue.size())) {
				queue.add(packet);
			}
		}
		synchronized (wakeLock) {
			wakeLock.notifyAll();
		}
	}
	
	public void stopBuffer() {
		this.stopped = true;
		if (LOG.isDebugEnabled()) {
			LOG.info("Stop " + this.getName());
			LOG.info(this.getName() + "\n" + stats.getStatistics());
		}
		this.interrupt();
	}
	
	@Override
	public void run() {
		if (LOG.isDebugEnabled()) {
			LOG.info("Running " + this.getName());
		}
		long timer = System.nanoTime();
		while (!stopped) {
				// The deadline moves one interval from the previous deadline, not from now, so a
				// slow write shortens the next wait instead of adding drift.
				timer += packetIntervalMs * NANOS_PER_MILLI;
				RtpPacket packet;
				synchronized(queue) {
					packet = queue.poll();
				}
				if (packet != null) {
					packetSink.write(packet);
					// Example: 20 ms interval, 3 ms spent writing and a 5 ms shift give a park of
					// about 12 ms; a result of zero or less means the slot is already late and no
					// park happens.
					long sleep = timer - System.nanoTime() - timingShiftMs * NANOS_PER_MILLI;
					if (sleep > ZERO) {
						LockSupport.parkNanos(sleep);
					}
				} else {
					// Restarting the schedule from now means the first packet after an idle gap is
					// not followed by a burst that tries to catch up missed slots.
					timer = System.nanoTime();
					synchronized (wakeLock) {
						try {
							// re-checked under wakeLock, so a packet enqueued after the poll is not missed
							synchronized (queue) {
								if (!queue.isEmpty()) continue;
							}
							wakeLock.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
		}
	}
}
