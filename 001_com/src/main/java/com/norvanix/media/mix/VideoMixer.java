/*
 * Produces one composed video frame per clock step. mix paces calls against the shared clock, and
 * preparePackets takes the newest decoded frame from each input stream, asks the layout provider
 * where to place the frames, writes them to the canvas and encodes the canvas into RTP packets.
 * The constructor resolves the output codec, initialises the encoder from the mixer config and
 * picks a layout provider, and getMediaDescription advertises the same codec and profile level in
 * SDP. mix and close are both synchronized on the instance, so the encoder and canvas are not torn
 * down while a frame is being encoded.
 */
package com.norvanix.media.mix;

import com.norvanix.media.mixer.AbstractMixer;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.streams.VideoChunk;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.h264.H264Profile;
import com.norvanix.media.mixer.video.presentation.provider.DescriptorLayoutProvider;
import com.norvanix.media.mixer.video.presentation.provider.DesktopLayoutProvider;
import com.norvanix.media.mixer.video.presentation.provider.LayoutProvider;
import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.media.mixer.video.presentation.canvas.MixerCanvas;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.norvanix.rtp.packet.RtpPacket;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixes the video streams on a canvas and encodes the result to RTP packets.
 */
public class VideoMixer extends AbstractMixer<VideoChunk, VideoChunk> {
	public static final Logger log = LoggerFactory.getLogger(VideoMixer.class);
	private final Codec codec;
	private String desktopKeyWord;
	private boolean debugMode;
	
	private final MixerCanvas canvas;
	private final long channelCount = 2L;
	protected final double syncStep; // ms between frames
	protected final VideoPacketStreamEncoder encoder;
	private final LayoutProvider layout;
	private String profileLevel;
	private final MixerConfig config;
	private static final String DEFAULT_PROFILE_LEVEL = "42e01f"; // Constrained Baseline Level 3.1
	private static final String SILENT = "SILENT"; 
	private static final String TALKING = "TALKING"; 

	public VideoMixer(MediaClient client, Mixer aggregator, MixerClock clock, MixerConfig mixerConfig) {
		super(aggregator, clock);
		this.config = mixerConfig;
		this.desktopKeyWord = config.getMixerVideoLayoutDesktopKeyWord();
		this.debugMode = config.isMixerDebugMode();
		// Dividing by 1000D keeps fractional steps, so 30 fps gives 33.33 ms rather than 33.
		this.syncStep = 1000D / config.getMixerVideoFps();
		// The codec is looked up by the configured name among the codecs available for streaming;
		// a name missing there stops construction with a RuntimeException.
		this.codec = Codecs.create(null, true, CodecMode.STREAMING).getCodecByName(mixerConfig.getVideoOutputCodec());
		if (codec == null) {
			log.error("Failed to use specified video mixer output codec. Make sure it is on the codec list and not excluded for streaming");
			throw new RuntimeException("Bad video mixer codec");
		}
		this.pt = codec.getPt();
		this.encoder = new VideoPacketStreamEncoder(client, codec);
		VideoConfig encoderCfg = createVideoConfig(codec);
		this.encoder.init(encoderCfg);
		this.canvas = MixerCanvas.create(config.getMixerType(), config);

		// A non-empty layout directory selects descriptor-based layouts; otherwise the configured
		// layout class is used.
		if (config.getMixerLayoutDir() != null && !config.getMixerLayoutDir().isEmpty()) {
			this.layout = new DescriptorLayoutProvider(config.getMixerLayoutDir(), config);
		} else {
			this.layout = new DesktopLayoutProvider(config.getMixerLayoutClass(), config);
		}
	}
	
	public MixerConfig getConfig() {
		return config;
	}

	private VideoConfig createVideoConfig(Codec codec) {
		VideoConfig config = new VideoConfig(codec);
		int vWidth = this.config.getMixerVideoWidth();
		int vHeight = this.config.getMixerVideoHeight();
		// Odd dimensions are rounded down to even, so 1281x721 becomes 1280x720.
		if ((vWidth & 1) != 0) vWidth--;
		if ((vHeight & 1) != 0) vHeight--;
		config.setWidth(vWidth);
		config.setHeight(vHeight);
		config.setBitrate(this.config.getMixerVideoBitrateKbps());
		config.setQuality(this.config.getMixerVideoQuality());
		config.setPacketizationMode(1);
		profileLevel = this.config.getMixerVideoProfileLevel();
		H264Profile profile = new H264Profile(profileLevel);
		// Without a configured profile level, VideoConfig keeps its default profile and level, and
		// only the SDP advertises DEFAULT_PROFILE_LEVEL.
		if (profileLevel != null) {
			config.setProfile(profile.getProfile());
			config.setLevel(profile.getLevel());
		} else {
			profileLevel = DEFAULT_PROFILE_LEVEL;
		}
		return config;
	}

	@Override
	public synchronized void close() {
		// The running flag makes a second close a no-op.
		if (running) {
			running = false;			
			encoder.stop();

			canvas.dispose();
		}
	}

