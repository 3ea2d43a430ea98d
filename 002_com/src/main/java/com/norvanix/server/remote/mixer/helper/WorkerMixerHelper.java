/*
 * A MixerHelper that gives each started stream its own SendWorker thread, so packet delivery runs
 * off the caller's thread. sendRtpPacketsToStreams only queues each batch on that stream's worker,
 * which then calls back into sendRtpPackets. Stopping a stream, or a FAILED or UNPUBLISHED status,
 * removes it from streams and shuts down its worker.
 */
package com.norvanix.server.remote.mixer.helper;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.mixer.MixerAgent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WorkerMixerHelper extends AbstractMixerHelper {

	/**
	 * Uses the same keys as streams; an entry stays after its worker shuts down, and a restart
	 * under the same name replaces it.
	 */
	private ConcurrentHashMap<String, SendWorker> sendWorkers = new ConcurrentHashMap<>();

	public WorkerMixerHelper(MixerAgent webRtcAgent, boolean audio, WCS4Handler handler, Stream stream, int payloadType) {
		super(webRtcAgent, audio, handler, stream, payloadType);
	}

	@Override
	public void startStream(String name) {
		if (streams.containsKey(name)) {
			return;
		}
		super.startStream(name);
		// Built after super.startStream so that streams.get(name) returns the newly published
		// stream.
		SendWorker sendWorker = new SendWorker(this, streams.get(name));
		sendWorker.start();
		sendWorkers.put(name, sendWorker);
	}

	@Override
    public boolean onStreamStatus(String streamId, StreamStatus status) {
		boolean res = false;
		String streamName = findStreamId(streamId);
		if (streamName != null) {
			res = true;
			// The stream is removed before its worker stops, so no new batches are queued for it.
			if (status.equals(StreamStatus.FAILED) || status.equals(StreamStatus.UNPUBLISHED)) {
				streams.remove(streamName);
				SendWorker sendWorker = sendWorkers.get(streamName);
				if (sendWorker != null) {
					sendWorker.shutdown();
				}
			}
		}
		return res;
	}

	@Override
	public void stopStream(String streamName) {
		Stream stream = streams.get(streamName);
		if (stream != null) {
			streams.remove(streamName);
			SendWorker sendWorker = sendWorkers.get(streamName);
			if (sendWorker != null) {
				sendWorker.shutdown();
			}
			// The worker is told to stop before unpublishing, though it may finish an in-flight
			// batch.
			handler.unPublishStream(webRtcAgent, stream);
		}
	}

	@Override
	public void sendRtpPacketsToStreams(Map<String, List<RtpPacket>> packets) {
		for (Map.Entry<String, List<RtpPacket>> entry : packets.entrySet()) {
			if (!streams.containsKey(entry.getKey())) {
				continue;
			}
			SendWorker sendWorker = sendWorkers.get(entry.getKey());
			if (sendWorker != null) {
				// offer does not block; when 300 batches are already waiting, this batch is
				// dropped and only logged.
				boolean res = sendWorker.packetQueue.offer(entry.getValue());
				if (!res) {
					LOG.warn("Failed to send packets for stream " + entry.getKey());
				}
			} else {
				LOG.warn("Failed to find send worker for stream " + entry.getKey());
			}
		}
	}

}
