/*
 * Composites decoded video frames from many streams into one picture per tick and encodes it as a
 * single RTP video output. The constructor picks the output codec, configures the RTP encoder, and
 * builds the canvas and a layout provider. On each tick, mix advances a sync clock by one frame
 * interval, keeps the newest frame per stream near that time, lets the layout place those frames
 * on the canvas, and encodes the canvas frame. Frames are reference-counted, so each polled frame
 * is released either as a dropped older frame or after the layouts are set. getMediaDescription
 * reports the output as an H.264 SDP media section.
 */
package com.norvanix.media.mixer.video;

import com.norvanix.media.codec.CodecList;
import com.norvanix.media.codec.CodecUsage;
import com.norvanix.media.codec.ICodec;
import com.norvanix.media.h264.ProfileLevelParser;
import com.norvanix.media.mixer.AbstractMixer;
import com.norvanix.media.mixer.Mixer;
import com.norvanix.media.mixer.MixerClock;
import com.norvanix.media.mixer.stream.MixStream;
import com.norvanix.media.mixer.stream.VideoFrame;
import com.norvanix.media.mixer.video.presentation.GridLayout;
import com.norvanix.media.mixer.video.presentation.canvas.MixerCanvas;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.rtp.encoder.RtpVideoEncoder;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.protocol.rtp.RtpPacket;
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

public class VideoMixer extends AbstractMixer<VideoFrame, VideoFrame> {
    public static final Logger LOG = LoggerFactory.getLogger(VideoMixer.class);

    private static final String DEFAULT_PROFILE_LEVEL_ID = "42e01f";

    /** RTP encoder for the mixed video */
    private RtpVideoEncoder rtpEncoder;

    /** layout generator */
    private IVideoMixerLayout layout;

    /** final image drawing and mapping to output encoder */
    private final MixerCanvas canvas;

    /**
     * Used as the SSRC on every outgoing video packet, while AudioPacketizer stamps 1 on audio
     * packets, so the two outputs carry different SSRCs.
     */
    private final long sequenceStep = 2;

    //Frame timing, in ms
    private final int fps;
    private final double frameIntervalMs;
    private final long halfFrameMs;

    /**
     * Set on both branches of createVideoConfig, which the constructor runs, so
     * getMediaDescription has a value once construction succeeds.
     */
    private String profileLevelId;

    private final MixerConfig config;

    public VideoMixer(MediaClient client, Mixer mixer, MixerClock clock, MixerConfig config) {
        super(mixer, clock);

        this.config = config;

        this.fps = this.config.getMixerVideoFps();
        // At 25 fps the interval is 40.0 ms and the half-frame window is 20 ms; at 30 fps they are
        // 33.33 ms and round(16.67) = 17 ms.
        this.frameIntervalMs = 1000.0 / fps;
        this.halfFrameMs = Math.round(frameIntervalMs / 2);

        //Configure encoder: select codec
        ICodec liveCodec = CodecList.getCodecs(null, true, CodecUsage.STREAMING).findByName(config.getVideoOutputCodec());
        // Without a matching codec the mixer cannot be built; the exception ends the constructor
        // before any encoder or canvas exists.
        if (liveCodec == null) {
            LOG.error("Failed to use specified video mixer output codec. Make sure it is on the codec list and not excluded for streaming");
            throw new RuntimeException("Bad video mixer codec");
        }

        // The payload type is kept so that the SDP line and every packet carry the same value.
        this.pt = liveCodec.getPt();

        rtpEncoder = new RtpVideoEncoder(client, liveCodec);

        //Configure encoder: buffer dimensions, bitrate etc
        VideoConfig videoConfig = createVideoConfig(liveCodec);
        rtpEncoder.configure(videoConfig);

        //Initialize canvas
        canvas = MixerCanvas.create(this.config.getMixerType(), this.config);

        //Choose layout provider
        this.layout = loadLayout(config.getMixerLayoutClass());
    }

    public MixerConfig getConfig() {
        return config;
    }

