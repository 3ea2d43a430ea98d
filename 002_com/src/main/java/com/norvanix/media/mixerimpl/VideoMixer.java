/*
 * Composites the newest frame from each input stream into one canvas and encodes it as an H.264
 * RTP stream. Each mixSources call advances an ideal frame clock by one interval and polls the
 * frames due by that time, keeping the last one per stream. It passes them, with per-frame display
 * state, to a pluggable layout that places them on the canvas. It then encodes the canvas and
 * stamps each packet with the mixer id as payload type and a fixed priority. mix() switches the
 * stage off, and getSdp describes the output with the same payload type and profile level.
 */
package com.norvanix.media.mixerimpl;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.encoder.VideoPacketStreamEncoder;
import com.norvanix.media.h264.H264Profile;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.MixerStage;
import com.norvanix.media.mixer.stream.InputStream;
import com.norvanix.media.mixer.video.presentation.FrameState;
import com.norvanix.media.mixerimpl.session.VideoFrame;
import com.norvanix.media.mixer.video.presentation.GridLayout;
import com.norvanix.media.mixer.video.presentation.canvas.MixerCanvas;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.media.IVideoMixerLayout;
import com.norvanix.sdk.media.YUVFrame;
import com.norvanix.server.commons.rmi.data.impl.MixerConfig;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Video mixer main class
 *
 */
public class VideoMixer extends MixerStage<VideoFrame, VideoFrame> {

    public static final Logger log = LoggerFactory.getLogger(VideoMixer.class);

    private static final String DEFAULT_PROFILE_LEVEL = "42e01f";
    private static final String SILENT_STATE = "SILENT";
    private static final String TALKING_STATE = "TALKING";
    private final MixerCanvas mixerGrid;
    private final long priority = 2;
    /**
     * Milliseconds between output frames, kept fractional; e.g. 25 fps gives 40.0 and 30 fps gives
     * 33.33.
     */
    private final double frameIntervalMs;
    private final VideoPacketStreamEncoder encoder;
    /**
     * Set by createVideoConfig, either from the config or to the default, and read by getSdp.
     */
    private String profileLevel;
    private String desktopKeyWord;
    private boolean debugMode;
    private final IVideoMixerLayout layout;
    private final MixerConfig config;

    /**
     * Constructor
     *
     * @param client media client for the encoder
     * @param parent Mixer instance
     * @param mixerId Mixer identification number, used as payload type
     * @param clock mixer clock - source of current system time
     * @param framerate the framerate
     * @param mixerKey mixer key passed to the canvas
     * @param layoutClassName className of IVideoMixerLayout for custom Layouts
     * @param mixerLabel mixer label passed to the canvas
     * @param config mixer configuration
     */
    public VideoMixer(MediaClient client, Mixer parent, int mixerId, MixerClock clock, int framerate,
            String mixerKey, String layoutClassName, String mixerLabel, MixerConfig config) {
        super(parent, clock);
        // The mixer id doubles as the RTP payload type, both on encoded packets and in the SDP.
        this.mixedCount = mixerId;
        this.config = config;
        this.desktopKeyWord = config.getMixerVideoLayoutDesktopKeyWord();
        this.debugMode = config.isMixerDebugMode();
        // set the interval between two frames in ms
        this.frameIntervalMs = 1000.0 / framerate;
        VideoCodec codec = new VideoCodec();
        this.encoder = new VideoPacketStreamEncoder(client, codec);
        VideoConfig encoderConfig = createVideoConfig(codec);
        // The encoder is set up with the even-sized config before the canvas is created, and the
        // canvas takes its width and height from that same config.
        encoder.init(encoderConfig);
        this.mixerGrid = MixerCanvas.create(config.getMixerType(), encoderConfig.getWidth(), encoderConfig.getHeight(),
                mixerKey, mixerLabel, config);
        this.layout = createLayout(layoutClassName);
        layout.setConfig(config);
    }

    public MixerConfig getConfig() {
        return config;
    }

    /**
     * A null class name falls back to the configured layout class. A class that cannot be loaded
     * or instantiated, or that does not implement IVideoMixerLayout, is replaced by a GridLayout.
     */
    private IVideoMixerLayout createLayout(String layoutClassName) {
        Object layout = null;
        if (layoutClassName == null) {
            layoutClassName = config.getMixerLayoutClass();
        }
        try {
            layout = Class.forName(layoutClassName).newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException ex) {
            log.error("Can't load class " + layoutClassName, ex);
        }
        // A failed load leaves layout null, and null fails instanceof, so it also takes the
        // GridLayout branch.
        if (layout instanceof IVideoMixerLayout) {
            log.info(layout.getClass().getSimpleName() + " loaded for mixer video layout");
            ((IVideoMixerLayout) layout).setConfig(config);
            return (IVideoMixerLayout) layout;
        } else {
            log.warn("Custom layout not an instanceof IVideoMixerLayout, loading default layout");
            GridLayout grid = new GridLayout();
            grid.setConfig(config);
            return grid;
        }
    }

