/*
 * A MixerHelper that delivers packets on the caller's thread instead of through worker threads.
 */
package com.norvanix.server.remote.mixer.helper;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.mixer.MixerAgent;

import java.util.List;
import java.util.Map;

/**
 * Simple implementation of Mixer stream helper, sends packets on the calling thread
 *
 */
public class SimpleMixerHelper extends AbstractMixerHelper {

	public SimpleMixerHelper(MixerAgent webRtcAgent, boolean audio, WCS4Handler handler, Stream stream, int payloadType) {
		super(webRtcAgent, audio, handler, stream, payloadType);
	}

	@Override
	public void startStream(String name) {
		// A name that is already started is ignored, so repeated calls publish only once.
		if (streams.containsKey(name)) {
			return;
		}
		super.startStream(name);
		// initial sender reports start the stream's timing, as the mixer's own stream and SendWorker do
		sendAudioRtcp(0, 0, 1, streams.get(name));
		sendVideoRtcp(0, 0, 2, streams.get(name));
	}

	@Override
    public boolean onStreamStatus(String streamId, StreamStatus status) {
		boolean res = false;
		// The incoming id is matched by its published name, then mapped back to the helper's own
		// key.
		String streamName = findStreamId(streamId);
		if (streamName != null) {
			res = true;
			// Only FAILED and UNPUBLISHED drop the stream; other statuses just confirm ownership
			// by returning true.
			if (status.equals(StreamStatus.FAILED) || status.equals(StreamStatus.UNPUBLISHED)) {
				streams.remove(streamName);
			}
		}
		return res;
	}

	@Override
	public void stopStream(String streamName) {
		Stream stream = streams.get(streamName);
		// Unknown names are ignored, so stopping twice unpublishes only once.
		if (stream != null) {
			streams.remove(streamName);
			handler.unPublishStream(webRtcAgent, stream);
		}
	}

	@Override
	public void sendRtpPacketsToStreams(Map<String, List<RtpPacket>> packets) {
		for (Map.Entry<String, List<RtpPacket>> entry : packets.entrySet()) {
			// Batches for names that are not, or no longer, started are skipped silently.
			if (!streams.containsKey(entry.getKey())) {
				continue;
			}
			Stream stream = streams.get(entry.getKey());
			sendRtpPackets(entry.getValue(), stream);
		}
	}
}