	protected List<RtpPacket> preparePackets(List<MixStream<VideoChunk, VideoChunk>> streams) {
		long time = getSyncTime();
		// Milliseconds times 90 gives the 90 kHz RTP video clock, so 1000 ms becomes 90000.
		ts = time * 90; // constant we should use to calculate media time from system time
		if (log.isTraceEnabled()) log.trace("Mix video time " + time);
		// With no streams, or no frames to keep, an empty layout is written but the canvas is
		// still encoded, so output frames continue at the step rate.
		if (streams.isEmpty()) {
			canvas.writeLayouts(new IVideoMixerLayout.Layout[0]);
		} else {
			// Process buffered packets
			long mark = 0;
			if (log.isDebugEnabled()) mark = System.nanoTime();
			ArrayList<VideoChunk> processedVideoBuffer = new ArrayList<>();
			for (MixStream<VideoChunk, VideoChunk> stream : streams) {
				// poll returns the frames due by time, and each iteration removes the head, so
				// only the frame left when the list becomes empty is kept. With three frames due,
				// the first two are released and the third is mixed.
				ArrayList<VideoChunk> frames = stream.poll(time);
				Iterator<VideoChunk> iterator = frames.iterator();
				while (iterator.hasNext()) {
					VideoChunk frame = iterator.next();
					iterator.remove();
					// Keep only the most recent frame of each stream
					if (!frames.isEmpty()) {
						if (log.isDebugEnabled()) log.debug("Drop frame " + frame.getSyncTime() + " stream " + frame.streamName);
						// Dropped frames are released here because they never reach the canvas.
						frame.frame.decrementRef();
					} else {
						if (log.isTraceEnabled()) log.trace("Add frame " + frame.getSyncTime() + " stream " + frame.streamName);
						processedVideoBuffer.add(frame);
					}
				}
			}
			if (log.isDebugEnabled()) log.debug("Process video buffer took " + (System.nanoTime() - mark));
			if (processedVideoBuffer.isEmpty()) {
				canvas.writeLayouts(new IVideoMixerLayout.Layout[0]);
			} else {
				if (log.isDebugEnabled()) log.debug("Frames to mix " + processedVideoBuffer.size());
				// collect frames and their stream names
				YUVFrame[] inputFrames = new DecoderResult[processedVideoBuffer.size()];
				String[] inputStreams = new String[processedVideoBuffer.size()];
				int i = 0;
				for (VideoChunk chunk : processedVideoBuffer) {
					YUVFrame result = chunk.frame;
					FrameState info = new FrameState();
					// The display name is used when present, otherwise the stream name; a stream
					// name containing the desktop keyword is drawn scaled. The desktop flag marks a
					// voiced stream for the canvas's voice-activity frame.
					info.setStreamName(Strings.isNullOrEmpty(chunk.displayName) ? chunk.streamName : chunk.displayName);
					info.setHighlighted(chunk.streamName.contains(this.desktopKeyWord));
					info.setDesktop(chunk.voiced);
					if (this.debugMode) {
						info.setStreamName(info.getStreamName() + " " + chunk.buffered + "ms");
					}
					result.setOpaque(info);
					inputFrames[i] = result;
					inputStreams[i] = chunk.streamName;
					i++;
				}
				// Both arrays share indexes, so the layout provider can match each frame to its
				// stream name.
				layout.update(inputFrames, inputStreams);
				IVideoMixerLayout.Layout[] layouts = layout.computeLayout(inputFrames, inputStreams, canvas.getWidth(), canvas.getHeight());
				canvas.writeLayouts(layouts);
				// The cast succeeds because the array was created as DecoderResult[]; each mixed
				// input frame is released once the layouts are written.
				for (DecoderResult frame : (DecoderResult[]) inputFrames) {
					frame.decrementRef();
				}
			}
		}

		// The canvas frame is stamped with both the RTP time and the mixer time before encoding,
		// and released afterwards.
		DecoderResult frame = canvas.getCanvas();
		frame.setTimecode(ts);
		frame.setSyncTime(time);
		
		long mark = 0;
		if (log.isDebugEnabled()) mark = System.nanoTime();

		List<RtpPacket> packets = encoder.encode(frame);

		if (log.isDebugEnabled()) log.debug("Video encoding took " + (System.nanoTime() - mark));
		
		frame.decrementRef();
		return packets;
	}

	@Override
	public synchronized List<RtpPacket> mix(List<MixStream<VideoChunk, VideoChunk>> streams) {
		if (!running) return Collections.emptyList();
		// Calls arriving before the next step return nothing. Each mixed call advances syncTime by
		// exactly one step, so after a stall frames are produced on consecutive calls until
		// syncTime catches up with the clock.
		if (syncTime > clock.getTime()) {
			if (log.isTraceEnabled()) log.trace("Waiting for the next frame, time "+ getSyncTime() + " timeNow "+ clock.getTime());
			return Collections.emptyList();
		}
		if (syncTime == -1) { // First time
			syncTime = clock.getTime();
			if (log.isDebugEnabled()) log.debug("Initialize time to "+ getSyncTime());
		} else { // This is next synchronization step
			syncTime += syncStep;
		}
		List<RtpPacket> packets = preparePackets(streams);
		if (packets == null) {
			packets = Collections.emptyList();
		}
		// Each packet gets the codec's payload type and the fixed channel count before being
		// returned.
		for (RtpPacket packet : packets) {
			packet.setPayloadType(pt);
			packet.setChannelCount(channelCount);
		}
		return packets;
	}
	@Override
	public Map<String, List<RtpPacket>> mixMCUStyle(List<MixStream<VideoChunk, VideoChunk>> streams, Set<String> with_audio) {
		return null;
	}

	@Override
	public void createEncoder(String streamName) {}
	@Override
	public void closeEncoder(String streamName) {}

	@Override
	public long getNextSyncTime() {
		// For example, syncTime 1000 and a 33.33 ms step give 1033.
		return Math.round(syncTime + syncStep);
	}

	@Override
	public String getMediaDescription() {
		return SdpBuilder.buildVideoDescription(codec, profileLevel);
	}

	@Override
	public Collection<String> getSkippedStreams() {
		// Returns a copy, so callers cannot change the provider's collection.
		return new ArrayList<>(layout.getExcludedStreams());
	}
}
