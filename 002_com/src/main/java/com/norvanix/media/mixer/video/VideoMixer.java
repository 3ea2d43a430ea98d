/*
 * Turns a set of input video streams into one H264 RTP stream by drawing their latest frames onto
 * a shared canvas and encoding that canvas once per frame interval. The constructor builds the
 * encoder, the canvas and the layout from the mixer config, so the config must be assigned before
 * createVideoConfig and createLayout run. Each call to mixSources advances an internal frame
 * clock, polls every input near that time, keeps only the newest polled frame per stream, asks the
 * layout where each frame goes, and encodes the result. mix works as a one-shot shutdown: it
 * clears the enabled flag and stops the encoder, after which mixSources only returns empty lists;
 * both methods lock the instance so shutdown cannot run during an encode.
 */
package com.norvanix.media.mixer.video;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.h264.H264Profile;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.MixerStage;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.stream.VideoFrame;
import com.norvanix.media.mixer.video.presentation.GridLayout;
import com.norvanix.media.mixer.video.presentation.canvas.MixerCanvas;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mixer stage. Mixes a set of video input streams into one H264 stream.
 */
public class VideoMixer extends MixerStage<VideoFrame, VideoFrame> {
    public static final Logger logger = LoggerFactory.getLogger(VideoMixer.class);

    /**
     * Advertised in the SDP only when the mixer config gives no profile-level-id; the encoder
     * config is then left without an explicit profile and level.
     */
    private static final String DEFAULT_PROFILE_LEVEL_ID = "42e01f";

    private VideoPacketStreamEncoder streamEncoder;
    private IVideoMixerLayout layout;

    private final MixerCanvas canvas;

    /**
     * Written as the SSRC of every outgoing packet.
     */
    private final long defaultPriority = 2;

    /** Mixing frame rate */
    private final int frameRate;

    /** Time interval between two frames in milliseconds */
    private final double frameInterval;
    /**
     * Half a frame interval, rounded: at 30 fps the interval is 33.33 ms and the tolerance is 17
     * ms on either side of the mix time when polling inputs.
     */
    private final long tolerance;

    private String profileLevelId;

    private final MixerConfig mixerConfig;

    public VideoMixer(MediaClient client, final Mixer mixer, int mixedCount, MixerClock clock, int frameRate, String id, String layoutClass, String mixedName, MixerConfig mixerConfig) {
        super(mixer, clock);
        // Used both as the RTP payload type of each packet and as the payload number in the SDP.
        this.mixedCount = mixedCount;
        this.frameRate = frameRate;
        this.mixerConfig = mixerConfig;
        // For example 25 fps gives 40 ms between frames.
        this.frameInterval = 1000d / frameRate;
        this.tolerance = Math.round(frameInterval / 2d);
        VideoCodec videoCodec = new VideoCodec();
        this.streamEncoder = new VideoPacketStreamEncoder(client, videoCodec);
        // The canvas is sized from the encoder config rather than the raw mixer config, so it gets
        // the even width and height chosen there.
        VideoConfig config = createVideoConfig(videoCodec);
        streamEncoder.init(config);
        canvas = MixerCanvas.create(mixerConfig.getMixerType(), config.getWidth(), config.getHeight(), id, mixedName, mixerConfig);
        layout = createLayout(layoutClass);
    }

    public MixerConfig getMixerConfig() {
        return mixerConfig;
    }

