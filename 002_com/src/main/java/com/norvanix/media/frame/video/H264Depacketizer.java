/*
 * Turns incoming H264 RTP packets into normalized access units and asks the sender to repair
 * losses. addPacket reads each packet's NAL header and sets its frame start and marker. It then
 * inserts the packet into a jitter buffer and, from the insert result and the missing sequence
 * numbers, sends a NACK or PLI through sendFeedback. getDepacketizer pulls assembled frames
 * through the normalizer. processFrame reads each key frame's codec config to update the parser,
 * the normalizer config and the stream's video config, while setStream first seeds the normalizer
 * from SDP sprop parameter sets.
 */
package com.norvanix.media.frame.video;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.RtpDepacketizer;
import com.norvanix.media.frame.timing.AbstractJitterBuffer;
import com.norvanix.media.frame.timing.CodecJitterBuffer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.timing.PacketResult;
import com.norvanix.media.frame.timing.SimpleJitterBuffer;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.frame.video.nal.NalUnit;
import com.norvanix.media.frame.video.nal.NalUnitType;
import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcConfigParser;
import com.norvanix.media.rtp.depacketizer.h264.nal.avc.AvcProfile;
import com.norvanix.media.frame.video.h264.AvcConfigUtils;
import com.norvanix.media.normalizer.Normalizer;
import com.norvanix.media.normalizer.NormalizerFactory;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.codec2.VideoResolution;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.util.Throttle;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Депакетизатор H264:
 * 1. Получаются пакеты от видео потока и складываются в джиттер-буфер
 * 2. Собранные кадры нормализуются, из ключевых кадров выделяются настройки видео потока
 * 3. При потерях пакетов отправляются NACK или PLI
 */
public class H264Depacketizer extends RtpDepacketizer {

	/**
	 * The constructor also fetches the per-client logger under this same name.
	 */
	private static final String LOGGER_NAME = "_com.norvanix.media.rtp.depacketizer.H264.RTPDePacketizerH264";

	private static final Logger LOGGER = LoggerFactory.getLogger(LOGGER_NAME);;

	/**
	 * Для отсылки PLI сообщений
	 */
	Throttle pliLimiter = new Throttle();


	/** Logger */
	private Logger logger3;

	/**
	 * Парсер настроек H264 потока
	 */
	private AvcConfigParser h264Config;
	/**
	 * Проинициализированы ли сеттинги для проигрывания видео потока
	 */
	private boolean spropReceived = false;

	/**
	 * Reassembles packets into frames and reports sequence gaps. A setting picks the
	 * implementation in the constructor, and every PLI sent through sendFeedback resets it.
	 */
	private AbstractJitterBuffer jitterBuffer;

    /**
     * Its output may be queued, so getDepacketizer drains it before pulling a new frame. Its
     * config comes from SDP sprop or from each key frame's SPS and first PPS.
     */
    Normalizer repacketizer;

	/**
	 * Largest count of missing sequence numbers still answered with a NACK; a larger count gets a
	 * PLI. The constructor replaces this default from settings.
	 */
	private int nackThreshold = 200;


	/**
	 * Makes extradata, profile and level get written to the video config only from the first key
	 * frame that carries codec config.
	 */
	private boolean extradataSent = false;


	/**
	 * Depacketize h264 from rtp packets
	 *
	 * @param codec - codec passed to the H264 config parser
	 * @param client - Client requested decoder
	 */
	public H264Depacketizer(Codec codec, MediaClient client)
	{
		super(client);

		logger3 = client.getWCSClient().getLogger(LOGGER_NAME);

		h264Config = new AvcConfigParser(codec);

		// Either implementation is driven only through the AbstractJitterBuffer calls used below.
		if (Settings.H264_NEW_BUFFER.getValue()) {
			jitterBuffer = new SimpleJitterBuffer(client);
		} else {
			jitterBuffer = new CodecJitterBuffer(client, new VideoCodec());
		}
		nackThreshold = Settings.H264_BUFFER_NACK_LIST_THRESHOLD.getValue();

		repacketizer = NormalizerFactory.create(client, new H264AccessUnit(client));
	}

