/*
 * Sends outgoing audio as RTP for one AudioSession. Packets enter through sendPacket,
 * handlePacket, accept and generated, which drop them once stopped or muted, or through
 * injectPacket, which works only while muted. writePacket then drops them while the SDP direction
 * is recvonly or inactive or the session is on hold, marks the first one, and hands each either to
 * the StreamAdapter, when the static jitter setting is on, or straight to dispatchPacket.
 * dispatchPacket numbers packets with sentPackets, derives RTP timestamps and sequence numbers,
 * and keeps the last values that injectPacket continues from. It then sends each packet down one
 * output path, chosen by client type, provider and session mode. writeDtmf and write call
 * dispatchPacket directly, bypassing mute and the SDP and hold check.
 */
package com.norvanix.media.rtp;

import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.PlayerType;
import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.TelephoneEvent;
import com.norvanix.media.generator.AudioGenerator;
import com.norvanix.media.generator.GeneratorListener;
import com.norvanix.media.output.ffmpeg.AudioWriterTask;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.sdp.SdpDirection;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.utils.pacing.FrameSink;
import com.norvanix.rels.RemoteEventLogger;
import com.norvanix.rels.event.SessionState;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.util.HexUtils;
import com.norvanix.server.remote.transcoder.TranscoderAgent;
import com.norvanix.util.Utils;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.locks.LockSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpAudioStreamer extends PacketStreamer implements PacketSink, GeneratorListener, FrameSink {
	private static final String LOG_NAME = "_com.norvanix.media.rtp.RtpAudioStreamer";
	private static final Logger LOG = LoggerFactory.getLogger(LOG_NAME);
	/**
	 * Per-client logger taken from the session's WCSClient; the static LOG serves only the static
	 * initializer.
	 */
	private Logger logger;

	/** COUNT PACKETS RFC2833 **/
	public  static int rfc2833PacketsCount = 11;

	/**
	 * Stream reference
	 */
	private AudioSession streamer = null;

	/**
	 * Exists only when jitterBufferEnabled is true; writePacket and stop check that flag before
	 * touching it.
	 */
	private StreamAdapter jitterBufferStreamer;

	/* RTP Queue */
	protected final LinkedList<RtpPacket> packetQueue;

	/**
	 * Null means writeDtmf only logs a warning and dispatchPacket treats every packet as ordinary
	 * audio.
	 */
	private TelephoneEvent telephoneEvent = null;

	/* Represents is streamer started or not */
	private boolean started = false;

	private long startTime;

	private static boolean jitterBufferEnabled = false;
	private static boolean flashStreamingEstablish = false;

	static {
		// A missing setting leaves the jitter buffer off; parseBoolean gives true only for "true"
		// in any letter case.
		String jitterProperty = Settings.OUT_JITTER_BUFFER_ENABLED.getValue();
		if (jitterProperty != null) {
			try {
				jitterBufferEnabled = Boolean.parseBoolean(jitterProperty);
			} catch (Exception e) {}
			LOG.info("out_jitter_buffer_enabled=" + jitterBufferEnabled);
		}
		/**
		 * set rfc2833PacketsCount by setting value
		 */
		try {
			// parseInt throws on null or non-numeric text, which keeps the default of 11.
			rfc2833PacketsCount = Integer.parseInt(Settings.RFC2833_PACKETS_COUNT.getValue());
		} catch (Exception e) {}
		LOG.info("COUNT_RFC2833_PACKETS: " + rfc2833PacketsCount);
		
		flashStreamingEstablish = Settings.FLASH_STREAMING_ENABLE.getValue();
	}

	/**
	 * Count of dispatched packets, lost ones included; it drives the timestamp and sequence number
	 * and is reset to 0 when dispatch hits an IllegalArgumentException.
	 */
	private int sentPackets = 0;

	/**
	 * Random start in 0..65535; the sent sequence is (sequenceBase + sentPackets) & 0xFFFF, so
	 * base 65530 at packet 10 wraps to 4.
	 */
	private final int sequenceBase = ThreadLocalRandom.current().nextInt(0x10000);

	private AudioGenerator avGenerator;

	private long lastTimestamp;

	private long lastSyncTime;

	/**
	 * Stays -1 until the first dispatch, which is what hasLastSequence checks.
	 */
	private long lastSequence = -1;

	private boolean muted = false;

	private boolean pendingFlag = false;

	/**
	 * Set once the AAC config reaches the Flash client and never cleared, so the config goes out
	 * once per streamer.
	 */
	private boolean aacConfigSent = false;

	public RtpAudioStreamer(AudioSession streamer) {
		this.streamer = streamer;
		// The session must already carry a media client with a WCSClient.
		logger = this.streamer.getMediaClient().getWCSClient().getLogger(LOG_NAME);
		packetQueue = new LinkedList<>();
		// jitterBufferEnabled is fixed by the static block, so an instance either always or never
		// has a StreamAdapter.
		if (jitterBufferEnabled) {
			jitterBufferStreamer = new StreamAdapter(this);
			Utils.setThreadName("JitterBufferStreamer-" + streamer.getLocalPort(), jitterBufferStreamer);
		}
	}

	/**
	 * The local RTP port, known once the RTP session is bound; the jitter thread is named after it.
	 */
	public void setPort(int port) {
		if (jitterBufferStreamer != null) {
			Utils.setThreadName("JitterBufferStreamer-" + port, jitterBufferStreamer);
		}
	}

	public synchronized void setTelephoneEvent(TelephoneEvent telephoneEvent) {
		this.telephoneEvent = telephoneEvent;
	}

	public synchronized void sendPacket(RtpPacket packet) {
		// stopped is the inherited flag set by stop(); isMuted reads the mute state under the same
		// lock already held here.
		if (!stopped && !isMuted()) {
			writePacket(packet);
		} else {
			if (logger.isDebugEnabled()) {
				logger.debug("Can't send rtp packet, stopped {} muted {}", stopped, isMuted());
				logger.debug(packet.toString());
			}
		}
	}

	/**
	 * Only works while muted, so injected packets never mix with live ones. The sequence and the
	 * sync time (the time the RTMP and HLS outputs send) continue from the last dispatched packet
	 * plus offset, the ms since that packet.
	 */
	public synchronized void injectPacket(RtpPacket packet, int offset) {
		if (stopped) {
			if (logger.isDebugEnabled()) {
				logger.debug("Can't send rtp packet, stopped {}", stopped);
			}
			return;
		}
		if (!isMuted()) {
			logger.warn("Injecting audio stream in unmuted streamer!");
			return;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Send packet vod " + packet);
		}
		// Send single muted packet
		packet.setExtendedSequenceNumber(lastSequence + offset);
		packet.setSyncTime(lastSyncTime + offset);
		writePacket(packet);
	}

	/**
	 * Callers reach this through sendPacket or injectPacket, which hold the instance lock; the
	 * method itself takes none.
	 */
	public void writePacket(RtpPacket packet) {
		// Nothing goes out while the far end only sends (recvonly), the stream is inactive or the
		// call is held; the packet is dropped, and started stays false if none has passed yet.
		if (streamer.getSdpState().equals(SdpDirection.recvonly)
				|| streamer.getSdpState().equals(SdpDirection.inactive)
				|| streamer.getMediaSession().isHolded()) {
			logger.debug("Audio is " + streamer.getSdpState() + "; hold - " + streamer.getMediaSession().isHolded());
			return;
		}

		if (!started) {
			if (jitterBufferEnabled) jitterBufferStreamer.start();
			started = true;
			startTime = System.nanoTime();
			// mark packet as first
			packet.setMarker(true);
		}

		// With the jitter buffer the packet is handed to the StreamAdapter; otherwise it is
		// dispatched on the caller's thread.
		if (jitterBufferEnabled) {
			jitterBufferStreamer.enqueue(packet);
		} else {
			dispatchPacket(packet);
		}
	}

	/**
	 * digits must parse as an int, or parseInt throws out of the method. The whole loop, pauses
	 * included, runs under the instance lock, so sendPacket, setMuted and other synchronized calls
	 * wait for it; 11 packets take about 165 ms.
	 */
	public synchronized void writeDtmf(String digits) {
		logger.info("writeDTMF " + digits);
		if (this.stopped) return;

		if (this.telephoneEvent != null) {
			int sampleRate = telephoneEvent.getSampleRate();
			// Samples per packet, for example 8000 / 1000 * FRAME_DURATION_MS. Integer division
			// makes rates below 1000 give 0.
			int ptse = sampleRate / 1000 * RtpConstants.FRAME_DURATION_MS;

			// One header object serves every packet of the event, so the padding set below stays
			// on for the rest of the loop.
			RtpHeader rtpHeader = new RtpHeader(Integer.parseInt(digits), ptse);
			//Маппируем payload типу телефонального события
			RtpPacket packet = createPacket(telephoneEvent.getPt(), false);
			//Устанавливаем маркер в packet.
			packet.setMarker(true);

			// Each copy is made from the previous one, so only packet 0 keeps the marker: it is
			// cleared at i == 1 and inherited as false after that.
			for (int i = 0; i < rfc2833PacketsCount; i++) {
				//Делаем копию packet.
				RtpPacket packetCopy = copyPacket(packet);
				//Убираем маркер с копии.
				if (i == 1) packetCopy.setMarker(false);
				boolean endOfEvent = false;

				// With 11 packets the end-of-event flag is set for i = 9 and 10, while padding is
				// set from i = 8 on.
				if (i > (rfc2833PacketsCount - 3)) endOfEvent = true;

				//Последние 3 раза устанавливаем признак окончания RTPExtension
				if (i >= (rfc2833PacketsCount - 3)) {
					rtpHeader.setPadding(1);
				}

				byte[] buildHeader = rtpHeader.buildHeader(endOfEvent);
				packetCopy.setPayload(buildHeader);
				// prepare coppieng for next packet
				packet = packetCopy;
				try {
					// Dispatched directly, past mute, the SDP and hold check and the jitter
					// buffer; a failure is logged and the loop goes on.
					dispatchPacket(packetCopy);
				} catch (Exception e) {
					logger.error("Can not send DTMF-RtpPacket", e);
				}

				// 15,000,000 ns, a 15 ms pause between event packets.
				LockSupport.parkNanos(15000000L);
			}
		} else {
			logger.warn("telephoneEvent is null");
		}
	}


	@Override
	public void write(RtpPacket packet) {

		try {
			if (logger.isDebugEnabled()) logger.debug("RtpAudioStreamer write data: " + packet.getData() + " pt: " + packet.getPayloadType());

			RtpPacket ackPacket = null;

			// poll returns null on an empty queue, in which case only the given packet is sent.
			synchronized (packetQueue) {
				ackPacket = packetQueue.poll();
			}

			if (ackPacket != null) dispatchPacket(ackPacket);

			dispatchPacket(packet);
		} catch (Exception e) {
			logger.error("Can not send RTP packet", e);
		}
	}


	/**
	 * Runs under the instance lock, so numbering and the last-value fields stay in step across
	 * callers.
	 */
	private synchronized void dispatchPacket(RtpPacket packet) {
		sentPackets++;
		// Only the packet that brings the count to 1 logs AUDIO_SENT; after a reset to 0 the next
		// packet logs it again.
		if (sentPackets < 2) {
			// stream started
			RemoteEventLogger.getInstance().logStreamEvent(streamer.getMediaSession().getStream(), SessionState.AUDIO_SENT, packet);
		}
		int pt = packet.getPayloadType();
		// Payload type 9999 marks a lost packet: it uses up a count, but nothing is sent.
		if (9999 == pt) {
			logger.info("Process lost packet: " + packet + " for streamer " + streamer.getId());
			return;
		}

		long timestamp;
		// Codecs other than G722 use their own sample rate; G722 uses the 8000 Hz RTP clock that
		// RFC 3551 fixes for it.
		long sampleRate = 8000;
		Codec farEndCodec = null;
		try {
			boolean isG722 = false;
			farEndCodec = streamer.getStreamerCodec();
			if (farEndCodec.getName().equalsIgnoreCase("G722")) {
				logger.debug("farendcodecname " + farEndCodec.getName());
				sampleRate = 8000;
				isG722 = true;
			} else {
				sampleRate = (long) farEndCodec.getSampleRate();
			}
			// Time since start in clock units: if FRAME_DURATION_MS were 20, packet 3 at 8000 Hz
			// would get 3 * 20 * 8000 / 1000 = 480.
			timestamp = (long) sentPackets * RtpConstants.FRAME_DURATION_MS * sampleRate / 1000L;

			// AAC (mpeg4-generic) steps 1024 per packet instead, so packet 5 gets 5120.
			if (farEndCodec.getName().equals("mpeg4-generic")) timestamp = ((long) sentPackets * 1024);

			//Если это это событие, то используем время с момента старта события
			boolean isTelephoneEvent = telephoneEvent != null && packet.getPayloadType() == telephoneEvent.getPt();

			// Telephone events keep their payload type and share the timestamp of the marked first
			// packet.
			if (isTelephoneEvent) {
				//Первый пакет события содержит маркер. Его таймстемп используем для всех прочих
				if (packet.isMarker()) dtmfTimestamp = timestamp;

				packet.setTimestamp(dtmfTimestamp);
			} else {
				// Other packets take the codec's payload type, and keep a timestamp the caller set
				// unless it is 0 or the codec is G722.
				packet.setPayloadType(streamer.getStreamerCodec().getPt());
				//Пересчитываем таймстемп, если он не задан или кодек G722
				if (packet.getTimestamp() == 0 || isG722) {
					packet.setTimestamp(timestamp);
				}
			}
			packet.setSequenceNumber(sentPackets);
		} catch (IllegalArgumentException e) {
			if (logger.isDebugEnabled()) logger.info("RtpAudioStreamer write drop sentPackets=" + sentPackets + " to 0");
			sentPackets = 0;
			packet.setTimestamp(0);
		}
		// The sequence runs on from a random base (RFC 3550, 5.1).
		packet.setSequenceNumber((sequenceBase + sentPackets) & 0xFFFF);
		if (logger.isDebugEnabled()) logger.debug("Send audio packet " + packet);
		// Kept for injectPacket, which continues from them, and for hasLastSequence.
		lastSequence = packet.getSequenceNumber();
		lastTimestamp = packet.getTimestamp();
		lastSyncTime = packet.getSyncTime();
		// check were to write
		String mediaProvider = streamer.getMediaSession().getMediaProvider();
		if (streamer.getMediaClient() instanceof TranscoderAgent) {
			if ("mpeg4-generic".equals(streamer.getCurrentCodec().getName())) {
				AudioEncoder.addAuHeader(packet);
			}
			streamer.getMediaClient().playAudio(streamer.getId(), streamer.getCurrentCodec(), packet.getBytes(), packet.getTimestamp(), packet.getSyncTime());
		} else if ((PlayerType.isRtsp(mediaProvider) || PlayerType.isWsPlayer(mediaProvider)) && streamer.isTcpRelay()) {
			if (streamer.getStreamerCodec().getName().equals("mpeg4-generic") && PlayerType.isRtsp(mediaProvider)) {
				AudioEncoder.addAuHeader(packet);
			}
			streamer.getTcpRelaySession().sendPacket(packet);
		} else if (PlayerType.isMse(mediaProvider)) {
			// The MSE relay gets the codec config once, with the first counted packet, when the
			// session has one.
			if (this.sentPackets == 1 && streamer.getStreamerConfig() != null) {
				streamer.getAvccRelay().setAudioConfig(streamer.getStreamerConfig());
			}
			streamer.getAvccRelay().sendAudio(packet);
		} else if (streamer.getMediaSession().isHls()) {
			AudioDataChunk chunk = new AudioDataChunk(streamer.getStreamerCodec(), packet.getPayload(), packet.getTimestamp(),
					packet.getSyncTime());
			Set<IFFHLSOutputWriter> writers = streamer.getMediaSession().getHlsOutputWriters();
			if (!writers.isEmpty()) {
				for (IFFHLSOutputWriter writer : writers) {
					if (writer.isStarted()) {
						writer.addWriterTask(new AudioWriterTask(null, chunk));
					}
				}
			} else {
				IFFHLSOutputWriter hlsOutputWriter = streamer.getMediaSession().getHlsOutputWriter(null);
				if (hlsOutputWriter != null && hlsOutputWriter.isStarted()) {
					hlsOutputWriter.addWriterTask(new AudioWriterTask(null, chunk));
				} else {
					if (logger.isDebugEnabled()) logger.debug("HLS writer " + streamer.getId() + " is null or stopped " +
							(hlsOutputWriter == null ? null : hlsOutputWriter.isStarted()));
				}
			}
		} else if (streamer.getMediaSession().isTransponder()) {
			streamer.getMediaClient().playAudio(streamer.getId(), streamer.getCurrentCodec(), packet.getBytes(), packet.getTimestamp(),
					packet.getSyncTime());
		} else if (streamer.getMediaSession().isFlashStreaming()) {
			WCSClient wcsClient = streamer.getMediaClient().getWCSClient();
			// For AAC the config must reach the client first, prefixed with 0x00, while data
			// packets get 0x01; until the config is sent, each data packet is skipped and the
			// config is retried.
			if ("mpeg4-generic".equals(streamer.getCurrentCodec().getName())) {
				if (!sendAacConfig(wcsClient, packet.getTimestamp(), packet.getSyncTime())) {
					if (logger.isDebugEnabled()) logger.debug("Failed to send aac config, skip packet");
					// don't send data packets if aac header not sent
					return;
				}
				playFlashAudio(wcsClient, (byte) 0x01, packet.getBytes(), packet.getTimestamp(),
						packet.getSyncTime());
			} else {
				wcsClient.playAudio(streamer.getId(), streamer.getCurrentCodec(), packet.getBytes(), packet.getTimestamp(), packet.getSyncTime());
			}
		} else {
			// Plain RTP out through the session's RTP socket, with an AU header added first for
			// AAC.
			if (streamer.getStreamerCodec().getName().equals("mpeg4-generic")) {
				AudioEncoder.addAuHeader(packet);
			}
			streamer.getRtpSession().sendPacket(packet);
		}
	}

	/**
	 * Returns true at once after a successful send; with no config yet it returns false.
	 */
	private boolean sendAacConfig(WCSClient wcsClient, long ts, long seq) {
		if (aacConfigSent) {
			return true;
		}
		if (logger.isDebugEnabled()) logger.debug("Trying to send aac config to flash");
		byte[] config = streamer.getStreamerConfig();
		if (config != null) {
			aacConfigSent = playFlashAudio(wcsClient, (byte) 0x00, config, ts,
					seq);
			if (logger.isDebugEnabled()) logger.debug("Config " + HexUtils.toHexString(config) + " sent " + aacConfigSent);
		}
		return aacConfigSent;
	}

	/**
	 * Prepends the type byte and reports whether the client accepted the data.
	 */
	private boolean playFlashAudio(WCSClient wcsClient, byte type, byte[] data, long timestamp, long sequenceNumber) {
		byte[] modifiedData = AudioEncoder.prependByte(data, type);
		return wcsClient.playAudio(streamer.getId(), streamer.getCurrentCodec(), modifiedData, timestamp, sequenceNumber);
	}
	
	/**
	 * After this, sendPacket, injectPacket and writeDtmf send nothing, and onGeneratorReady starts
	 * no new generator.
	 */
	public void stop() {
		stopped = true;
		if(jitterBufferEnabled && jitterBufferStreamer != null) {
			jitterBufferStreamer.stop();
		}
		stopAvGenerator();
	}

	/**
	 * Does nothing when no generator is running; clearing the field lets onGeneratorReady create a
	 * new one unless stopped.
	 */
	public void stopAvGenerator() {
		if (this.avGenerator != null) {
			this.avGenerator.shutdown();
			this.avGenerator = null;
		}
	}

	/**
	 * Keeps the SSRC, payload type and marker; the caller sets the payload on the new packet.
	 */
	private RtpPacket copyPacket(RtpPacket packet) {
		RtpPacket copy = RtpPacket.create(packet.getSsrc());
		copy.setMediaType(packet.getMediaType());
		copy.setPayloadType(packet.getPayloadType());
		copy.setMarker(packet.isMarker());
		return copy;
	}

	@Override
	public void generated(List<RtpPacket> packets) {
		// Each generated packet goes through sendPacket, so mute and stop apply per packet.
		for (RtpPacket packet : packets) {
			sendPacket(packet);
		}
	}

	/**
	 * False again after a dispatch error resets the count to 0.
	 */
	public boolean hasSentPackets() {
		return sentPackets > 0;
	}

	public synchronized boolean isMuted() {
		return muted;
	}

	public synchronized void setMuted(boolean muted) {
		if (logger.isDebugEnabled()) logger.debug("Mute " + muted);
		this.muted = muted;
	}

	public boolean hasLastSequence() {
		return lastSequence != -1;
	}

	/**
	 * Timestamp 0 lets dispatchPacket fill in the computed one.
	 */
	public RtpPacket createPacket(int pt, boolean marker) {
		RtpPacket packet = new RtpPacket();
		packet.setMediaType(MediaType.V2);
		packet.setMarker(marker);
		packet.setPayloadType(pt);
		packet.setTimestamp(0);
		return packet;
	}

	@Override
	public void onGeneratorReady() {
		// At most one generator runs; it is started only when the session asks for it and the
		// streamer is not stopped, and it reports back through generated.
		if (streamer.getMediaSession().useAVGenerator()) {
			if (avGenerator == null && !stopped) {
				this.avGenerator = new AudioGenerator(streamer.getMediaClient(), this, streamer.getStreamerCodec());
				avGenerator.start();
			}
		}
	}

	/**
	 * Timestamp of the last marked telephone-event packet, reused for the packets that follow it.
	 */
	long dtmfTimestamp = 0;

	public void handlePacket(RtpPacket packet) {
		sendPacket(packet);
	}

	/**
	 * Frames must be RtpPackets; any other type fails the cast.
	 */
	@Override
	public void accept(Object frame) {
		handlePacket((RtpPacket) frame);
	}
}