    /**
     * A null argument falls back to the class named in the mixer config; if that class cannot be
     * loaded or does not implement IVideoMixerLayout, a GridLayout is used instead.
     */
    private IVideoMixerLayout createLayout(String layoutClass) {
        Object videoMixerLayoutClass = null;
        if (layoutClass == null) {
            layoutClass = mixerConfig.getMixerLayoutClass();
        }
        try {
            videoMixerLayoutClass = Class.forName(layoutClass).newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            logger.error("Can't load class " + mixerConfig.getMixerLayoutClass(), e);
        }
        // A failed load leaves the value null, which fails this instanceof test and so reaches the
        // default layout.
        if (videoMixerLayoutClass instanceof IVideoMixerLayout) {
            logger.info(String.format("%s loaded for mixer video layout", videoMixerLayoutClass.getClass().getSimpleName()));
            ((IVideoMixerLayout) videoMixerLayoutClass).setConfig(mixerConfig);
            return (IVideoMixerLayout) videoMixerLayoutClass;
        } else {
            logger.warn("Custom layout not an instanceof IVideoMixerLayout, loading default layout");
            GridLayout layout = new GridLayout();
            layout.setConfig(mixerConfig);
            return layout;
        }
    }

    /**
     * Builds the encoder settings from the mixer config with packetization mode 1, the same mode
     * announced in getSdp.
     */
    private VideoConfig createVideoConfig(Codec videoCodec) {
        VideoConfig config = new VideoConfig(videoCodec);

        int mixerVideoWidth = mixerConfig.getMixerVideoWidth();
        int mixerVideoHeight = mixerConfig.getMixerVideoHeight();

        //Resolution should be even
        if ((mixerVideoWidth & 0x01) != 0) {
            // Drops an odd pixel, for example 1281 becomes 1280.
            mixerVideoWidth -= 1;
        }
        if ((mixerVideoHeight & 0x01) != 0) {
            mixerVideoHeight -= 1;
        }

        config.setWidth(mixerVideoWidth);
        config.setHeight(mixerVideoHeight);
        config.setBitrate(mixerConfig.getMixerVideoBitrateKbps());
        config.setQuality(mixerConfig.getMixerVideoQuality());
        config.setPacketizationMode(1);

        profileLevelId = mixerConfig.getMixerVideoProfileLevel();
        H264Profile level = new H264Profile(profileLevelId);
        // Only an explicit profile-level-id sets profile and level on the encoder; otherwise the
        // default string is kept for the SDP alone.
        if (profileLevelId != null) {
            config.setProfile(level.getProfile());
            config.setLevel(level.getLevel());
        } else {
            profileLevelId = DEFAULT_PROFILE_LEVEL_ID;
        }
        return config;
    }

    @Override
    public synchronized void mix() {
        // The enabled flag makes shutdown happen once; later calls do nothing.
        if (this.enabled) {
            this.enabled = false;
            streamEncoder.stop();
            canvas.dispose();
        }
    }

    @Override
    public Map<String, List<RtpPacket>> mixSources(List<InputStream<VideoFrame, VideoFrame>> inStreams, Set<String> streamNames) {
        // The per-session variant is not produced by this stage and returns null.
        return null;
    }

