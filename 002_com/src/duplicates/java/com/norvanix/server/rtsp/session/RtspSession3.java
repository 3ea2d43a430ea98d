package com.norvanix.server.rtsp.session;

import com.norvanix.rtp.jitter.JitterBuffer;
import com.norvanix.rtp.packet.ReceiverReport;
import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpReport;
import com.norvanix.rtp.packet.RtcpSenderReport;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.rtsp.codec.InterleavedFrame;
import com.norvanix.rtsp.codec.RtspResponseHelper;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.rtsp.RtspUtils;
import com.google.common.collect.Lists;

import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;

/**
 * rtsp session implementation for channel sharing
 */
public class RtspSession3 extends RtspBaseSession {
	/**
	 * audio channel
	 */
	private int audioChannel2 = -1;
	
	/**
	 * video channel
	 */
	private int videoChannel2 = -1;
	
    /**
     * Remote address. Used as sender address for packets received in interleaved frames
     */
	private static final InetSocketAddress REMOTE_ADDRESS = new InetSocketAddress("127.0.0.1",554);

	/**
	 * Audio presence in SDP
	 */
	private boolean hasAudio = false;
	/**
	 * Video presence in SDP
	 */
	private boolean hasVideo = false;
	
	/**
	 * RTP queues
	 */
	private RtpQueues rtpQueues = new RtpQueues();
	
	/**
	 * RTSP session constructor
	 */
	public RtspSession3(Channel c, String s, int r, String streamUrl) {
		super(c, s, r, streamUrl);
	}

	/* Constructs connection object
	 * Cannot use WebSocket tunnel
	 * 
	 * @see com.norvanix.server.rtsp.session.RtspBaseSession#connect()
	 */
	@Override
	public void connect() {
		// Only the first call from INIT creates a connection; later calls do nothing, so setup can
		// call this for every track.
		if (state.equals(RtspSessionState.INIT)) {
			// session needs connection to process streams
			Connection connection = new Connection();
			connection.setMediaProviders(Lists.newArrayList("RTSP"));
			connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
			// The connection does not use a WebSocket tunnel.
			connection.setUseWsTunnel(false);
			mediaHandler.connection(this, connection);
			LOG.info("Session connected to server, id:" + sessionId);
			state = RtspSessionState.CONNECTED;
		}
	}
	