	public AvcConfigParser getH264Config() {
		return h264Config;
	}

	/**
	 * Marker and frame start are adjusted on the packet before insertion, so the jitter buffer
	 * receives them already changed.
	 */
	@Override
    public void addPacket(RtpPacket packet)
	{
		if (logger3.isDebugEnabled())
		{
			logger3.debug("Handle H264 RTP packet ts " + packet.getTimestamp());
		}

		// When enabled, the sender's marker is cleared on every packet; inspectNalType only ever
		// clears markers, never sets one.
		if (Settings.RTP_IN_RESET_MARKER.getValue()) {
			packet.setMarker(false);
		}

		// An empty payload has no NAL header, so the packet keeps its marker and frame type as
		// received.
		if (packet.getBuffer().readable()) {
			inspectNalType(packet);
		}

		PacketResult bufState = jitterBuffer.insertPacket(packet);
		if (logger3.isDebugEnabled()) {
			logger3.debug("H264 buffer insert state " + bufState);
		}


		// A flush result requests a PLI at once, outside the throttle; sendFeedback then also
		// resets the jitter buffer.
		if (bufState.equals(PacketResult.flushIndicator)) {
			sendFeedback(RtcpFeedbackType.PLI, null);

		} else if (pliLimiter.isExpired(20)) {
			// Loss checks run at most once per throttle period of 20 in the throttle's units.
			// Updating first starts the next period whatever the check decides.
			pliLimiter.update();

			List<Integer> missingSeq = jitterBuffer.getMissingSequenceNumbers();
			// With threshold 200, 250 missing numbers give one PLI instead of a long NACK, 3
			// missing give a NACK listing those 3, and none sends nothing.
			if (missingSeq.size() > nackThreshold) {
				if (logger3.isDebugEnabled()) {
					logger3.debug("send pli, nack list too big, size " + missingSeq.size());
				}
				sendFeedback(RtcpFeedbackType.PLI, null);
			} else if (missingSeq.size() > 0) {
				sendFeedback(RtcpFeedbackType.NACK, missingSeq);
			}
		}
	}

	/**
	 * Returns at most one frame per call: first one the normalizer already holds, otherwise the
	 * next jitter buffer frame pushed through it. Returns null if neither yields one. processFrame
	 * runs before returning, so key frame config is applied first.
	 */
	@Override
	public AbstractDepacketizer getDepacketizer() {

		AbstractDepacketizer poll = repacketizer.pollFrame();

		if (poll != null) {
			processFrame((H264AccessUnit) poll);
			return poll;
		} else {
			AbstractDepacketizer frame = jitterBuffer.getNextFrame();

			if (frame != null) {
				repacketizer.process(frame);
				poll = repacketizer.pollFrame();
				if (poll != null) {
					processFrame((H264AccessUnit) poll);
					return poll;
				}
			}
		}
		return null;
	}

