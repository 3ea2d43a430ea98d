/*
 * Bridges a Flash (RTMFP) client to the server's media sessions. The connect call binds the Flash
 * client to an existing WCS client found by token. Incoming audio and video packets carry a
 * FLV-style tag header that is parsed to pick a codec. The payload is then handed to the media
 * session whose call id is the suffix of the stream name. Audio state (last timestamp, AAC codec
 * and its config) lives on the handler instance, so an AAC config packet must arrive before raw
 * AAC frames can be played.
 */
package com.norvanix.server.client.handler.wcs4;

import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.codec.video.FlvVideoCodec;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.FlashHandler;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.rtmfp.client.FlashClient;
import com.norvanix.server.rtmfp.client.IStreamPromise;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.streams.StreamDescriptor;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlashMediaHandler implements FlashHandler {

	private static Logger log_onAudioPacket = LoggerFactory.getLogger("onAudioPacket.FlashMediaHandler");
	private static Logger log_onVideoPacket = LoggerFactory.getLogger("onVideoPacket.FlashMediaHandler");
	private static Logger log = LoggerFactory.getLogger("FlashMediaHandler");

	/**
	 * Timestamp in ms of the last audio packet played; -1 means none yet, which skips loss
	 * estimation for the first packet.
	 */
	private int lastTime = -1;

	/**
	 * AAC codec built from the latest AAC config packet and reused for the raw AAC frames that
	 * follow it.
	 */
	private Codec codec;
	/**
	 * AAC config bytes taken from offset 2 of the last config packet; once set they are pushed to
	 * the audio session on every played packet.
	 */
	private byte[] codecConfig = null;

	// FLASH MEDIA

	@Override
	public CompletableFuture<Boolean> connect(IClient client, CallArguments callArguments) {
		log.info("connect - " + callArguments);

		// The token in the first argument's transfer object is mapped to a client id; an unknown
		// token leaves the client unbound and completes with false.
		String token = callArguments.getArgumentAsTransferObject(0).getString("token");
		String clientId = WCSClients.getInstance().getClientIdByToken(token);
		if (!Strings.isNullOrEmpty(clientId)) {
			client.setClientId(clientId);
			WCSClients.getInstance().findByClientId(client.getClientId()).setFlashClient((FlashClient)client);
			log.info("Connected flash media for '" + clientId + "'");
			return CompletableFuture.completedFuture(true);
		}
		return CompletableFuture.completedFuture(false);
	}

	@Override
	public boolean connection(IClient client, Connection connection) {
		// Connection objects are never accepted here; the answer is always false.
		return false;
	}

	@Override
	public void fail(IClient client, String callback) {
	}

	@Override
	public Invoker getParent() {
		return this;
	}

	@Override
	public CompletableFuture<Boolean> disconnect(IClient client, String errorCallback) {
		// Only WCS clients not on API version 2 are torn down here, by disconnecting their client
		// with 1000 and the error callback and then releasing them; any other case completes with
		// false and changes nothing.
		WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
		if (wcsClient != null && wcsClient.getClient() != null) {
			if (!wcsClient.isApiVersion2()) {
				wcsClient.getClient().disconnect(1000, errorCallback);
				wcsClient.release();
				return CompletableFuture.completedFuture(true);
			}
		}
		return CompletableFuture.completedFuture(false);
	}

	@Override
	public void initStream(IClient client, CallArguments arguments) {
		log.info("initStream callArguments: " + arguments + " client: " + client);
	}

	@Override
	public CompletableFuture<Boolean> onPublish(IClient client, StreamDescriptor streamDescriptor) {
		log.info("onPublish publication: " + streamDescriptor + " client: " + client);
		if (log.isDebugEnabled()) {
			WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
			log.debug("rtmfp client: " + wcsClient);
		}
		// Every publication is accepted; the client lookup above only feeds debug logging.
		return CompletableFuture.completedFuture(true);
	}

	@Override
	public void onUnpublish(IClient client, StreamDescriptor streamDescriptor) {
		log.info("onUnpublish publication: " + streamDescriptor + " client: " + client);
		if (log.isDebugEnabled()) {
			WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
			log.debug("rtmfp client: " + wcsClient);
		}
	}

	@Override
	public CompletableFuture<Boolean> onSubscribe(IClient client, IStreamPromise callback) {
		// A null callback makes getName() throw, which is caught and turns into a false result
		// instead of an exception.
		try {
			log.info("onSubscribe callback: " + callback + " client: " + client + " name: " + callback.getName());
		} catch (NullPointerException e) {
			log.info("onSubscribe one or more arguments null, client - " + (client == null) + " , callback - " + (callback == null));
			return CompletableFuture.completedFuture(false);
		}
		WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
		if (log.isDebugEnabled()) {
			log.debug("rtmfp client: " + wcsClient);
		}
		// The promise is answered at once with created(null), so subscription always succeeds once
		// the callback is present.
		callback.created(null);
		return CompletableFuture.completedFuture(true);
	}

	@Override
	public void onUnsubscribe(IClient client, IStreamPromise callback) {
		log.info("onUnsubscribe callback: " + callback + " client: " + client);
		if (log.isDebugEnabled()) {
			WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
			log.debug("rtmfp client: " + wcsClient);
		}
	}

	@Override
	public void onDataPacket(IClient client, StreamDescriptor streamDescriptor, String dataName, byte[] data) {
		log.info("onDataPacket data: " + data.length + " name: " + dataName + " publication: " + streamDescriptor + " client: " + client);
		if (log.isDebugEnabled()) {
			WCSClient wcsClient = WCSClients.getInstance().findByClientId(client.getClientId());
			log.debug("rtmfp client: " + wcsClient);
		}
	}

	/** Media player **/

	@Override
	public void onAudioPacket(IClient client, StreamDescriptor streamDescriptor, int timestamp, byte[] data) {
		// An empty packet has no header byte to read, so it is dropped before parsing.
		if (data.length == 0) {
			log.debug("onAudioPacket audio data is null!");
			return;
		}
		Codec codec;
		// sound format is in the upper four bits of the first byte
		int audioCodec = (data[0] & 0xff) >>> 4;
		int sampleRate;
		int channels;
		byte[] audioData = null;
		// The default payload drops the one-byte audio tag header; the AAC branch overrides this
		// to drop two bytes.
		audioData = Arrays.copyOfRange(data, 1, data.length);

		// Values follow FLV SoundFormat: 11 Speex, 7 G.711 A-law, 8 G.711 mu-law, 10 AAC; e.g.
		// first byte 0xAF gives 0xAF >>> 4 = 10, AAC. Any other format is dropped.
		switch (audioCodec) {
			case 11: {
				codec = SpeexFactory.newSpeexCodec();
				log.debug("Audio data codec speex");
				break;

			}
			case 7: {
				codec = new G711Alaw();
				log.debug("Audio data codec alaw");
				break;
			}
			case 8: {
				codec = new G711Ulaw();
				log.debug("Audio data codec ulaw");
				break;
			}
			case 10: {
				if (data.length < 2) {
					log.warn("AAC packet from flash is too short: " + data.length);
					return;
				}
				// For AAC the second byte is the packet type: 0 is the sequence header carrying
				// the config, anything else is treated as a raw frame.
				if (data[1] == (byte)0x00) {
					if (data.length < 4) {
						log.warn("AAC config from flash is too short: " + data.length);
						return;
					}
					// The 4-bit sampling frequency index spans bytes 2 and 3. For bytes 0x12 0x10:
					// (0x12 & 0x07) << 1 = 4 and (0x10 & 0x80) >> 7 = 0, giving index 4, which is
					// then looked up in the map.
					int samplingFrequencyIndex = ((data[2] & 0x07) << 1) | ((data[3] & 0x80) >> 7);
					if (!AAC.samplingFrequencyIndexMap.containsKey(samplingFrequencyIndex)) {
						log.warn("Unknown AAC sampling frequency index from flash: " + samplingFrequencyIndex);
						return;
					}
					AudioSettings settings = new AudioSettings();
					sampleRate = AAC.samplingFrequencyIndexMap.get(samplingFrequencyIndex);
					settings.setSampleRate(sampleRate);
					// Channels come from bits 3-4 of byte 3; for 0x10 that is (0x10 & 0x18) >> 3 =
					// 2. A zero result leaves the settings' default channel count.
					channels = (data[3] & 0x18) >> 3;
					if (channels > 0) {
						settings.setChannels(channels);
					}
					codec = AACFactory.create(settings);
					// Remembering the codec and config here is what lets later raw AAC frames,
					// which carry no config, be decoded.
					this.codec = codec;
					codecConfig = Arrays.copyOfRange(data, 2, data.length);
				} else {
					// A raw AAC frame arriving before any config packet cannot be decoded and is
					// dropped.
					if (this.codec == null) {
						log.warn("Codec config not found for aac from flash");
						return;
					}
					codec = this.codec;
				}
				audioData = Arrays.copyOfRange(data, 2, data.length);
				log.debug("Audio data codec aac");
				break;
			}
			default:
				log.debug("Audio data codec unknown");
				return;
		}
		// log output
		if (log_onAudioPacket.isDebugEnabled()) {
			log_onAudioPacket.debug("onAudioPacket data.length=" + audioData.length + " time= " + timestamp);
		}

		// wrap data packet and resend it
		WCSClient client_related = WCSClients.getInstance().findByClientId(client.getClientId());
		String publicationName = streamDescriptor.getName();
		// The call id is the text after the last underscore, e.g. "pub_42" gives "42"; a name with
		// no underscore yields the whole name, since lastIndexOf returns -1.
		String callId = publicationName.substring(publicationName.lastIndexOf("_") + 1);
		if (client_related != null) {
			MediaSession session = getMediaSession(client_related, callId);
			if (session != null) {
				if (lastTime != -1) {
					// evaluate audio packet loss
					int timeDiff = timestamp - lastTime;
					int deltaTime = 20;
					// Frames are assumed to be 20 ms apart. A 60 ms gap gives (60 - 20) / 20 = 2
					// lost packets, while any gap under 40 ms, or a backwards jump, gives 0 or
					// less and reports nothing.
					int lostPackets = (timeDiff - deltaTime) / deltaTime;
					if (lostPackets > 0) {
						session.getMediaClient().lostAudioPacket(lostPackets);
					}
				}
				if (codecConfig != null) session.getAudioSession().setStreamerConfig(codecConfig); //Pass AAC config
				//Pass codec to the audio session and then play the data
				session.getAudioSession().setAudioCodecByName(codec);
				// The millisecond timestamp is converted to ticks at the codec's sample rate for
				// the media clock, and the raw ms value is passed alongside.
				session.getMediaClient().playAudio("", codec, audioData, ClockUtils.msToTicks(timestamp, codec.getSampleRate()), timestamp);
				if (session.getStream() != null) {
					session.getStream().setHasAudio(true);
				}
				// Updated only when a session was found, so packets for unknown calls do not move
				// the loss baseline.
				lastTime = timestamp;
			}
		}
	}

	@Override
	public void onVideoPacket(IClient client, StreamDescriptor streamDescriptor, int timestamp, byte[] data) {
		// With video disabled in settings, every video packet is ignored before any parsing.
		if (!Settings.VIDEO_ENABLED.getValue()) {
			return;
		}
		// log output
		if (log_onVideoPacket.isDebugEnabled()) {
			log_onVideoPacket.debug("onVideoPacket: data.length=" + data.length);
		}
		if (data.length == 0) {
			log.debug("onVideoPacket video data is empty!");
			return;
		}

		WCSClient client_related = WCSClients.getInstance().findByClientId(client.getClientId());
		Codec codec = null;
		// First byte 0x17 is an AVC key frame and 0x27 an AVC inter frame; second byte 0 is the
		// AVC sequence header and 1 a NAL unit. These three combinations get the H.264 VideoCodec,
		// and anything else, including 0x27 0x00, gets FlvVideoCodec.
		if (data.length > 1 && ((data[0] == (byte)0x17 && data[1] == (byte)0x00) ||
			(data[0] == (byte)0x17 && data[1] == (byte)0x01) || (data[0] == (byte)0x27 && data[1] == (byte)0x01))) {
			codec = new VideoCodec();
		} else {
			codec = new FlvVideoCodec();
		}

		// wrap data packet and resend it
		String publicationName = streamDescriptor.getName();
		String callId = publicationName.substring(publicationName.lastIndexOf("_") + 1);

		if (client_related != null) {
			MediaSession session = getMediaSession(client_related, callId);
			if (session != null) {
				boolean isKeyFrame = false;
				// Only 0x17 0x01 is flagged as a key frame; the sequence header 0x17 0x00 is
				// passed through unflagged.
				if (codec.getName().equals("H264")) { //Check if it's H.264
					if (data[0] == (byte)0x17) {
						if (data[1] == (byte)0x00) {//Skip AVCC data
							isKeyFrame = false;
						} else if (data[1] == (byte)0x01) { //AVC NAL
							isKeyFrame = true;
						}
					} else {
						// Reached for 0x27 0x01 inter frames, which are not key frames.
						isKeyFrame = false;
					}
				}
				//Pass codec to the video session and then play the data
				session.getVideoSession().onReceiveDataWithCodec(codec);
				// The whole packet, tag header included, is handed on, unlike audio where the
				// header is stripped.
				session.getMediaClient().playVideo("", codec, data, isKeyFrame, timestamp, 0, timestamp);
				if (session.getStream() != null) {
					session.getStream().setHasVideo(true);
				}
			}
		}
	}

	/**
	 * Returns media session by call id
	 * @param wcsClient WCS client
	 * @param callId call id
	 * @return media session or null if not found
	 */
	private MediaSession getMediaSession(WCSClient wcsClient, String callId) {
		// Main clients look the session up in their own per-call map, and media clients in the
		// global SessionManager; any other client type yields null.
		MediaSession ret = null;

		if (wcsClient instanceof MainWCSClient) {
			ret = wcsClient.getClientMediaSession(callId);
			if (ret == null) {
				// A missing session is only worth a warning while the softphone still holds a live
				// call with that id; terminated or unknown calls stay silent.
				if (wcsClient.getSoftphone().getCall(callId) != null && !wcsClient.getSoftphone().getCall(callId).isTerminated()) {
					log.warn("Can't find media session associated with call id " + callId);
				}
			}
		} else if (wcsClient instanceof MediaWCSClient) {
			MediaSession session = SessionManager.getInstance().getSession(callId);
			if (session != null) {
				ret = session;
			} else {
				log.warn("Can't find media session with id " + callId);
			}
		}

		return ret;
	}

	public void pong(IClient client, CallArguments callArguments) {
		// Keep-alive reply: the client must be an RtmfpClient or the cast throws. Its session id
		// locates the RTMFP session, whose keep-alive is then reset with false.
		RtmfpClient rtmfpClient = (RtmfpClient)client;
		int sessionId = rtmfpClient.getSessionId();
		com.norvanix.server.rtmfp.session.Session session = com.norvanix.server.rtmfp.session.SessionManager.getInstance().getSession(sessionId);
		if (session != null) {
			session.resetKeepAlive(false);
		} else {
			log.warn("Session not found with id " + sessionId + " for pong");
		}
	}
}