	/* Processes SETUP requests
	 * 
	 * @see com.norvanix.server.rtsp.session.RtspBaseSession#setup
	 */
	@Override
	public boolean setup(String transport, String track, int r) {
		updateActivity();
		//create connection
		connect();
		//save request id
		cseq = r;
		
		//"passive" means that both tracks are present in SDP and one of them was already requested,
		//so the SETUP request is answered here with a transport header
		boolean awaitingMedia = true;
		// With both tracks in the SDP, the first SETUP is not answered here and the stream is
		// published; the second SETUP is answered directly with the transport header.
		if (hasAudio && hasVideo) awaitingMedia = false;
		// passive is true only on a SETUP arriving after one track was already requested in a
		// two-track SDP.
		boolean passive = (awaitingMedia == false && (audioRequested || videoRequested));
		String result = "";
		
		//use track id sent by client to decide between audio and video track
		String trackId = getControlTrack(track);
		if (trackId.equals("audio")) {
			//interleaved transport
			if (interleaved) {
				//extract audio channel for interleaved packets from the transport header
				audioChannel2 = RtspUtils.parsePortFromHeader(transport);
			} else {
				// When interleaving is forced for a non-interleaved request, channel 0 is used
				// instead of the client port.
				if (Settings.RTSP_SERVER_FORSE_INTERLEAVE.getValue()) {
					audioChannel2 = 0;
				} else {
					//extract audio port from the transport header
					audioChannel2 = RtspUtils.parsePortFromTransport(transport);
				}
			}
			//mark that client requested audio
			audioRequested = true;
			//build media-specific transport header response part with ports for media streaming
			if (passive) {
				if (interleaved) {
					result = RtspUtils.buildTransportHeader(audioPort, audioChannel2, audioSsrc + "", true);
				} else {
					result = RtspUtils.buildTransportHeader(audioPort, audioChannel2, audioSsrc + "", false);
				}
			}
		} else if (trackId.equals("video")) {
			//interleaved transport
			if (interleaved) {
				//extract video channel for interleaved packets from the transport header
				videoChannel2 = RtspUtils.parsePortFromHeader(transport);
			} else {
				if (Settings.RTSP_SERVER_FORSE_INTERLEAVE.getValue()) {
					// audio takes channels 0 and 1 (RTP and RTCP), so video uses the next pair
					videoChannel2 = 2;
				} else {
					//udp transport
					//extract video port from the transport header
					videoChannel2 = RtspUtils.parsePortFromTransport(transport);
				}
			}
			//mark that client requested video
			videoRequested = true;
			//build media-specific transport header response part with ports for media streaming
			if (passive) {
				if (interleaved) {
					//interleaved transport
					result = RtspUtils.buildTransportHeader(videoPort, videoChannel2, videoSsrc + "", true);
				} else {
					//udp transport
					result = RtspUtils.buildTransportHeader(videoPort, videoChannel2, videoSsrc + "", false);
				}
			}
		} else {
			LOG.warn("Unknown control element " + trackId);
		}
		//send response to SETUP request
		if (passive) {
			DefaultHttpResponse resp = RtspResponseHelper.createResponse(cseq, getTransportHeader());
			//response will contain media-specific transport header response part
			resp.addHeader("Transport", result);
			getChannel().write(resp);					
		}
		
		// With two tracks, READY is reached only after both have been requested; with one track,
		// the first SETUP is enough.
		if (awaitingMedia == false) {
			if (audioRequested) {
				if (videoRequested) {
					//both tracks requested, everything ready for RECORD request
					state = RtspSessionState.READY;
				}
			}
		} else {
			//everything ready for RECORD request because only one track is present in SDP
			state = RtspSessionState.READY;
		}
		
		// Returning true tells the caller the reply is deferred until publishing responds; false
		// means the response was already written here.
		if (passive == false) {			
			//start translation
			configureStream();
			mediaHandler.publishStream(this, stream);
			//do not reply immediately
			return true;
		} else return false;
	}

	
	/**
	 * Processes RECORD request
	 * 
	 * @see com.norvanix.server.rtsp.session.RtspBaseSession#teardown(int)
	 */
	@Override
	public void teardown(int cseq) {
		this.cseq = cseq;
		updateActivity();
		// A RECORD out of order is only logged; the state still moves to PUBLISHING and a reply is
		// sent.
		if (!state.equals(RtspSessionState.READY)) {
			LOG.error("Received RECORD request but not ready to publish, state " + state);
		}
		state = RtspSessionState.PUBLISHING;
		
		DefaultHttpResponse response = RtspResponseHelper.createResponse(cseq, getTransportHeader());
		response.addHeader("Range", "npt=now-");
		channel.write(response);
	}

	/**
	 * Modifies SDP: added send direction
	 * 
	 * @param sessionName received SDP
	 * 
	 * @see com.norvanix.server.rtsp.session.RtspBaseSession#setSessionName
	 */
	@Override
	public void setSessionName(String sessionName) {
		LOG.info("Remote sdp:\n" + sessionName);
		try {
			SDPAnnounceParser pareser = new SDPAnnounceParser(sessionName);
			SessionDescription desc = pareser.parse();
			Vector<MediaDescription> media = desc.getMediaDescriptions(false);
			for (MediaDescription md : media) {
				Media badmedia = md.getMedia();
				String type = badmedia.getMediaType();
				String control = md.getAttribute("control");
				if ("video".equals(type)) {
					// The control attribute must have the form name=number; a missing control or
					// non-numeric value throws and falls back to the raw SDP below.
					videoTrackId = Integer.parseInt(control.split("=")[1]);
					hasVideo = true;
				}
				if ("audio".equals(type)) {
					audioTrackId = Integer.parseInt(control.split("=")[1]);
					hasAudio = true;
				}
				Vector<AttributeField> mediaAttributes = md.getAttributes(true);
				boolean hasDirection = false;
				for (AttributeField a : mediaAttributes) {
					if (a != null && a.getAttribute() != null) {
						if (isDirectionAttribute(a.getAttribute().getName())) {
							hasDirection = true;
							break;
						}
					}
				}
				// Media without a direction attribute gets sendonly added, since this session only
				// pushes media to the server.
				if (hasDirection == false) {
					AttributeField a = new AttributeField();
					a.setValue(SdpDirection.sendonly.name());
					md.addAttribute(a);
				}
			}
			stream.setHasVideo(hasVideo);
			stream.setHasAudio(hasAudio);
			sdpSessionName = desc.toString();
		} catch (Exception e) {
			// On any parse failure the received SDP is stored unchanged, and the audio and video
			// flags on the stream are left as they were.
			sdpSessionName = sessionName;
			LOG.error("Failed to parse remote SDP", e);
		}
	}
	