    /**
     * Instantiate custom layout provider if class name was provided via config file
     * @param layoutClassName custom layout provider class name, must implement IVideoMixerLayout interface
     *                        if it can't be loaded, GridLayout will be loaded
     * @return IVideoMixerLayout implementation (GridLayout or any userspace custom class)
     */
    private IVideoMixerLayout loadLayout(String layoutClassName) {

        Object layoutClass = null;
        try {
            layoutClass = Class.forName(layoutClassName).newInstance();
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            LOG.error("Can't load class " + config.getMixerLayoutClass(), e);
        }

        // A class that cannot be found, cannot be accessed, cannot be instantiated, or doesn't
        // implement the interface falls back to GridLayout; either way the chosen layout receives
        // the mixer config.
        if ((layoutClass != null) && (layoutClass instanceof IVideoMixerLayout)){
            LOG.info(layoutClass.getClass().getSimpleName() + " loaded for mixer video layout");
            ((IVideoMixerLayout) layoutClass).setConfig(config);
            return ((IVideoMixerLayout) layoutClass);
        } else {
            LOG.warn("Custom layout not an instanceof IVideoMixerLayout, loading default layout");
            GridLayout defaultLayout = new GridLayout();
            defaultLayout.setConfig(config);
            return defaultLayout;
        }
    }

    private VideoConfig createVideoConfig(ICodec icodec) {
        VideoConfig videoConfig = new VideoConfig(icodec);

        int w = config.getMixerVideoWidth();
        int h = config.getMixerVideoHeight();

        //Ensure width and height are even
        if ((w & 1) != 0) w--;
        if ((h & 1) != 0) h--;

        // Odd sizes have been rounded down by one above, so for example 1281x721 becomes 1280x720.
        videoConfig.setWidth(w);
        videoConfig.setHeight(h);

        int bitrate = config.getMixerVideoBitrateKbps();
        videoConfig.setBitrate(bitrate);

        videoConfig.setQuality(config.getMixerVideoQuality());

        // Mode 1 matches the packetization-mode=1 that getMediaDescription advertises.
        videoConfig.setPacketizationMode(1);

        profileLevelId = config.getMixerVideoProfileLevel();
        ProfileLevelParser parser = new ProfileLevelParser(profileLevelId);
        // With no profile-level string in the config, the VideoConfig gets no profile or level,
        // and only the SDP uses the 42e01f default.
        if (profileLevelId != null) {
            videoConfig.setProfile(parser.getProfile());
            videoConfig.setLevel(parser.getLevel());
        } else {
            profileLevelId = DEFAULT_PROFILE_LEVEL_ID;
        }
        return videoConfig;
    }

    @Override
    public synchronized void close() {
        // The running flag makes a second close a no-op, so the encoder is not closed twice and
        // the canvas is not released twice; after close, mix returns empty lists.
        if (running) {
            running = false;
            rtpEncoder.close();

            //Clean up canvas graphic context
            canvas.release();
        }
    }

