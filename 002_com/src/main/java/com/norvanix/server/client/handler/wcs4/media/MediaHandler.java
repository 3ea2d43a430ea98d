/*
 * Serves client requests against a media server: publishing, playing, stopping, pausing and
 * snapshotting streams, joining rooms, and pushing RTP, RTCP and RTMP media into publish sessions.
 * Nearly every method first resolves the calling IClient to a MediaWCSClient through WCSClients by
 * client id. It then finds the MediaSession in SessionManager, by stream name for published
 * streams or by media session id for subscriptions. Outcomes go back to the client as stream
 * status events on its callback handler. The RTMP audio path keeps state in instance fields across
 * calls (the last AAC codec, its config bytes and the last timestamp), and these are not keyed by
 * stream name, so they are shared by every stream fed through one handler instance.
 */
package com.norvanix.server.client.handler.wcs4.media;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.cdn.profile.IStreamProfile;
import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.frep.FrepService;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.video.FlvVideoCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AAC;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.codec.audio.speex2.SpeexFactory;
import com.norvanix.media.distributor3.SnapshotListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.SessionManager;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnService;
import com.norvanix.server.EventRateMeter;
import com.norvanix.server.room.Room;
import com.norvanix.server.room.RoomManager;
import com.norvanix.server.hls.HLSStreamProvider;
import com.norvanix.server.Server;
import com.norvanix.server.client.CallArguments;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.Invoker;
import com.norvanix.server.client.MediaWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.filter.Filtered;
import com.norvanix.server.commons.rmi.data.impl.ConnectionStatus;
import com.norvanix.server.commons.rmi.data.impl.RoomConfig;
import com.norvanix.server.commons.rmi.data.impl.RoomData;
import com.norvanix.server.commons.rmi.data.impl.RoomStatusEvent;
import com.norvanix.server.commons.rmi.data.impl.Status;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.impl.StreamEvent;
import com.norvanix.server.commons.rmi.data.impl.StreamStatus;
import com.norvanix.server.remote.Agent;
import com.norvanix.server.rtmfp.client.RtmfpClient;
import com.norvanix.server.rtmfp.session.Session;
import com.norvanix.server.ws.client.WSClient;
import com.norvanix.server.ws.client.WSClients;