    private VideoConfig createVideoConfig(Codec codec) {
        VideoConfig videoConfig = new VideoConfig(codec);
        int width = config.getMixerVideoWidth();
        // force the size to even number
        int height = config.getMixerVideoHeight();
        // An odd size loses one pixel and an even size passes unchanged, e.g. 641x481 becomes
        // 640x480.
        width = (width & 0x1) != 0x0 ? width - 1 : width;
        height = (height & 0x1) != 0x0 ? height - 1 : height;
        videoConfig.setWidth(width);
        videoConfig.setHeight(height);
        videoConfig.setBitrate(config.getMixerVideoBitrateKbps());
        videoConfig.setQuality(config.getMixerVideoQuality());
        videoConfig.setPacketizationMode(1);
        // Stored on the instance because getSdp reads it later.
        this.profileLevel = config.getMixerVideoProfileLevel();
        H264Profile profile = new H264Profile(profileLevel);
        // With no configured profile, no profile or level is set on the encoder config, while the
        // SDP advertises the default 42e01f.
        if (profileLevel != null) {
            videoConfig.setProfile(profile.getProfile());
            videoConfig.setLevel(profile.getLevel());
        } else {
            profileLevel = DEFAULT_PROFILE_LEVEL;
        }
        return videoConfig;
    }

    /**
     * Shuts the stage down rather than mixing. The first call stops the encoder and disposes the
     * canvas, and later calls do nothing. Being synchronized, it cannot run in the middle of
     * mixSources, which afterwards returns no packets.
     */
    @Override
    public synchronized void mix() {
        if (enabled) {
            enabled = false;
            encoder.stop();
            mixerGrid.dispose();
        }
    }

    /**
     * Time of the next output frame, e.g. currentTime 1000 with a 40 ms interval gives 1040.
     */
    @Override
    public long getLatency() {
        return Math.round(currentTime + frameIntervalMs);
    }