	/**
	 * Classifies a packet by the low five bits of its first payload byte, which give the NAL type,
	 * and sets frame type, frame start and marker.
	 */
	private void inspectNalType(RtpPacket packet) {
		ChannelBuffer payload = packet.getBuffer();
		int header = payload.readByte() & 0x1f;
		// Rewinds to the marked reader index so the jitter buffer still reads the payload from
		// that position.
		payload.resetReaderIndex();

		// Every packet is marked a delta frame here; nothing in this method marks a key frame.
		packet.setFrameType(FrameType.videoFrameDelta);
		int nalType = header;
		// a NAL unit starts here unless this is a later fragment of one (FU-A without the S bit)
		packet.setFrameStart(nalType != NalUnitType.FU_A
				|| (payload.readableBytes() > 1 && (payload.getByte(payload.readerIndex() + 1) & 0x80) != 0));


		//set frameType and rtp marker
		switch (nalType)
		{
			// A STAP-A without a slice falls through to the config cases and loses its marker; one
			// with a slice keeps it.
			case NalUnitType.STAP_A:
				// an aggregation packet that carries a slice may end the access unit
				if (hasSlice(payload)) {
					break;
				}
			case NalUnitType.SPS:
			case NalUnitType.PPS:
			case NalUnitType.SEI:
			// Parameter sets, SEI and aggregation packets of them come before the picture data, so
			// their marker is cleared to keep them from closing the access unit early.
				//packets with config
				packet.setMarker(false);
				break;

			// Type 30 leaves marker and frame type alone; only a payload whose backing array
			// equals PADDING sets spropReceived.
			case NalUnitType.RESERVED_NAL_30:
				//config packets
				if (Arrays.equals(PADDING, payload.array())) {
					spropReceived = true;
				}
				break;
		}

		if (logger3.isDebugEnabled()) {
			logger3.debug("processData - " + packet.getSeqNumber() + "; nal type - " + nalType);
		}

	}

	/** Whether a STAP-A payload aggregates a coded slice (NAL types 1 to 5). */
	private static boolean hasSlice(ChannelBuffer stapA) {
		// Starts after the one-byte STAP-A header. Each aggregated unit is a two-byte size
		// followed by the NAL unit, whose header byte is at pos + 2.
		int pos = stapA.readerIndex() + 1;
		// The bound keeps the header byte read inside the buffer; an oversized size jumps past the
		// end and stops the walk.
		while (pos + 2 < stapA.writerIndex()) {
			int type = stapA.getByte(pos + 2) & 0x1f;
			if (type >= 1 && type <= 5) {
				return true;
			}
			// Example: an SPS of size 10 at pos 1 has its type byte at 3 (7, no slice), and the
			// next unit starts at 1 + 2 + 10 = 13.
			pos += 2 + stapA.getUnsignedShort(pos);
		}
		return false;
	}

	/**
	 * Создает фрейм из NAL юнитов
	 *
	 * @param nalUnitArrays NAL юниты
	 * @param ts временная метка
	 * @param keyFrame фрейм является ключевым
	 * @return фрейм или null при ошибке
	 */
	public H264AccessUnit packetize(byte[][] nalUnitArrays, long ts, boolean keyFrame)
	{
		try
		{
			// The ms timestamp becomes ticks at the parsed SPS sample rate. Any exception here or
			// while filling the frame is logged and yields null.
			long time = ClockUtils.msToTicks(ts, h264Config.getSpsInfo().getSampleRate());

			H264AccessUnit frame = new H264AccessUnit(client);
			frame.fillFromNalus(nalUnitArrays, time, keyFrame);

			return frame;
		} catch (Exception e)
		{
			logger3.error("Exception while packetizing H264");
		}

		return null;
	}

	public boolean hasSpropReceived() {
		return spropReceived;
	}

	@Override
	public void setStream(VideoSession stream) {
		super.setStream(stream);

		//config for repack
		SdpMediaInfo processor = stream.getMediaProcessor();
		if (processor != null) {
			// The sprop-parameter-sets for the player's payload type give the normalizer SPS and
			// PPS without waiting for a key frame.
			String sprop = processor.getSpropParameterSets(stream.getRtpVideoPlayer().getVideoConfig().getCodec().getPt());
			if (sprop != null) {
				if (logger3.isDebugEnabled()) {
					logger3.debug("Init h264 sprop repacketizer");
				}
				byte[][] nalUnitArrays = AvcConfigUtils.parseSpropParameterSets(sprop);
				repacketizer.setConfig(nalUnitArrays);
			}
		}
	}