	/**
	 * routing packet coming from RTSP source to RTSP clients;
	 * processes only interleaved packets with channel id
	 * equal to audio/video channel id
	 * 
	 * @param interleavedFrame incoming rtp data - interleaved frame 
	 */
	@Override
	public void handlePacket(InterleavedFrame interleavedFrame) {
		byte[] payload = interleavedFrame.getPayload();
		short channelId = interleavedFrame.getChannel();
		// At least two bytes are needed because the second byte is read to tell RTCP from RTP.
		if (payload == null || payload.length < 2) {
			LOG.warn("Interleaved frame too short, channel " + channelId);
			return;
		}
		// A second byte that decodes as an RTCP packet type means RTP and RTCP share this
		// interleaved channel, so the frame is routed to the RTCP handler instead of the RTP
		// decoder.
		if (RtcpPacket.PacketType.fromByte(payload[1]) != null) {
			//rtp and rtcp ports are the same, so we got SR, BYE or APP packet
			if (LOG.isDebugEnabled()) {
				LOG.debug("RTP and RTCP port numbers are the same");
			}
			//we don't need to handle BYE or APP packets
			//but we need to handle SR packets because we need to send corresponding RR
			//rtcp packet valid for audio or video will be chosen and a corresponding RR will be send back
			handleRtcp(interleavedFrame);
		} else {
			RtpPacket packet = RtpPacket.decode(payload);
			// RTP on a channel matching neither track is logged and dropped after decoding.
			if (channelId == audioChannel2) {
				//add packet to audio rtp queue
				rtpQueues.addAudioPacket(packet);
				//send packet to translation session identified by REMOTE_ADDRESS
				mediaHandler.playAudioRtpPacket(this, stream, REMOTE_ADDRESS, packet);
			} else if (channelId == videoChannel2) {
				rtpQueues.addVideoPacket(packet);
				mediaHandler.playVideoRtpPacket(this, stream, REMOTE_ADDRESS, packet);
			} else {
				//unexpected channel
				LOG.warn("Unknown channel " + channelId);
			}
		}
	}
	
	private boolean isDirectionAttribute(String name) {
		// Matching by substring also accepts names that merely contain a direction word.
		return name.contains(SdpDirection.inactive.name())
				|| name.contains(SdpDirection.sendonly.name())
				|| name.contains(SdpDirection.recvonly.name())
				|| name.contains(SdpDirection.sendrecv.name());
	}
	
	/**
	 * Encapsulates queues and provides functions to build RR or SR
	 */
	class RtpQueues {
		/**
		 * ssrc of the session itself
		 */
		private final long ssrc;
		/**
		 * audio jitter buffer
		 */
		protected JitterBuffer audioJitter;

		/**
		 * video jitter buffer
		 */
		protected JitterBuffer videoJitter;

		/**
		 * constructor;
		 * creates jitter buffers for audio and video by given ssrc
		 */
		RtpQueues() {
			// Both jitter buffers share this ssrc of 0.
			this.ssrc = 0;
			audioJitter = new JitterBuffer(ssrc);
			videoJitter = new JitterBuffer(ssrc);
		}

		/**
		 * adding rtp packet from stream (which belongs to session ssrc, if exist) 
		 * to audio jitter buffer
		 * 
		 * @param packet rtp packet
		 */
		private void addAudioPacket(RtpPacket packet) {
			audioJitter.addPacket(packet);
		}

		/**
		 * adding rtp packet from stream (which belongs to session ssrc, if exist) 
		 * to video jitter buffer
		 * 
		 * @param packet rtp packet
		 */
		private void addVideoPacket(RtpPacket packet) {
			videoJitter.addPacket(packet);
		}

		/**
		 * create compound rtcp packet for any jitter buffer
		 * 
		 * @param jitter jitter buffer
		 * @return rtcp compound packet
		 */
		private RtcpCompound buildRtcpCompound(JitterBuffer jitter) {
			List<RtcpPacket> reports = new ArrayList<RtcpPacket>();
			reports.add(buildReceiverReport(jitter));
			return new RtcpCompound(reports);
		}

		/**
		 * create rtcp report with reception statistics of given jitter buffer
		 * 
		 * @param jitter jitter buffer
		 * @return rtcp report
		 */
		private RtcpReport buildReceiverReport(JitterBuffer jitter) {
			// The report is built as a sender report with the session ssrc; a reception block is
			// added only after the buffer has received packets, otherwise the report carries none.
			RtcpReport senderReport = new RtcpSenderReport();
			senderReport.setSsrc(ssrc);
			if (jitter.hasReceivedPackets()) {
				ReceiverReport receiverReport = new ReceiverReport();

				jitter.updateStatistics();

				receiverReport.setSsrc(jitter.getSsrc());
				int fractionLost = (int)jitter.getFractionLost();
				receiverReport.setFractionLost(fractionLost);
				receiverReport.setSequenceNumberCycles((short) jitter.getSequenceNumberCycles());
				receiverReport.setHighestSequenceNumber(jitter.getHighestSequenceNumber());
				int cumulativeLost = jitter.getCumulativeLost();
				receiverReport.setCumulativeLost(cumulativeLost);
				receiverReport.setInterarrivalJitter(jitter.getInterarrivalJitter());
				long delaySinceLastSRInBase32 = jitter.getDelaySinceLastSr();
				receiverReport.setDelaySinceLastSr(delaySinceLastSRInBase32);
				
				senderReport.addReceptionReport(receiverReport);
			}
			return senderReport;
		}