    @Override
    public synchronized List<RtpPacket> mixSources(List<InputStream<VideoFrame, VideoFrame>> inStream) {
        if (!this.enabled) {
            return Collections.emptyList();
        }
        // The mix time is still ahead of the clock, so no frame is due yet.
        if (this.currentTime > this.clock.getTime()) {
            if (logger.isTraceEnabled()) {
                logger.trace("Waiting for the next frame, time " + this.getTime() + " timeNow " + this.clock.getTime());
            }
            return Collections.emptyList();
        }
        // Initialize time
        if (this.currentTime == -1) {
            // A currentTime of -1 marks the first frame, which starts at the clock's current time.
            this.currentTime = this.clock.getTime();
            if (logger.isDebugEnabled()) {
                logger.debug("Initialize time to " + this.getTime());
            }
        } else {
            // Advancing by exactly one interval, not jumping to the clock, means that a mixer
            // running behind emits one frame per call until it catches up.
            this.currentTime = this.currentTime + this.frameInterval;
        }
        // Poll media from streams at current time
        final long time = this.getTime();
        // Timecode is time in 90 kHz
        this.lastTime = time * 90;
        if (logger.isTraceEnabled()) {
            logger.trace("Mix video time " + time);
        }
        if (inStream.isEmpty()) {
            // With no inputs an empty layout is still written, so the canvas is encoded and the
            // output keeps its frame rate.
            canvas.writeLayouts(new IVideoMixerLayout.Layout[0]);
        } else {
            final ArrayList<VideoFrame> videoFrames = new ArrayList<>();
            for(InputStream<VideoFrame, VideoFrame> is: inStream) {
                final ArrayList<VideoFrame> frames = is.pollFrames(time, tolerance);
                if (!frames.isEmpty()) {
                    // Each polled frame is removed as it is read; the frame that empties the list
                    // is the newest and is kept, and all earlier ones are released. With three
                    // polled frames, the first two are dropped and the third is mixed.
                    for (Iterator<VideoFrame> iterator = frames.iterator(); iterator.hasNext(); ) {
                        final VideoFrame frame = iterator.next();
                        iterator.remove();
                        if (frames.isEmpty()) {
                            if (logger.isTraceEnabled()) {
                                logger.trace("Add frame " + frame.getSyncTime() + " stream " + frame.name);
                            }
                            videoFrames.add(frame);
                        } else {
                            if (logger.isDebugEnabled()) {
                                logger.debug("Drop frame " + frame.getSyncTime() + " stream " + frame.name);
                            }
                            frame.frame.decrementRef();
                        }
                    }
                }
            }
            if (videoFrames.size() == 0) {
                // Inputs exist but none had a frame near this time, so the canvas is drawn with no
                // frames.
                canvas.writeLayouts(new IVideoMixerLayout.Layout[0]);
            } else {
                final DecoderResult[] inImages = new DecoderResult[videoFrames.size()];
                final String[] decoderNames = new String[videoFrames.size()];
                int i = 0;
                for (final VideoFrame videoFrame : videoFrames) {
                    inImages[i] = (DecoderResult) videoFrame.frame;
                    decoderNames[i] = videoFrame.name;
                    i++;
                }
                IVideoMixerLayout.Layout[] outImages = layout.computeLayout(inImages, decoderNames, canvas.getWidth(), canvas.getHeight());
                canvas.writeLayouts(outImages);
                // The mixer's references on the input frames are released only after writeLayouts
                // has used them.
                for (DecoderResult image : inImages) {
                    image.decrementRef();
                }
            }
        }
        // The canvas image is stamped with both the 90 kHz timecode and the millisecond sync time,
        // encoded, and then its reference is released.
        final DecoderResult canvasImage = canvas.getCanvas();
        canvasImage.setTimecode(lastTime);
        canvasImage.setSyncTime(time);
        List<RtpPacket> packets = this.streamEncoder.encode(canvasImage);
        canvasImage.decrementRef();
        if (packets == null) {
            // A null result from the encoder is treated as no packets.
            packets = Collections.<RtpPacket>emptyList();
        }
        final Iterator<RtpPacket> it = packets.iterator();
        while (it.hasNext()) {
            final RtpPacket packet = it.next();
            packet.setPayloadType(this.mixedCount);
            packet.setSsrc(defaultPriority);
        }
        return packets;
    }

    @Override
    public void addSession(String sessionId) {
        // Do nothing
    }

    @Override
    public void removeSession(String sessionId) {
        // Do nothing
    }

    @Override
    public long getLatency() {
        // Time of the next frame: the current mix time plus one interval, rounded.
        return Math.round(this.currentTime + this.frameInterval);
    }

    @Override
    public String getSdp() {
        // Describes a send-only H264 stream at a 90 kHz clock, using mixedCount as the payload
        // type and the configured or default profile-level-id.
        final StringBuilder builder = new StringBuilder();
        builder.append("m=video 0 RTP/AVP ").append(mixedCount).append("\r\n");
        builder.append("a=rtpmap:").append(mixedCount).append(" H264/90000\r\n");
        builder.append("a=fmtp:").append(mixedCount).append(" profile-level-id=").append(profileLevelId).append(";packetization-mode=1\r\n");
        builder.append("a=sendonly\r\n");
        return builder.toString();
    }

}
