/*
 * Encodes decoded video once and fans the result out to every attached video session, and handles
 * their RTCP feedback. onDecoderResult tracks the incoming resolution, acts on pending key frame
 * requests, and encodes frames into RTP packets cached by 16-bit sequence number for NACK resends.
 * It then routes the encoder output to each session according to how that session is delivered.
 * addSession registers this group as the RTP session's packet listener and links the session's
 * statistics to the shared BitrateController, which limits resends and takes REMB and receiver
 * reports. Removing the last session stops the encoder.
 */
package com.norvanix.media.distributor;

import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.congestion.estimator.impl.BitrateController;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.stats.VideoGroupStats;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.StreamPlayer;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.stats.MovingAverage;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.utils.CodecLabels;
import com.norvanix.rtcp.CongestionListener;
import com.norvanix.rtcp.RtcpPacketListener;
import com.norvanix.rtcp.feedback.ApplicationLayerMessage;
import com.norvanix.rtcp.feedback.GenericNackMessage;
import com.norvanix.rtcp.feedback.LostPacket;
import com.norvanix.rtp.packet.feedback.RtcpFeedbackMessage;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rtcp.feedback.RtcpMessage;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.util.PacketCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoSessionGroup implements IVideoDistributor, RtcpPacketListener {

	protected Map<String, VideoSession> sessions;
	protected final String name;
	/**
	 * The initial size stays in place until the first decoder result. addSession pushes
	 * resolutions only once this differs from VideoResolution.EMPTY.
	 */
	protected VideoResolution incomingResolution = new VideoResolution(0, 0);
	
	private VideoPacketStreamEncoder encoder;
	/**
	 * Maps 16-bit sequence numbers to sent packets. Every put and get on it happens under lock.
	 */
	protected final PacketCache<Integer, RtpPacket> packetCache;
	protected final Object lock = new Object();
	
	private static final String LOG_NAME = "VideoSessionGroup";
	protected static final Logger LOG = LoggerFactory.getLogger(LOG_NAME);
	protected Logger log;

	/**
	 * -1 means no key frame yet. Both timestamps are in milliseconds since the epoch.
	 */
	protected volatile long lastKeyFrameTime = -1;
	protected volatile long lastFrameTime = -1;

	protected AtomicBoolean keyFrameRequested = new AtomicBoolean(false);

	/**
	 * Tracks every packet sent, decides whether a NACKed packet may be resent, and takes REMB and
	 * receiver report input.
	 */
	protected final BitrateController retransmitter;

	// Performance
	protected MovingAverage timing;

	public VideoSessionGroup(VideoPacketStreamEncoder encoder, MediaClient mediaClient, Codec codec, String name) {
		sessions = new ConcurrentHashMap<>();
		String contextName = LOG_NAME;
		log = mediaClient.getWCSClient().getLogger(CodecLabels.describeCodec(contextName, codec));
		this.name = name;
		this.encoder = encoder;
		packetCache = DistributorHelper.createPacketCache();
		retransmitter = new BitrateController(log);
		timing = new MovingAverage();
	}

	@Override
	public void onDecoderResult(DecoderResult result) {
		long now = System.currentTimeMillis();
		// Resolutions are pushed only when setSize reports a change. The output resolution falls
		// back to the incoming one when the encoder has none set.
		if (incomingResolution.setSize(result.getWidth(), result.getHeight())) {
			VideoResolution resolution = encoder.getResolution();
			if (resolution == null) {
				resolution = incomingResolution;
			}
			for (VideoSession session : sessions.values()) {
				session.setVideoResolutions(incomingResolution, resolution);
			}
		}

		// A pending request asks the encoder for an I-frame at most once every 500 ms. For
		// example, with the last key frame at 1800, a result at 2000 leaves the flag set, and the
		// first result after 2300 triggers the request.
		if (keyFrameRequested.get()) {
			long now2 = System.currentTimeMillis();
			if ((now2 - lastKeyFrameTime) > 500) {
				lastKeyFrameTime = now2;
				keyFrameRequested.set(false);
				encoder.requestIFrame();
			}
		}

		List<RtpPacket> video = encoder.encode(result);
		// A null result is only logged. Sessions are still fed whatever getStreamConfig and
		// getStats return.
		if (video == null) {
			log.warn("Packet encoder returned empty result!");
			video = Collections.emptyList();
		} else {
			for (RtpPacket packet : video) {
				// The number is masked to 16 bits so that cache keys match the wrapped ids
				// computed in the NACK loop.
				packet.setSeqNumber(packet.getSeqNumber() & 0xFFFF);
				synchronized (lock) {
					packetCache.put(packet.getSeqNumber(), packet);
				}
				retransmitter.trackPacket(packet);
			}
		}
		StreamPlayer sp = encoder.getStreamConfig();
		AbstractDepacketizer af = encoder.getStats();
		// The first matching delivery type wins. Flash, HLS, AVCC and transponder sessions use the
		// stream config; transcoder agents and plain RTP sessions use the stats frame, and RTP
		// gets a clone for each session.
		for (VideoSession s : sessions.values()) {
			if (af != null) {
        		s.getMediaSession().onOutgoingVideo(af);
        	}
			
			if (s.getMediaSession().isFlashStreaming()) {
				if (sp != null) {
					if (log.isTraceEnabled()) {
						log.trace("Send video frame to flash, session id " + s.getId());
					}
					sp.playStream(s);
				}
			} else if (s.getMediaSession().isHls()) {
				if (sp != null) {
					DistributorHelper.sendHls(s, sp);
				}
			} else if (s.isAvccRelay()) {
				if (sp != null) {
					DistributorHelper.sendAvcc(s, sp);
				}
			} else if (s.getMediaClient() instanceof TranscoderAgent) {
				if (af != null) {
					s.getMediaClient().playVideo(af);
				}
			} else if (s.getMediaSession().isTransponder()) {
				if (sp != null) {
					s.getMediaClient().playVideo((AbstractDepacketizer) sp);
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace(this + " Feed video session " + s.getId() + " with frame " + af);
				}
				if (af != null) {
					AbstractDepacketizer clone = af.clone();                
					s.send(clone);
				}
			}
		}

		timing.add(System.currentTimeMillis() - now);
	}

	@Override
	public void writeFrame(AbstractDepacketizer af) {//do nothing		
	}

	@Override
	public void addSession(VideoSession session) {
		// The statistics sink is set before the session becomes visible to frame delivery.
		session.getOutgoingVideoStatistics().setSink(retransmitter);

		sessions.put(session.getId(), session);
		// When the resolution is already known, a joining session triggers an immediate I-frame
		// from the encoder and gets its resolutions right away.
		if (!incomingResolution.equals(VideoResolution.EMPTY)) {
			VideoResolution resolution = null;
			if (encoder != null) {
				encoder.requestIFrame();
				resolution = encoder.getResolution();
			}
			if (resolution == null) {
				resolution = incomingResolution;
			}
			session.setVideoResolutions(incomingResolution, resolution);
		}
		// Setting lastKeyFrameTime to now while arming the request makes onDecoderResult wait more
		// than 500 ms before asking for another I-frame.
		lastKeyFrameTime = System.currentTimeMillis();
		keyFrameRequested.set(true);
		CongestionListener rtpSession = session.getRtpSession();
		if (rtpSession != null) {
			// From here on, this session's RTCP reaches this group's onRtcpPacket methods.
			rtpSession.setPacketListener(this);			
			rtpSession.activate();
		}
	}

	@Override
	public boolean removeSession(String id) {
		// An unknown id gives null, which stopRtpSession tolerates. Only removing the last session
		// stops the encoder and returns true; the consumed best session time is discarded.
		VideoSession session = sessions.remove(id);
		stopRtpSession(session);
		if (sessions.isEmpty()) {
			if (encoder != null) {
				encoder.stop();
			}
			retransmitter.consumeBestSessionTime();
			return true;
		}
		return false;
	}

	private void stopRtpSession(VideoSession session) {
		if (session != null) {
			CongestionListener rtpSession = session.getRtpSession();
			if (rtpSession != null) {
				retransmitter.removeSession(rtpSession);
			}
		}
	}
	
	@Override
	public Collection<String> getSessionIds() {
		return Collections.unmodifiableCollection(sessions.keySet());
	}

	@Override
	public boolean isEmpty() {
		return sessions.isEmpty();
	}

	@Override
	public boolean containsSession(String id) {
		return sessions.containsKey(id);
	}

	@Override
	public int getSessionCount() {
		return sessions.size();
	}

	@Override
	public void onRtcpPacket(CongestionListener session, RtcpMessage message) {
		if (message instanceof RtcpFeedbackMessage) {
			RtcpFeedbackType type = ((RtcpFeedbackMessage) message).getType();
			switch (type) {
				case NACK:
					List<LostPacket> packets = ((GenericNackMessage) message).getLostPackets();

					for (LostPacket packet : packets) {
						if (log.isDebugEnabled()) {
							log.debug("REQUEST GENERIC NACK - " + packet.getPacketId() + "; mask - " + packet.getMaskLostPackets());
						}
						// The session is looked up by its RTP session id, so feedback from a
						// session not in this group is ignored.
						VideoSession vs = sessions.get(session.getSessionId());
						if (vs != null) {
							// Resent packets carry this session's payload type, not the original
							// one.
							int pt = vs.getRtpVideoStreamer().getConfig().getCodec().getPt();
							int mask = packet.getMaskLostPackets();
							resendPacket(vs, packet.getPacketId(), pt);
							// Bit i of the mask marks packet id+i+1 as lost, wrapped to 16 bits.
							// For example, id 65535 with mask 0b101 resends 65535, then 0 and 2.
							// Once the controller refuses a resend, the remaining bits are
							// skipped.
							for (int i = 0; i < 16; i++) {
								boolean lost = ((mask >> i) & 1) > 0;
								if (lost) {
									boolean retransmitted = resendPacket(vs,(packet.getPacketId() + i + 1) & 0x0000ffff, pt);
									if (!retransmitted) {
										break;
									}
								}
							}
						}
					}
					break;
				case FIR:
				case PLI:
					if (log.isDebugEnabled()) {
						log.debug("Received rtcp feedback " + type + ", generate I-Frame");
					}
					// The flag only marks the request; the I-frame is requested on the next
					// decoder result that passes the 500 ms check.
					keyFrameRequested.set(true);
					break;
				default:
					break;
			}
		} else if (message instanceof ApplicationLayerMessage) {
			ApplicationLayerMessage remb = (ApplicationLayerMessage) message;
			if (remb.isRemb()) {
				// The REMB bitrate updates the controller; the best session time it produces is
				// consumed and dropped here.
				if (retransmitter.updateBitrate(remb.getBitrate(), session)) {
					retransmitter.consumeBestSessionTime();
				}
			}
		}
	}

	/**
	 * Returns false only when the controller refuses the resend. A cache miss returns true, so the
	 * NACK loop carries on. The clone keeps the cached packet's payload type and sequence number
	 * unchanged for other sessions.
	 */
	private boolean resendPacket(VideoSession vs, int id, int pt) {
		RtpPacket packet;

		synchronized (lock) {
			packet = packetCache.get(id);
		}

		if (packet != null) {
			RtpPacket clonedPacket = packet.clone();
			clonedPacket.setPayloadType(pt);
			DistributorHelper.applyRtpTimestamp(vs, clonedPacket); // Use the sequence number of the current session
			if (log.isDebugEnabled()) {
				log.debug("Re-send packet sn " + clonedPacket.getSeqNumber());
			}
			// The check is made on the cached original, not on the restamped clone.
			boolean canRetransmit = retransmitter.canRetransmit(packet);
			if (!canRetransmit) {
				if (log.isDebugEnabled()) {
					log.debug("Failed to retransmit packet for session " + vs.getId());
				}
				return false;
			}
			vs.getRtpSession().sendPacket(clonedPacket);
		} else {
			if (log.isDebugEnabled()) {
				log.warn("Failed to find packet for re-send, sn " + id);
			}
		}
		return true;
	}

	@Override
	public void onRtcpPacket(CongestionListener session, RtcpSenderReport2 message) {
	}

	@Override
	public void onRtcpPacket(CongestionListener session, RtcpSenderReport message) {
		// Only the first report block is passed to the controller.
		if (message.getReportCount() > 0) {
			ReceiverReport receiverReport = message.getReports().get(0);
			retransmitter.onReceiverReport(receiverReport, session);
		}
	}

	@Override
	public int getSubgroupCount() {
		// These three getters expose the average, minimum and maximum of the per-frame processing
		// times recorded in timing.
		return (int) timing.getAverage();
	}

	@Override
	public int getFrameCount() {
		return timing.getMin();
	}

	@Override
	public int getPacketCount() {
		return timing.getMax();
	}

	@Override
	public List<VideoGroupStats> getSubgroups() {
		List<VideoGroupStats> res = new ArrayList<>();
		// Returns a single stats group with one entry per session, holding its bitrate, frame
		// rate, packet rate and media provider.
		VideoGroupStats gs = new VideoGroupStats(getName2(), true);

		for (VideoSession vs : sessions.values()) {
			gs.addEntry(vs.getId(), vs.getOutgoingVideoStatistics().getAverageBitrate(),
					vs.getOutgoingVideoStatistics().getFrameRate(),
					vs.getOutgoingVideoStatistics().getPacketRate(),
					vs.getMediaSession().getMediaProvider());
		}
		res.add(gs);
		return res;
	}

	@Override
	public void stop() {
		retransmitter.stop();
	}
	
	@Override
	public VideoPacketStreamEncoder getResolutionController() {
		return encoder;
	}
	
	@Override
	public void attachSession(VideoSession session) {
		
	}

	@Override
	public String getName2() {
		// Combines the encoder codec, its WxH size, the bitrate and the group name; for example, a
		// 640x480 encoder gives "...-640x480-...".
		return "VideoDistributor-" + encoder.getCodec() + "-" + encoder.getResolution().getWidth() + "x" + encoder.getResolution().getHeight() + "-"
				+ encoder.getBitrate() + "-" + name;
	}

    @Override
    public boolean isProxy() {
        return false;
    }

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		if (encoder != null) {
			builder.append("GROUP " + encoder.getCodec() + "\n");
			builder.append("encoder resolution: " + encoder.getResolution() + "\n");
			builder.append("resampling: " + encoder.isResample() + "\n");
		} else {
			builder.append("GROUP PROXY\n");
		}
		builder.append("incoming resolution: " + incomingResolution + "\n");
		builder.append("sessions size: " + sessions.size() + "\n");
		return builder.toString();
	}

    @Override
    public Collection<VideoSession> getSessions() {
        return Collections.unmodifiableCollection(sessions.values());
    }
}
