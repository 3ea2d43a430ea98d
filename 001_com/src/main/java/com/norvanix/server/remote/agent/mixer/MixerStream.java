package com.norvanix.server.remote.agent.mixer;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One mixer output that may be published under several names, each mapped to its own Stream.
 */
public interface MixerStream {
	/**
	 * Publish stream
	 * @param name stream name
	 */
	void publish(String name);

	/**
	 * Handle stream status change event
	 * @param pName registered name
	 * @param pStatus stream status
	 * @return true if event is processed
	 */
	boolean onStatus(String pName, StreamStatus pStatus);

	/**
	 * Get currently published stream names
	 * @return set of stream names
	 */
	Set<String> getStreamNames();

	/**
	 * Process stream event
	 * @param name stream name
	 * @param pEvent stream event
	 * @param pStreamName registered name
	 */
	void processEvent(String name, StreamEvent pEvent, String pStreamName);

	/**
	 * Unpublish stream
	 * @param name stream name
	 */
	void unpublish(String name);

	/**
	 * Send RTP packets
	 * @param packetMap map of streams and stream packets
	 */
	void sendPackets(Map<String, List<RtpPacket>> packetMap);

	/**
	 * Send audio sender report
	 * @param ntpTimeStamp
	 * @param rtpTimeStamp
	 * @param packetCount
	 * @param stream
	 */
	void sendAudioSenderReport(long ntpTimeStamp, long rtpTimeStamp, long packetCount, Stream stream);

	/**
	 * Send video sender report
	 * @param ntpTimeStamp
	 * @param rtpTimeStamp
	 * @param packetCount
	 * @param stream
	 */
	void sendVideoSenderReport(long ntpTimeStamp, long rtpTimeStamp, long packetCount, Stream stream);

	/**
	 * Play RTP packets
	 * @param packets
	 * @param stream
	 */
	void playRtpPackets(List<RtpPacket> packets, Stream stream);

	/**
	 * Unpublish every stream currently published by this mixer stream.
	 */
	void unpublishAll();
}