    @Override
    public synchronized List<RtpPacket> mixSources(List<InputStream<VideoFrame, VideoFrame>> streams) {
        if (!enabled) {
            return Collections.emptyList();
        }
        // The check uses the previous frame's time before advancing it. With 40 ms frames, once
        // 1040 is produced, calls wait until the clock reaches 1040 and then produce 1080.
        if (currentTime > clock.getTime()) {
            if (log.isTraceEnabled()) {
                log.trace("Waiting for the next frame, time " + getTime()
                        + " timeNow " + clock.getTime());
            }
            return Collections.emptyList();
        }
        if (currentTime == -1) {
            /**
             * In first call we initialize time
             */
            currentTime = clock.getTime();
            if (log.isDebugEnabled()) {
                log.debug("Initialize time to " + getTime());
            }
        } else {
            /**
             * IMPORTANT the current time is always advanced with respect to
             * the perfect case, it keeps the elapsed time as we were sleeping
             * the correct amount of time between two intervals. It is NOT
             * adjusted to any delayed time.
             */
            currentTime += frameIntervalMs;
        }
        long currentTimeL = getTime();
        // RTP video timestamps run at 90 kHz, or 90 ticks per millisecond, so 1000 ms becomes
        // 90000. This matches the H264/90000 rtpmap that getSdp advertises.
        this.lastTime = 90L * currentTimeL;

        if (log.isTraceEnabled()) {
            log.trace("Mix video time " + currentTimeL);
        }

        if (streams.isEmpty()) {
            mixerGrid.writeLayouts(new IVideoMixerLayout.Layout[0]);
        } else {
            long t1 = 0;
            if (log.isDebugEnabled()) {
                t1 = System.nanoTime();
            }
            ArrayList<VideoFrame> poolFrames = new ArrayList<>();
            /**
             * Read expired frames of each stream, drop old frames,
             * add the newest video frame to mixer buffer
             */
            for (InputStream<VideoFrame, VideoFrame> stream : streams) {
                // Each polled frame holds a reference that must be released, either in this loop
                // or after the layout is written.
                ArrayList<VideoFrame> frames = stream.pollExpired(currentTimeL);
                Iterator<VideoFrame> iter = frames.iterator();
                while (iter.hasNext()) {
                    VideoFrame frame = iter.next();
                    iter.remove();
                    // Each frame except the last in the list is released and skipped. E.g. three
                    // due frames release the first two and pool the third, so each stream gives at
                    // most one frame.
                    if (!frames.isEmpty()) {
                        //Drop old frames to reduce delay
                        if (log.isDebugEnabled()) {
                            log.debug("Drop frame " + frame.getSyncTime() + " stream " + frame.streamId);
                        }
                        frame.frame.decrementRef();
                        continue;
                    }
                    if (log.isTraceEnabled()) {
                        log.trace("Add frame " + frame.getSyncTime() + " stream " + frame.streamId);
                    }
                    poolFrames.add(frame);
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Process video buffer took " + (System.nanoTime() - t1));
            }
            if (poolFrames.size() == 0) {
                mixerGrid.writeLayouts(new IVideoMixerLayout.Layout[0]);
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("Frames to mix " + poolFrames.size());
                }
                // The array is created as DecoderResult[] although it is typed YUVFrame[], which
                // lets the cast in the release loop succeed. Each frame.frame must therefore be a
                // DecoderResult at run time, or the store throws ArrayStoreException.
                YUVFrame[] inFrames = new DecoderResult[poolFrames.size()];
                String[] streamNames = new String[poolFrames.size()];
                int i = 0;
                FrameState frameState;
                for (VideoFrame frame : poolFrames) {
                    YUVFrame decoderResult = frame.frame;
                    frameState = new FrameState();
                    inFrames[i] = decoderResult;
                    streamNames[i] = frame.streamId;
                    // The label falls back to the stream id when the name is null or empty. Debug
                    // mode appends the frame's display time in ms.
                    frameState.setStreamName(Strings.isNullOrEmpty(frame.streamName) ? frame.streamId : frame.streamName);
                    // A frame is highlighted when its stream id contains the configured desktop
                    // keyword, and it is marked desktop when it is not from a camera.
                    frameState.setHighlighted(frame.streamId.contains(desktopKeyWord));
                    frameState.setDesktop(!frame.camera);
                    if (debugMode) {
                        frameState.setStreamName(frameState.getStreamName() + " " + frame.displayTime + "ms");
                    }
                    // The state is attached to the frame itself, since computeLayout receives only
                    // frames, names and the canvas size.
                    decoderResult.setOpaque(frameState);
                    ++i;
                }
                IVideoMixerLayout.Layout[] layouts = layout.computeLayout(inFrames, streamNames, mixerGrid.getWidth(), mixerGrid.getHeight());
                mixerGrid.writeLayouts(layouts);
                // The pooled frames are released only after writeLayouts has used them.
                for (DecoderResult decoderResult : (DecoderResult[]) inFrames) {
                    decoderResult.decrementRef();
                }
            }
        }

        // process the mixerGrid draw to prepare the next canvas.
        // Please note that the draw should be done even if there are no frame
        // to mix.
        DecoderResult canvas = mixerGrid.getCanvas();
        // The canvas carries both the 90 kHz timecode and the millisecond sync time of this frame.
        canvas.setTimecode(lastTime);
        canvas.setSyncTime(currentTimeL);
        // encode the new frame

        long t1 = 0;
        if (log.isDebugEnabled()) {
            t1 = System.nanoTime();
        }
        List<RtpPacket> packets = encoder.encode(canvas);
        if (log.isDebugEnabled()) {
            log.debug("Video encoding took " + (System.nanoTime() - t1));
        }
        // The canvas reference obtained above is released once encoding is done.
        canvas.decrementRef();
        // A null result from the encoder is treated as no packets.
        if (packets == null) {
            packets = Collections.emptyList();
        }
        // assign the payload type and the priority to the packet
        for (RtpPacket packet : packets) {
            // Every packet from this frame gets the mixer id as payload type and the fixed
            // priority 2.
            packet.setPayloadType(mixedCount);
            packet.setPriority(priority);
        }
        // we return the list of encoded packets
        return packets;
    }

    @Override
    public Map<String, List<RtpPacket>> mixSources(List<InputStream<VideoFrame, VideoFrame>> streams, Set<String> sessionIds) {
        return null;
    }

    /**
     * Example: mixer id 101 with no configured profile gives a video section with payload 101 and
     * profile-level-id=42e01f.
     */
    @Override
    public String getSdp() {
        return SdpBuilder.videoSdp(mixedCount, profileLevel);
    }

    @Override
    public void addSession(String streamName) {
        // nothing to do
    }

    @Override
    public void removeSession(String sessionId) {
        // nothing to do
    }
}