import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.ice4j.Transport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MediaHandler implements Invoker {

	private static Logger log = LoggerFactory.getLogger(MediaHandler.class.getSimpleName());
	private static Logger logCONNDR = LoggerFactory.getLogger("CONNDR");

	/**
	 * Read once per handler instance when it is constructed; playStream uses it to override every
	 * play request's transport with TCP.
	 */
	private final Boolean FORCE_TCP_TRANSPORT = Settings.ICE_TCP_TRANSPORT_FORCE.getValue();
	/**
	 * Timestamp in milliseconds of the last RTMP audio packet delivered to a session; -1 means
	 * none yet, which disables the lost-packet estimate for the first packet.
	 */
	private int lastTime = -1;

	public void requestStreamInfo(IClient client, Stream stream) {
		// Replies only when this client itself publishes a stream with the requested name;
		// otherwise nothing is sent back.
		MediaWCSClient mediaClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		Stream publishStream = mediaClient.findPublishStreamByName(stream.getName());
		if(publishStream != null) {
			client.call("notifyStreamInfoEvent", publishStream.getStreamInfo());
		}
	}

	/**
	 * Returns true after failing the stream and notifying the client, so the caller must simply
	 * return; false means the stream may proceed.
	 */
	private boolean checkServerOverload(MediaWCSClient mediaClient, Stream stream) {
		boolean isServerOverload = Server.serverOverload;
		if(isServerOverload) {
			log.info("Drop stream cause server is overload " + stream + " CPU usage: " + Server.serverLoadAvg);
			stream.setInfo("Server overload");
			stream.setStatus(StreamStatus.FAILED);
			mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
			return true;
		}
		return false;
	}


	@Filtered("publishStream")
	public void publishStream(IClient client, Stream stream) {
		// the publisher's SDP has to offer sendonly
		if(stream.getSdp() != null) stream.setSdp(stream.getSdp().replaceAll("a=recvonly", "a=sendonly"));
		// Marks the stream as a publish before any check, so failure notifications sent below
		// already carry the publish media type.
		stream.setMediaType("publish");
		log.info("publishStream arguments - " + stream);

		MediaWCSClient mediaClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());

		// Checks run in order and each one that fails has already notified the client, so the
		// method only returns: overload rejection (when enabled), a media session id must be
		// present, and that id must not already be used by this client.
		if (Settings.CPU_LOAD_REJECT.getValue() && checkServerOverload(mediaClient, stream)) {
			return;
		}

		if (!MediaHandlerUtils.assertMediaSessionIdPresent(mediaClient, stream)) {
			return;
		}

		if (!MediaHandlerUtils.assertMediaSessionIdNotInUse(mediaClient, stream)) {
			return;
		}

		try {
			// A stream name can have only one publish session; an existing one is reused only by
			// replacing it.
			MediaSession publishSession = SessionManager.getInstance().findPublishedByStreamName(stream.getName());
			if(publishSession == null) {
				publishSession = MediaHandlerUtils.createMediaSession(mediaClient, stream, null, stream.getMediaProvider(), false, null);
			} else {
				// A live publisher keeps the name and the new request is rejected; a dead one is
				// stopped and removed so a fresh session can be created under the same name.
				if (MediaHandlerUtils.isPublishedStreamAlive(publishSession)) {
					MediaHandlerUtils.notifyStreamIllegalArguments(mediaClient, stream, "Stream name is already in use");
					return;
				} else {
					try {
						log.info("Publish session already exist, terminated " + publishSession.isTerminated() + ", id " + publishSession.getId());
						if(publishSession.getMediaClient() != null) {
							log.info("Session subscribers size " + publishSession.getMediaClient().getMediaSessionsSize());
						}
						// A failure to stop is logged and ignored so that removal and re-creation
						// below still happen.
						publishSession.stop();
					} catch (Exception e) {
						log.warn("Failed to stop published media session with id " + publishSession.getId());
					}
					SessionManager.getInstance().removeSession(publishSession.getId());
					publishSession = MediaHandlerUtils.createMediaSession(mediaClient, stream, null, stream.getMediaProvider(), false, null);
				}
			}

			// Registration fails when the client has disconnected in the meantime; the exception
			// routes into the cleanup and FAILED notification below.
			if (!MediaHandlerUtils.addPublishSession(mediaClient, stream, publishSession)) {
				throw new Exception("MediaClient already disconnected " + client.getClientId());
			}

			// Runs only after the session is registered with the client, so republishing and
			// mixing never start for an unregistered session.
			MediaHandlerUtils.republishAsRtmp(publishSession);
			MediaHandlerUtils.addToMixer(client, stream);

		} catch(Exception e) {
			// Removes whatever session is registered under the request's media session id and
			// reports the exception message as the stream info with status FAILED.
			SessionManager.getInstance().removeSession(stream.getMediaSessionId());
			log.error("publishStream exception ", e);
			stream.setInfo(e.getMessage());
			stream.setStatus(StreamStatus.FAILED);
			mediaClient.getCallbackHandler().notifyStreamStatusEvent(stream);
		}
	}

	@Filtered("unPublishStream")
	public void unPublishStream(IClient client, Stream stream) {
		log.info("unPublishStream - " + stream);
		// Unlike stopStream, this lookup is not null-checked, so the client must still be
		// registered.
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());

		if(mediaWCSClient.containsPublishStream(stream)) {
			// The notification uses the stream returned by termination, not the request object, so
			// it carries the client's stored stream state with the new status.
			Stream actualStream = mediaWCSClient.terminatePublishStreamAndSession(stream);

			actualStream.setStatus(StreamStatus.UNPUBLISHED);
			actualStream.setInfo("Stopped by publisher stop");
			mediaWCSClient.getCallbackHandler().notifyStreamStatusEvent(actualStream);
		} else {
			log.warn("unPublishStream " + stream.getName() + " not found for client " + mediaWCSClient.getClientConfig().getLogin()); 
		}
	}

	/**
	 * Pure delegation to CdnService; no client or session checks are made.
	 */
	public IStreamProfile getCDNStreamProfile(String name) {
		return CdnService.getInstance().getStreamProfile(name);
	}

	/**
	 * Check whether the stream is available to subscribe
	 * @param client client requesting the check
	 * @param stream stream to be subscribed
	 * @return <code>true</code> if stream is available, <code>false</code> - otherwise
	 */
	@Filtered("availableStream")
	public boolean availableStream(IClient client, Stream stream) {
		// Looked up before the branch chain because the third and fifth branches both need it.
		MediaSession publishSession = SessionManager.getInstance().findPublishedByStreamName(stream.getName());

		Status status;
		// Branch order matters: a CDN access denial wins even when a route exists, and a CDN route
		// makes the stream available with no local publish session. Only a local session whose
		// stream status is PUBLISHING counts; any other status gives "Stream not found".
		if (Settings.CDN_ENABLED.getValue() && !isAllowedToPlay(stream, client)) {
			status = createStatus(false, "Restricted access");
		} else 	if(CdnService.getInstance().hasRoute(stream.getName())) {
			// we have route for this stream
			status = createStatus(true, "");
		} else if(publishSession == null || publishSession.getStream() == null || !StreamStatus.PUBLISHING.equals(publishSession.getStream().getStatus())) {
			// no publish session
			status = createStatus(false, "Stream not found");
		} else if(stream.getProfiles() == null || stream.getProfiles().isEmpty()) {
			// simple stream
			status = createStatus(true, "");
		} else {
			// check selected profiles
			status = checkStreamComposite(publishSession);
		}
		// Status values are the strings "true" and "false" built by createStatus.
		if (log.isDebugEnabled()) {
			log.debug("availableStream() = " + status.getStatus() + ", info = " + status.getInfo());
		}
		// The status is tagged with the request's media session id so the client can match the
		// reply to its request.
		status.setId(stream.getMediaSessionId());

		MediaWCSClient actualClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		actualClient.getCallbackHandler().notifyAvailableStream(status);
		// The same result is both pushed to the client and returned to the caller.
		return Boolean.parseBoolean(status.getStatus());
	}

	/**
	 * Asks CdnService whether this stream name may be played under the client's access list
	 * identifier.
	 */
	private boolean isAllowedToPlay(Stream stream, IClient client) {
		MediaWCSClient mediaClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());

		return CdnService.getInstance()
			.isAllowedToPlay(stream.getName(), mediaClient.getWCSClient().getAccessListIdentifier());
	}

	/**
	 * Only the publisher's profiles are examined: available when the published stream has at least
	 * one profile, otherwise "Stream not found". The profiles the subscriber requested are not
	 * compared.
	 */
	private Status checkStreamComposite(MediaSession publishSession) {
		String info = "";
		boolean available;

		if(publishSession.getStream().getProfiles() != null && !publishSession.getStream().getProfiles().isEmpty()) {
			available = true;
		} else {
			available = false;
			info = "Stream not found";
		}

		return createStatus(available, info);
	}

	/**
	 * Example: createStatus(false, "Stream not found") gives status "false" with that info; the id
	 * is set later by availableStream.
	 */
	private Status createStatus(boolean available, String info) {
		Status status = new Status();
		status.setStatus(String.valueOf(available));
		status.setInfo(info);
		return status;
	}

	@Filtered("playStream")
	public void playStream(IClient client, Stream stream) {
		// Counts every play request in the event rate meter, including ones rejected below.
		EventRateMeter.getInstance().markEvent();
		stream.setMediaType("play");

		if (FORCE_TCP_TRANSPORT)
			stream.setTransport(Transport.TCP.toString());

		MediaWCSClient mediaClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		// A disconnected client gets no notification because there is no callback handler to
		// reach.
		if (mediaClient == null) {
			log.warn("playStream MediaClient already disconnected, client " + client + " stream " + stream);
			return;
		}

		if (!MediaHandlerUtils.assertMediaSessionIdPresent(mediaClient, stream)) {
			log.warn("playStream mediaSessionId is not present " + stream);
			return;
		}

		// Resume is tried before the in-use check; if resumeStream handles the request, the in-use
		// assertion is never reached.
		if(MediaHandlerUtils.resumeStream(mediaClient, stream)) {
			return;
		}

		if (!MediaHandlerUtils.assertMediaSessionIdNotInUse(mediaClient, stream)) {
			log.warn("playStream mediaSessionId already in use " + stream);
			return;
		}

		// The last argument tells playStream whether the requester is an HLS stream provider.
		if (!MediaHandlerUtils.playStream(mediaClient, stream, null, client instanceof HLSStreamProvider)) {
			log.warn("playStream failed " + stream);
			return;
		}
	}

	@Filtered("sendStreamEvent")
	public void sendStreamEvent(IClient client, StreamEvent streamEvent) {
		log.info("sendStreamEvent - " + streamEvent);

		// Not null-checked: a disconnected client would fail here.
		MediaWCSClient mediaClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());

		mediaClient.processStreamEvent(streamEvent);
	}

	@Filtered("stopStream")
	public void stopStream(IClient client, Stream stream) {
		// Stops are counted as "other" events, not as play events.
		EventRateMeter.getInstance().markOther();
		log.info("stopStream - " + stream);

		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());

		String streamName = stream.getName();
		String mediaSessionId = stream.getMediaSessionId();
		if(mediaWCSClient != null) {
			// Subscriptions are found by media session id, so the stream name is used only in the
			// log.
			Stream actualStream = mediaWCSClient.getSubscribeStreamById(mediaSessionId);
			if(actualStream != null) {
				actualStream = mediaWCSClient.terminateSubscribeSession(actualStream);

				actualStream.setStatus(StreamStatus.STOPPED);
				actualStream.setInfo("Stopped by user");

				// The per-session state is reset before the STOPPED event is sent.
				mediaWCSClient.reset(mediaSessionId);
				mediaWCSClient.getCallbackHandler().notifyStreamStatusEvent(actualStream);
			} else {
				log.warn("stopStream actualSession doesn't exists, session name " + streamName + " , mediaSessionId " + mediaSessionId);
			}
		} else {
			log.warn("stopStream MediaClient already disconnected, stream " + streamName);
		}
	}

	@Filtered("snapshot")
	public void snapshot(IClient client, final Stream stream) {
		log.info("snapshot - " + stream);

		final MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());

		String streamName  = stream.getName();

		// Snapshots are taken from the published session with this name, whoever requested them.
		MediaSession publishSession = SessionManager.getInstance().findPublishedByStreamName(streamName);
		if(publishSession != null) {
			// The listener reuses the request's stream object; each callback sets status and info
			// on it and notifies the requester, with the URL as info on success and the reason on
			// failure.
			publishSession.getMediaClient().takeSnapshot(new SnapshotListener() {

				@Override
				public void fulfill(String url) {
					stream.setInfo(url);
					stream.setStatus(StreamStatus.SNAPSHOT_COMPLETE);
					mediaWCSClient.getCallbackHandler().notifyStreamStatusEvent(stream);
				}

				@Override
				public void fail(String reason, Exception e) {
					stream.setStatus(StreamStatus.FAILED);
					stream.setInfo(reason);
					mediaWCSClient.getCallbackHandler().notifyStreamStatusEvent(stream);
				}
			});
		} else {
			// With no publisher, the requester gets FAILED with "Stream not found" at once.
			stream.setStatus(StreamStatus.FAILED);
			stream.setInfo("Stream not found");
			mediaWCSClient.getCallbackHandler().notifyStreamStatusEvent(stream);
		}
	}

	public void subscribeRoom(IClient client, RoomConfig room) {
		log.info("subscribeRoom - " + room.getName());

		MediaWCSClient mediaClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		// The first subscriber creates the room with itself as a member; later ones join the
		// existing room.
		Room actualRoom = RoomManager.getInstance().getRoom(room.getName());
		if(actualRoom == null) {
			RoomManager.getInstance().createRoom(room.getName(), mediaClient);
		} else {
			actualRoom.addClient(mediaClient);
		}
	}

	public void sendRoomData(IClient client, RoomData room) {
		log.info("sendRoomData - " + room.getName() + " " + room.getData());

		MediaWCSClient mediaClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		// Data for an unknown room is dropped without any reply.
		Room actualRoom = RoomManager.getInstance().getRoom(room.getName());
		if(actualRoom != null) {
			// The broadcast event is typed SENT_DATA and carries the sender's custom config
			// alongside the data payload.
			RoomStatusEvent statusEvent = new RoomStatusEvent(actualRoom.getName(), "SENT_DATA", mediaClient.getClientConfig().getCustomConfig());
			statusEvent.setData(room.getData());
			actualRoom.broadcast(statusEvent);
		}
	}

	public void unsubscribeRoom(IClient client, RoomConfig room) {
		log.info("unsubscribeRoom - " + room.getName());

		MediaWCSClient mediaClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		Room actualRoom = RoomManager.getInstance().getRoom(room.getName());
		// A room is removed as soon as its last client leaves, so a later subscribe creates it
		// again.
		if(actualRoom != null) {
			actualRoom.removeClient(mediaClient);
			if(actualRoom.isEmpty()) {
				RoomManager.getInstance().removeRoom(actualRoom.getName());
			}
		}
	}

	@Filtered("pauseStream")
	public void pauseStream(IClient client, Stream stream) {
		log.info("pauseStream - " + stream);

		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		// Only a stream this client subscribes to can be paused; anything else is ignored without
		// a reply.
		if(mediaWCSClient.containsSubscribeStream(stream)) {
			MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());

			if(session != null) {
				// PAUSED is reported only when the suspend call returns true; otherwise the client
				// hears nothing.
				boolean paused = session.suspendTcpRelaySession(true);
				if(paused) {
					stream.setStatus(StreamStatus.PAUSED);
					mediaWCSClient.getCallbackHandler().notifyStreamStatusEvent(stream);
				}
			} else {
				log.warn("Requested stream not found, can't pause!");
			}
		}
	}

	public void updateStreamSdp(IClient client, Stream stream) {
		log.info("updateStreamSdp - " + stream);

		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		// The status event goes out whenever the client owns the subscription, even when the
		// session was missing or the SDP update threw.
		if(mediaWCSClient.containsSubscribeStream(stream)) {
			MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
			if(session != null) {
				try {
					// Subscriber SDP updates pass false as the first flag, while setRemoteSDP
					// below passes true.
					session.setRemoteSDP(stream.getSdp(), false, false);
				} catch (Exception e) {
					log.error("Failed to update stream sdp!", e);
				}
			} else {
				log.warn("media session not found!");
			}
			mediaWCSClient.getCallbackHandler().notifyStreamStatusEvent(stream);
		} else {
			log.warn("updateStreamSdp client doesn't have stream requested");
		}
	}

	public void requestPictureUpdate(IClient client, Stream stream) {
		log.info("requestPictureUpdate - " + stream);

		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient.containsSubscribeStream(stream)) {
			MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
			// The session may be null here; it is passed on as found.
			mediaWCSClient.requestFIR(stream, session);
		}
	}

	public void setRemoteSDP(IClient client, Stream stream) {
		// Remote SDP is accepted only from Agent clients. A publish stream is matched by name,
		// and a subscribe stream by media session id.
		if(client instanceof Agent) {
			MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
			// Publish ownership is checked first, so a stream the client both publishes and
			// subscribes takes the publish path.
			if(mediaWCSClient.containsPublishStream(stream)) {
				MediaSession publishedSession = SessionManager.getInstance().findPublishedByStreamName(stream.getName());

				try {
					publishedSession.setRemoteSDP(stream.getSdp(), true, false);
				} catch(Exception e) {
					log.error("Failed ",e);
				}
			} else if(mediaWCSClient.containsSubscribeStream(stream)) {
				MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
				try {
					session.setRemoteSDP(stream.getSdp(), true, false);
				} catch(Exception e) {
					log.error("Failed ",e);
				}
			}
		}
	}

	public boolean hasSubscribers(String streamName) {
		MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
		// True only when a publish session exists for the name and its media client reports itself
		// used.
		return session != null && session.getMediaClient().isUsed();
	}

	/**
	 * Returns true once the writer is attached to the session found by media session id; false
	 * when the client is gone or no such session exists.
	 */
	public boolean setHLSOutputWriter(IClient client, Stream stream, IFFHLSOutputWriter ffmpegWriter) {
		boolean result = false;
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient != null) {
			MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
			if(session != null) {
				session.setHlsOutputWriter(ffmpegWriter);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Same as setHLSOutputWriter but attaches one writer per video profile through the given map.
	 */
	public boolean setHLSOutputWriters(IClient client, Stream stream, Map<IVideoStreamProfile, IFFHLSOutputWriter> ffmpegWriters) {
		boolean result = false;
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient != null) {
			MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
			if(session != null) {
				session.setHlsOutputWriters(ffmpegWriters);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Packets are accepted only for streams this client publishes and are passed to the session's
	 * audio session with their source address.
	 */
	public void playAudioRtpPacket(IClient client, Stream stream, SocketAddress address, RtpPacket packet) {
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient != null) {
			if(mediaWCSClient.containsPublishStream(stream)) {
				SessionManager.getInstance().getSession(stream.getMediaSessionId()).getAudioSession().insertRtpPacket(address, packet);
			}
		}
	}

	public void playVideoRtpPacket(IClient client, Stream stream, SocketAddress address, RtpPacket packet) {
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient != null) {
			if(mediaWCSClient.containsPublishStream(stream)) {
				SessionManager.getInstance().getSession(stream.getMediaSessionId()).getVideoSession().insertRtpPacket(address, packet);
			}
		}
	}

	/**
	 * Routes the packet to the first video session whose profile equals the given one; with no
	 * match the packet is dropped.
	 */
	public void playVideoRtpPacket(IClient client, Stream stream, SocketAddress address, RtpPacket packet, IVideoStreamProfile profile) {
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient != null) {
			if(mediaWCSClient.containsPublishStream(stream)) {
				List<VideoSession> videoSessions = SessionManager.getInstance().getSession(stream.getMediaSessionId()).getVideoSessions();
				for(VideoSession videoSession : videoSessions) {
					if(videoSession.getProfile().equals(profile)) {
						videoSession.insertRtpPacket(address, packet);
						return;
					}
				}
			}
		}
	}

	public void playRtcpAudio(IClient client, Stream stream, SocketAddress address, RtcpCompound rtcp) {
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient != null) {
			if(mediaWCSClient.containsPublishStream(stream)) {
				SessionManager.getInstance().getSession(stream.getMediaSessionId()).getAudioSession().insertRtcpPacket(address, rtcp);
			}
		}
	}

	public void playRtcpVideo(IClient client, Stream stream, SocketAddress address, RtcpCompound rtcp) {
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient != null) {
			if(mediaWCSClient.containsPublishStream(stream)) {
				SessionManager.getInstance().getSession(stream.getMediaSessionId()).getVideoSession().insertRtcpPacket(address, rtcp);
			}
		}
	}

	/**
	 * Same profile matching as the RTP variant; RTCP for an unknown profile is dropped.
	 */
	public void playRtcpVideo(IClient client, Stream stream, SocketAddress address, RtcpCompound rtcp, IVideoStreamProfile profile) {
		MediaWCSClient mediaWCSClient = (MediaWCSClient) WCSClients.getInstance().findByClientId(client.getClientId());
		if(mediaWCSClient != null) {
			if(mediaWCSClient.containsPublishStream(stream)) {
				List<VideoSession> videoSessions = SessionManager.getInstance().getSession(stream.getMediaSessionId()).getVideoSessions();
				for(VideoSession videoSession : videoSessions) {
					if(videoSession.getProfile().equals(profile)) {
						videoSession.insertRtcpPacket(address, rtcp);
						return;
					}
				}
			}
		}
	}

	/**
	 * Keepalive replies: WebSocket clients are acknowledged by channel, RTMFP clients by session
	 * id; other client types are ignored.
	 */
	public void pong(IClient client, CallArguments arguments) {
		if(client instanceof WSClient) {
			WSClients.getInstance().handlePong(((WSClient)client).getChannel());
		} else if(client instanceof RtmfpClient) {
			int sessionId = ((RtmfpClient)client).getSessionId();
			// Fully qualified because this RTMFP SessionManager differs from the imported media
			// SessionManager.
			Session session = com.norvanix.server.rtmfp.session.SessionManager.getInstance().getSession(sessionId);
			if(session != null) {
				session.resetKeepAlive(false);
			} else {
				log.warn("Session not found with id " + sessionId + " for pong");
			}
		}
	}

	/**
	 * Returns null when no session has this media session id.
	 */
	public RtpVideoConfig getVideoConfig(Stream stream) {
		MediaSession session = SessionManager.getInstance().getSession(stream.getMediaSessionId());
		if(session != null) {
			return session.getVideoSession().getRtpVideoPlayer().getVideoConfig();
		}
		return null;
	}

	/**
	 * AAC codec built from the last codec config packet; reused for later AAC data packets that
	 * carry no config.
	 */
	private Codec codec;
	/**
	 * Config bytes of the last AAC config packet without its two header bytes; once set, never
	 * cleared, and reapplied to the session for every later audio packet, whatever its format.
	 */
	private byte[] codecConfig;
	//настройка для включения/выключения учёта потерянных аудиопакетов
	private final boolean accountForLostAudio;

	{
		{
			// Runs in the instance initializer, before any constructor body, so the final field is
			// fixed for the life of the handler.
			accountForLostAudio = Settings.RTMP_PULL_AGENT_ACCOUNT_FOR_LOST_AUDIO.getValue();
		}
	}

	public void playRtmpAudioPacket(IClient client, String streamName, int timestamp, byte[] audioData) {
		Codec audioCodec = null;
		if(audioData.length == 0) {
			log.debug("onAudioPacket audio data is null!");
			return;
		}
		// The high nibble of the first byte selects the codec; example: first byte 0xAF gives 0xAF
		// >>> 4 = 10, the AAC branch.
		int format = (audioData[0] & 0xff) >>> 4;
		switch(format) {
			case 10:
				if(audioData.length < 2) {
					log.debug("onAudioPacket aac packet type is missing");
					return;
				}
				// Packet type 0 carries codec config and needs at least two config bytes after the
				// two header bytes, hence the four-byte minimum.
				if(audioData[1] == 0) {
					if(audioData.length < 4) {
						log.warn("AAC codec config is too short: " + audioData.length + " bytes");
						return;
					}
					AudioSettings setting = new AudioSettings();
					// Four-bit index from the low three bits of byte 2 and the top bit of byte 3,
					// channels from bits 3 and 4 of byte 3. Example: bytes 0x12, 0x10 give index
					// (2 << 1) | 0 = 4 and channelNum (0x10 & 0x18) >> 3 = 2.
					int configIndex = ((audioData[2] & 0x07) << 1) | ((audioData[3] & 0x80) >> 7);
					setting.setSampleRate(AAC.samplingFrequencyIndexMap.get(configIndex));
					int channelNum = (audioData[3] & 0x18) >> 3;
					// A zero channel value leaves the settings' channel count untouched.
					if(channelNum > 0) {
						setting.setChannels(channelNum);
					}
					audioCodec = AACFactory.create(setting);
					log.info("Received AAC Codec config with " + setting);
					codec = audioCodec;
					codecConfig = Arrays.copyOfRange(audioData, 2, audioData.length);
				} else {
					//используем кодек, сохранённый при получении конфига
					if(codec == null) {
						log.warn("Codec config not found for aac from flash");
						return;
					}
					audioCodec = codec;
				}
				log.debug("Audio data codec aac");
				break;
			case 11:
				audioCodec = SpeexFactory.newSpeexCodec();
				log.debug("Audio data codec speex");
				break;
			case 7:
				audioCodec = new G711Alaw();
				log.debug("Audio data codec alaw");
				break;
			case 8:
				audioCodec = new G711Ulaw();
				log.debug("Audio data codec ulaw");
				break;
			// Unsupported formats are dropped before the session lookup, so lastTime is not
			// advanced.
			default:
				log.debug("Audio data codec unknown");
				return;
		}
		MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
		if(session != null) {
			//если настройка включена и пакет пришёл не в первый раз (lastTime изначально -1)
			if(accountForLostAudio && (lastTime != -1)) {
				// AAC packets are skipped here; the gap estimate applies only to the other codecs.
				if(!audioCodec.getName().equals("mpeg4-generic")) {
					//число пропущенных пакетов по 20 мс
					int insertCount = (timestamp - lastTime - 20) / 20;
					if(insertCount > 0) {
						session.getMediaClient().lostAudioPacket(insertCount);
					}
				}
			}
			if(codecConfig != null) {
				session.getAudioSession().setStreamerConfig(codecConfig);
			}
			session.getAudioSession().setAudioCodecByName(audioCodec);
			// The millisecond timestamp is passed both raw and converted with the codec's sample
			// rate.
			session.getMediaClient().playAudio("", audioCodec, audioData, ClockUtils.msToTicks(timestamp, audioCodec.getSampleRate()), timestamp);
			// Updated only when a session was found, so packets for unknown streams do not affect
			// the next gap estimate.
			lastTime = timestamp;
		} else {
			log.warn("Can't find mediasession with stream name " + streamName);
		}
	}

	public void playRtmpVideoPacket(IClient client, String streamName, int timestamp, byte[] videoData) {
		// With video disabled by settings, every RTMP video packet is discarded before any
		// parsing.
		if(!Settings.VIDEO_ENABLED.getValue()) {
			return;
		}
		if(videoData.length == 0) {
			log.debug("onVideoPacket video data is empty!");
			return;
		}
		// A one-byte packet has no packet type byte, which the codec choice and keyframe checks
		// below must guard against.
		boolean hasPacketType = videoData.length > 1;
		boolean iframe = false;
		// Looked up before codec choice, but a missing session only means the packet is dropped at
		// the end, with no log.
		MediaSession session = SessionManager.getInstance().findPublishedByStreamName(streamName);
		Codec videoCodec = null;
		// These are the first two bytes of an FLV video tag. 0x17 marks a keyframe and 0x27 an
		// inter frame, and the second byte is the AVC packet type. Only these three combinations
		// select VideoCodec. Everything else, including one-byte packets, gets FlvVideoCodec.
		if(hasPacketType && ((videoData[0] == 0x17 && videoData[1] == 0x00) || (videoData[0] == 0x17 && videoData[1] == 0x01) || (videoData[0] == 0x27 && videoData[1] == 0x01))) {
			videoCodec = new VideoCodec();
		} else {
			videoCodec = new FlvVideoCodec();
		}
		// keyframe detection for H264
		if(videoCodec.getName().equals("H264")) {
			// Both 0x17 with packet type 0 (sequence header) and a one-byte 0x17 packet are
			// treated as non-keyframes. Any first byte other than 0x17 is treated as a non-keyframe.
			if(videoData[0] == 0x17) {
				if(!hasPacketType) {
					iframe = false;
				} else if(videoData[1] == 0x00) {
					iframe = false;
				} else if(videoData[1] == 0x01) {
					iframe = true;
				}
			} else {
				iframe = false;
			}
		}

		// The video session is told the codec before playVideo runs, on every packet.
		if(session != null) {
			session.getVideoSession().onReceiveDataWithCodec(videoCodec);
			session.getMediaClient().playVideo("", videoCodec, videoData, iframe, timestamp, 0, timestamp);
		}
	}

	public void logClientDisconnect(WCSClient client, String reason) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Both the logged date and the duration are measured from the client's auth date.
		final String date = sdf.format(client.getClientConfig().getAuthDate());
		String clientId = client.getClient().getClientId();
		final long disconnectTime = new Date().getTime();
		// Whole seconds, truncated; example: authenticated 90.7 s before disconnect gives 90.
		final long duration = (disconnectTime - client.getClientConfig().getAuthDate().getTime()) / 1000;

		// Writes a semicolon-separated record (date, client id, DISCONNECTED, reason, duration)
		// with a trailing semicolon to the CONNDR logger, then reports the same values to
		// FrepService.
		logCONNDR.info("{};{};{};{};{};", date, clientId, ConnectionStatus.DISCONNECTED, reason, duration);
		FrepService.getInstance().logNotify(clientId, ConnectionStatus.DISCONNECTED.toString(),reason,duration);
	}

}
