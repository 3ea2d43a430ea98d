package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.client.ClientConfig;
import com.norvanix.sdk.softphone.ISoftphone;
import com.wowza.wms.client.IClient;

import javax.sip.RequestEvent;

/**
 * An RTMP client of the host streaming server as the plug-in sees it: it owns the softphone, hands
 * the media written by the RTMP side to it, and publishes the media of a call to the host as
 * streams named after the call.
 */
public interface IRtmpClient {

	ISoftphone getSoftphone();

	IClient getClient();

	void setClient(IClient client);

	ClientConfig getRtmpClientConfig();

	/**
	 * Starts publishing the streams of the call with the given id.
	 */
	void streamStart(String name);

	/**
	 * callId names the call the media belongs to, the id streamStart publishes under.
	 */
	void writeAudio(String callId, byte[] origData, int origLen, long timecode);

	void writeVideo(String callId, byte[] origData, int origLen, long timecode);

	/**
	 * The deprecated forms take no call id; the overloads with callId replace them.
	 */
	@Deprecated
	void writeAudio(byte[] origData, int origLen);

	@Deprecated
	void writeVideo(byte[] origData, int origLen, long timecode);

	void playAudio(String callId, byte[] frame, long timecode);

	void playVideo(String callId, byte[] frame, long timecode);

	void notifyRequest(RequestEvent requestEvent);

	void notifyAudioCodec(String audioCodec);
}