	/**
	 * Sends to the frame listener if set, else to the stream, else nowhere. When NACK is
	 * unsupported, the jitter buffer's decoding state is adjusted instead, and every PLI also
	 * resets the jitter buffer.
	 */
	private void sendFeedback(RtcpFeedbackType pli, List<Integer> missingSeq) {
		if (frameListener != null) {
			switch (pli) {
				case NACK: {
					if (frameListener.isNackSupported()) {
						frameListener.onPacketLoss(RtcpFeedbackType.NACK, missingSeq);
					} else {
						jitterBuffer.adjustDecodingState();
					}
					break;
				}
				case PLI: {
					frameListener.onPacketLoss(RtcpFeedbackType.PLI, null);
					jitterBuffer.reset();
					break;
				}
				default: {
					frameListener.onPacketLoss(pli, null);
				}
			}
		} else if (stream != null) {
			switch (pli) {
				case NACK: {
					if (stream.isRTCPVideoFeedbackAvailable()) {
						stream.sendRTCPVideoFeedback(RtcpFeedbackType.NACK, missingSeq);
					} else {
						jitterBuffer.adjustDecodingState();
					}
					break;
				}
				case PLI: {
					// Only the stream path logs a jitter buffer stall event before its PLI.
					RemoteEventLogger.getInstance().logStreamEvent(stream.getMediaSession().getStream(), SessionState.VIDEO_JITTER_BUFFER_STALL, "");
					stream.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
					jitterBuffer.reset();
					break;
				}
				default: {
					stream.sendRTCPVideoFeedback(pli, null);
				}
			}
		}

	}

	/**
	 * Only key frames are inspected; delta frames pass through unchanged.
	 */
	private void processFrame(H264AccessUnit poll) {
		if (logger3.isDebugEnabled()) {
			logger3.debug("Received normalized frame with nal units - " + poll.getNalUnits().stream().map(NalUnit::getType).map(String::valueOf).collect(Collectors.joining(", ")));
		}

		if (FrameType.videoFrameKey.equals(poll.getHeader())) {
			byte[] config = poll.getKeyFrameConfig();
			if (config != null) {
				h264Config.parse(config);

				// Each key frame with config resets the normalizer to its SPS and first PPS,
				// keeping it in step with config changes.
				repacketizer.setConfig(h264Config.getSps(), h264Config.getPpsList().get(0));
				poll.setWidth(h264Config.getWidth());
				poll.setHeight(h264Config.getHeight());
				// Reporting frame size where every reader of a frame takes it: width in the payload
				// type, height in the clock rate
				poll.setPayloadType(h264Config.getWidth());
				poll.setClockRate(h264Config.getHeight());


				// Stream updates need an RTP session; without one the frame still gets its size.
				if (stream != null && stream.getRtpSession() != null) {
					RtpVideoConfig videoConfig = stream.getRtpVideoPlayer().getVideoConfig();
					if (!extradataSent) {
						extradataSent = true;
						videoConfig.setExtradata(
								AvcConfigUtils.buildExtradata(h264Config.getSps(), h264Config.getPpsList().get(0))
						);
						AvcProfile profile = AvcConfigUtils.parseProfile(h264Config.getSps());
						videoConfig.setProfile(profile.profile);
						videoConfig.setLevel(profile.level);
					}
					// The Annex B payload is stored on every key frame with config, unlike the
					// one-time extradata above.
					byte[] b = poll.getPayload(true);
					logger3.info("Set I-Frame h264CodecConfig - " + poll.getWidth() + "x" + poll.getHeight());
					videoConfig.storeExtraBytes(b);
					VideoResolution videoResolution = new VideoResolution(poll.getWidth(), poll.getHeight());
					// Resolution is reported on each key frame with config, so a size change
					// mid-stream reaches the stream.
					stream.setVideoResolutions(videoResolution, null);
				}
			} else {
				// Without config the decoder settings cannot be updated, so a new key frame is
				// requested; this also resets the jitter buffer.
				logger3.error("Received key frame without codec config. Sent PLI request");
				sendFeedback(RtcpFeedbackType.PLI, null);
			}
		}
	}
}