    @Override
    public synchronized List<RtpPacket> mix(List<MixStream<VideoFrame, VideoFrame>> mixStreams) {
        if (!running) return Collections.emptyList();

        //Wait until the clock reaches the sync time
        if (syncTime > clock.getTime()) {
            if (LOG.isTraceEnabled())
                LOG.trace("Waiting for the next frame, time " + getSyncTime() + " timeNow " + clock.getTime());
            return Collections.emptyList();
        }

        // The frame's time is one interval ahead of the clock check above. For example, at 25 fps
        // with syncTime 1000, a call at clock 1010 produces the frame for 1040, and every call
        // before clock 1040 then returns an empty list. The first call only seeds syncTime from
        // the clock.
        if (syncTime == -1) {
            syncTime = clock.getTime();
            if (LOG.isDebugEnabled())
                LOG.debug("Initialize time to " + getSyncTime());
        } else {
            syncTime += frameIntervalMs;
        }
        long time = getSyncTime();
        // For example, time 2000 ms gives a timecode of 180000.
        this.ts = time * 90;    //90kHz timebase is standard for H264

        if (LOG.isTraceEnabled())
            LOG.trace("Mix video time " + time);

        if (mixStreams.isEmpty()) {
            canvas.setLayouts(new IVideoMixerLayout.Layout[0]);
        } else {
            //Collect all the frames into the batch to feed into layout provider
            ArrayList<VideoFrame> block = new ArrayList<VideoFrame>();

            for (MixStream mixStream : mixStreams) {
                //Frames of the stream around the current sync time
                ArrayList<VideoFrame> pollResults = mixStream.poll(time, halfFrameMs);
                Iterator<VideoFrame> it = pollResults.iterator();
                while (it.hasNext()) {
                    VideoFrame item = it.next();
                    // Because the item is removed before the emptiness test, the test is false
                    // only for the final element. Earlier frames are released, and the last frame
                    // joins the block with its reference still held until the layouts are set
                    // below.
                    it.remove();
                    //Only the last frame is used, earlier ones are released
                    if (!pollResults.isEmpty()) {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Drop frame " + item.getSyncTime() + " stream " + item.streamId);
                        item.frame.decrementRef();
                    } else {
                        if (LOG.isTraceEnabled())
                            LOG.trace("Add frame " + item.getSyncTime() + " stream " + item.streamId);
                        block.add(item);
                    }
                }
            }

            // If no stream delivered a frame in its window, the canvas is given no placements for
            // this tick.
            if (block.size() == 0) {
                canvas.setLayouts(new IVideoMixerLayout.Layout[0]);
            } else {
                // The frames and stream ids go to the layout as parallel arrays, where index i of
                // each belongs to the same polled frame, together with the canvas size.
                DecoderResult[] decodedFrames = new DecoderResult[block.size()];
                String[] streamIds = new String[block.size()];
                int i = 0;
                for (VideoFrame videoFrame : block) {
                    decodedFrames[i] = videoFrame.frame;
                    streamIds[i] = videoFrame.streamId;
                    ++i;
                }

                IVideoMixerLayout.Layout[] layouts = layout.computeLayout(decodedFrames, streamIds, canvas.getWidth(), canvas.getHeight());
                canvas.setLayouts(layouts);

                //Release the frames once the layouts are set
                for (DecoderResult result : decodedFrames) {
                    result.decrementRef();
                }
            }
        }

        // A canvas frame is encoded on every tick that passes the clock check, including ticks
        // with no input frames.
        DecoderResult mixedFrame = canvas.getFrame();
        mixedFrame.setTimecode(ts);
        mixedFrame.setSyncTime(time);
        List<RtpPacket> packets = rtpEncoder.encode(mixedFrame);
        //After encoding we don't need the frame any more
        mixedFrame.decrementRef();
        // A null encoder result becomes an empty list, so the payload loop and callers always get
        // a list.
        if (packets == null) packets = Collections.emptyList();

        //Set payload type to each packet
        for (RtpPacket packet : packets) {
            packet.setPayloadType(pt);
            packet.setSsrc(sequenceStep);
        }

        return packets;
    }

    @Override
    public Map<String, List<RtpPacket>> mixMCUStyle(List<MixStream<VideoFrame, VideoFrame>> mixStreams, Set<String> outputStreamNames) {
        // Video produces no per-output mixes: this returns null instead of a map, and the two
        // encoder hooks below do nothing.
        return null;
    }

    @Override
    public void createEncoder(String streamName) {
        //No per-stream encoders for video
    }

    @Override
    public void closeEncoder(String streamName) {
        //No per-stream encoders for video
    }

    /**
     * Returns the sync time of the next frame
     */
    @Override
    public long getNextSyncTime() {
        // For example, syncTime 1000 at 30 fps gives round(1033.33) = 1033.
        return Math.round(syncTime + frameIntervalMs);
    }

    @Override
    public String getMediaDescription() {
        StringBuilder buffer = new StringBuilder();

        buffer.append("m=video 0 RTP/AVP ").append(pt).append("\r\n");
        // The rtpmap line is fixed to H264/90000, the same 90 kHz scale as the ts set in mix; the
        // fmtp profile-level-id comes from the config or from the default.
        buffer.append("a=rtpmap:").append(pt).append(" ").append("H264/90000\r\n");
        buffer.append("a=fmtp:").append(pt).append(" ").append("profile-level-id=")
                .append(profileLevelId).append(";packetization-mode=1\r\n");
        buffer.append("a").append("=sendonly").append("\r\n");
        return buffer.toString();
    }
}