		/**
		 * parses RTCP data to get RTCP compound packet
		 * 
		 * @param data rtcp bytes to parse
		 * @return RTCP compound packet
		 */
		public RtcpCompound parseRtcp(byte[] data) {
			ChannelBuffer data1 = ChannelBuffers.wrappedBuffer(data);
			List<RtcpPacket> packets = new ArrayList<RtcpPacket>();
			//decoding each packet
			while (data1.readableBytes() > 0) {
				int readerIndex = data1.readerIndex();
				try {
					RtcpPacket packet = RtcpPacket.decode(data1);
					//supported classes of packets are handled by handler
					if (packet != null) {
						packets.add(packet);
					}
				} catch (Exception e) {
					LOG.error("Exception caught while decoding RTCP packet.", e);
				}
				//stop if the decoder did not advance in the buffer
				if (data1.readerIndex() <= readerIndex) {
					break;
				}
			}
			// Returns null when nothing decoded, which makes handleRtcp drop the frame without a
			// reply.
			if (!packets.isEmpty()) {
				//if there are some packets in the list, return a new compound
				return new RtcpCompound(packets);
			} else
				return null;
		}
	}
	
	/**
	 * handles RTCP signals by making a suitable answer, which depends
	 * on input packet
	 * 
	 * @param packet incoming RTCP packet(s) as InterleavedFrame
	 */
	private void handleRtcp(InterleavedFrame packet) {
		RtcpCompound compound = rtpQueues.parseRtcp(packet.getPayload());
		if (interleaved && compound != null) {
			RtcpCompound reply = null;
			short channel = packet.getChannel();
			short replyChannel = channel;
			// RTCP replies are matched by the channel one above the RTP channel; a frame on any
			// other channel gets no reply, since reply stays null and sendRtcp writes nothing.
			if (channel == (audioChannel2 + 1)) {
				mediaHandler.playRtcpAudio(this, stream, REMOTE_ADDRESS, compound);
				reply = rtpQueues.buildRtcpCompound(rtpQueues.audioJitter);
			} else if (channel == (videoChannel2 + 1)) {
				mediaHandler.playRtcpVideo(this, stream, REMOTE_ADDRESS, compound);
				reply = rtpQueues.buildRtcpCompound(rtpQueues.videoJitter);
			}
			sendRtcp(reply, replyChannel);
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Received rtcp packet, dropping");
			}
		}
	}
	
	/**
	 * sends rtcp packet to RTSP client through channel;
	 * sends only compound packets
	 * 
	 * @param compound rtcp compound packet
	 */
	private void sendRtcp(RtcpCompound compound, short replyChannel) {
		InterleavedFrame frame = new InterleavedFrame();
		frame.setChannel(replyChannel);
		if (compound != null) {
			List<RtcpPacket> packetList = compound.getPackets();
			// Each packet overwrites the frame payload, so only the last packet of the compound is
			// sent; encode() is called twice, once for the size and once for the bytes.
			for (RtcpPacket pkt : packetList) {				
				byte[] buffer = new byte[pkt.encode().readableBytes()];
				pkt.encode().readBytes(buffer);
				frame.setPayload(buffer);
			}
			//send interleaved data frame
			if (LOG.isDebugEnabled()) {
				LOG.debug("Send interleaved datapacket to " + this.channel.getRemoteAddress() + " ; channel " + replyChannel);
			}
			this.channel.write(frame.toBuffer());
		}
	}
	
	/**
	 * updates stream with data specific for this RTSP session
	 */
	private void configureStream() {
		// Must run before publishStream, which receives this stream with its name, SDP and record
		// setting.
		stream.setMediaSessionId(mediaSessionId);
		//set stream settings
		stream.setName(extractStreamName(streamUrl));
		stream.setMediaProvider("RTSP");
		stream.setSdp(sdpSessionName);
		stream.setMediaType("push");
		stream.setPublished(trackIdControl);
		stream.setRecord(Settings.RECORD_RTSP_STREAMS.getValue());
	}

}
