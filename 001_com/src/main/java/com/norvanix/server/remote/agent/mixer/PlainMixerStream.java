/*
 * A mixer output that plays incoming packet batches directly on the caller's thread, with one
 * Stream per published name and no queue in between.
 */
package com.norvanix.server.remote.agent.mixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.agent.MixerAgent;

import java.util.List;
import java.util.Map;

public class PlainMixerStream extends BaseMixerStream {

	public PlainMixerStream(MixerAgent agent, boolean pVideo, WCS4Handler handler, Stream pStream, int pYAFUA) {
		super(agent, pVideo, handler, pStream, pYAFUA);
	}

	@Override
	public void publish(String name) {
		// A name that is already published is ignored, so each name maps to one Stream.
		if (streams.containsKey(name)) return;

		super.publish(name);
	}

	@Override
	public boolean onStatus(String pName, StreamStatus pStatus) {
		String key = findStreamKey(pName);
		boolean result = false;
		if (key != null) {
			result = true;
			// A failed or unpublished status only forgets the entry; unlike unpublish, it does not
			// ask the handler to unpublish the stream.
			if (pStatus.equals(StreamStatus.FAILED) || pStatus.equals(StreamStatus.UNPUBLISHED)) {
				streams.remove(key);
			}
		}
		return result;
	}

	@Override
	public void unpublish(String name) {
		Stream stream = streams.get(name);
		if (stream == null) return;

		streams.remove(name);

		handler.unPublishStream(agent, stream);
	}

	@Override
	public void sendPackets(Map<String, List<RtpPacket>> packetMap) {
		for (Map.Entry<String, List<RtpPacket>> entry : packetMap.entrySet()) {
			// Batches for names not published here are skipped without a warning.
			if (streams.containsKey(entry.getKey())) {
				playRtpPackets(entry.getValue(), streams.get(entry.getKey()));
			}
		}
	}

}
