/*
 * A mixer output that gives each published name its own SendWorker thread, so sendPackets only
 * enqueues batches and playback happens on that thread. publish starts the worker. unpublish, or a
 * failed or unpublished status, stops the worker and forgets the stream.
 */
package com.norvanix.server.remote.agent.mixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.agent.MixerAgent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SendingMixerStream extends BaseMixerStream {
	private ConcurrentHashMap<String, SendWorker> sendWorkers = new ConcurrentHashMap<>();

	public SendingMixerStream(MixerAgent agent, boolean pVideo, WCS4Handler handler, Stream pStream, int pYAFUA) {
		super(agent, pVideo, handler, pStream, pYAFUA);
	}

	@Override
	public void publish(String name) {
		if (streams.containsKey(name)) return;

		super.publish(name);

		// The worker is built from the Stream that super.publish just stored, and it is started
		// before it is registered; batches arriving in between get the missing-worker warning.
		SendWorker worker = new SendWorker(this, streams.get(name));
		worker.start();
		// A later publish of the same name, after the stream was dropped, replaces the stopped
		// worker here.
		sendWorkers.put(name, worker);
	}

	@Override
	public boolean onStatus(String pName, StreamStatus pStatus) {
		String key = findStreamKey(pName);
		boolean result = false;
		if (key != null) {
			result = true;
			if (pStatus.equals(StreamStatus.FAILED) || pStatus.equals(StreamStatus.UNPUBLISHED)) {
				streams.remove(key);
				SendWorker worker = sendWorkers.get(key);
				if(worker != null) worker.shutdown();
			}
		}
		return result;
	}

	@Override
	public void unpublish(String name) {
		Stream stream = streams.get(name);
		if (stream == null) return;
		streams.remove(name);
		SendWorker worker = sendWorkers.get(name);
		// shutdown only sets a flag; the thread exits after its current poll returns.
		if(worker != null) worker.shutdown();

		handler.unPublishStream(agent, stream);
	}

	@Override
	public void sendPackets(Map<String, List<RtpPacket>> packetMap) {
		for (Map.Entry<String, List<RtpPacket>> entry : packetMap.entrySet()) {
			if (streams.containsKey(entry.getKey())) {
				SendWorker worker = sendWorkers.get(entry.getKey());
				if(worker != null) {
					// offer never blocks: when the worker's queue is full, the batch is discarded
					// and only a warning is logged.
					if(!worker.packetQueue.offer(entry.getValue())) {
						log.warn("Failed to send packets for stream " + entry.getKey());
					}
				} else {
					log.warn("Failed to find send worker for stream " + entry.getKey());
				}
			}
		}
	}
}
