/*
 * Decodes one session's incoming video on a dedicated thread and feeds the decoded pictures to
 * every attached mixer, recording the encoded frames to file on the way. Frames reach the queue
 * through enqueue. run() holds back while a mixer already buffers enough audio for this session,
 * then polls a frame and calls processFrame. processFrame records the frame, decodes it (creating
 * or recreating the decoder when needed), optionally rotates and watermarks the picture, and
 * passes it to the mixers. A NullDepacketizer in the stream closes the decoder, which is rebuilt
 * on the next real frame.
 */
package com.norvanix.media.processing;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.depacketizer.NullDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.session.VideoSession;
import com.norvanix.media.transcoder.DecoderConfig;
import com.norvanix.media.transcoder.DecoderResult;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.TranscoderException;
import com.norvanix.media.transcoder.ffmpeg.FFCodecFactory;
import com.norvanix.media.transcoder.ffmpeg.FFDecoder;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;
import com.norvanix.sdk.client.MediaClient;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.commons.rmi.data.impl.StreamTranscodingGroupsParams;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processes video frames: records, decodes and passes them to mixers
 */
public class LosslessVideoProcessor extends AbstractVideoProcessor {

    private static final String processorName = "MixerLosslessVideoProcessor";
    private static final Logger logger2 = LoggerFactory.getLogger(processorName);

    private FFDecoder decoder;
    private VideoWatermark watermark;
    private VideoRotator rotator;
    /**
     * Timestamp of the previous frame seen by acceptTimecode; -1 means none has been seen yet.
     */
    private long lastTimecode = -1;

    public LosslessVideoProcessor(VideoSession session, MediaClient mediaClient,
                                  boolean sendNullFrames, boolean proxyMode, RtpVideoConfig streamFormat) {
        // threaded is fixed to true, so start() runs this processor on its own thread; proxyMode
        // is passed on as liveMode.
        super(session.getId(), mediaClient, true, proxyMode, mediaClient.getWCSClient().getLogger(processorName), streamFormat);
        this.session = session;

        this.watermark = new VideoWatermark();

        // The rotator exists only when rotation is enabled in settings, and decodeFrame refreshes
        // its orientation from the session for each frame.
        if (Settings.VIDEO_FILTER_ENABLE_ROTATE.getValue()) {
            int orientation = session.getVideoFormat().getRotation();
            this.rotator = new VideoRotator(VideoRotator.Rotation.fromDegrees(orientation));
        }

        initDecoder();
    }

    @Override
    protected void processFrame(Object data) {
        try {
            if (!(data instanceof AbstractDepacketizer)) {
                log.error("Data is not AbstractFrame");
                return;
            }

            AbstractDepacketizer dataChunk = (AbstractDepacketizer) data;

            // The decoder is closed here, and prepareDecoder creates a fresh one for the next
            // frame. lastFrameTime is not updated on this path.
            if (dataChunk instanceof NullDepacketizer) {
                rebuildDecoder();
                return;
            }

            if (log.isDebugEnabled()) {
                log.debug("Process video frame " + dataChunk.getTimestamp() + " sync " + dataChunk.getSeqNumber());
            }
            FileRecorder fileRecorder = session.getMediaSession().getFileRecorder();
            // Recording is skipped when the session has no file recorder, but decoding still goes
            // ahead.
            if (fileRecorder != null) {
                recordVideoFrame(fileRecorder, dataChunk);
            }

            DecoderResult lastFrame = decodeFrame(dataChunk);

            if (lastFrame != null) {
                // The extra reference keeps the decoded frame alive while it is handed to each
                // mixer, and it is released once all of them have been called.
                lastFrame.incrementRef();

                String type = "";
                // Mixers are fed only when the session has a stream, and that stream's name is
                // passed along with the frame.
                if (!mixers.isEmpty() && session.getMediaSession().getStream() != null) {
                    String streamName = session.getMediaSession().getStream().getName();
                    for (com.norvanix.media.mixer.Mixer mixer : mixers) {
                        mixer.onVideo(getSessionId(), lastFrame, streamName);
                    }
                }
                lastFrame.decrementRef();
            }
        } catch (Exception e) {
            log.error("processor stoped, reason: ", e);
        }
        // Updated for every frame that got past the type and null-marker checks, including frames
        // whose processing failed.
        lastFrameTime.set(System.currentTimeMillis());
    }

    @Override
    protected String threadName() {
        return processorName + "-" + sessionId;
    }

    @Override
    protected void notifyTranscodingGroup() {
        StreamTranscodingGroupsParams params = new StreamTranscodingGroupsParams();
        params.setMediaSessionId(sessionId);
        // client must be a WCSClient here. The event carries only this session id and is sent
        // asynchronously.
        ManagerApiConnection.instance().notifyApiAsync(((WCSClient)client).getClient().getRestClientConfig(), "StreamTranscodingGroupEvent", params, true);
    }

    @Override
    public boolean addSession(VideoSession session) {
        // Extra sessions are refused; this processor works only with the session given to its
        // constructor.
        return false;
    }

    @Override
    public boolean isSupported(VideoSession session) {
        return false;
    }

    @Override
    public void run() {
        log.info("Starting with queue size " + queue.size());
        while (running) {
            try {
                boolean mixerWasNotReady = false;
                // Each mixer whose buffered audio for this session has reached the limit costs one
                // sleep, so two lagging mixers double the pause. Example: limit 500 ms, a mixer at
                // 600 ms and 10 free queue slots means the loop sleeps and retries. With only 1
                // free slot, it warns and takes the next frame anyway, so the queue keeps
                // draining.
                for (com.norvanix.media.mixer.Mixer mixer : mixers) {
                    mixer.getConfig();
                    if (mixer != null && mixer.getAudioTime(sessionId) >= Settings.MIXER_LOSSLESS_VIDEO_PROCESSOR_MAX_MIXER_BUFFER_SIZE_MS.getValue()) {
                        if (queue.remainingCapacity() < 2) {
                            log.warn("Processor queue is about to overflow!");
                            logger2.warn("Processor queue is about to overflow!");
                        } else {
                            Thread.sleep(Settings.MIXER_LOSSLESS_VIDEO_PROCESSOR_WAIT_TIME_MS.getValue());
                            mixerWasNotReady = true;
                        }
                    }
                }

                if (mixerWasNotReady) {
                    // The mixer check is repeated before any frame is taken, leaving queued frames
                    // where they are.
                    continue;
                }

                // The timeout bounds how long each wait lasts before running is checked again, so
                // stop() takes effect even when no frames arrive.
                Object data = queue.poll(maxWaitingTime, TimeUnit.MILLISECONDS);
                if (log.isDebugEnabled()) {
                    log.debug("Processor queue size " + queue.size());
                }

                if (data == null) {
                    if (log.isDebugEnabled()) {
                        log.debug("run(): data==null, queueIsEmpty=" + queue.isEmpty());
                    }
                    continue;
                }

                processFrame(data);
            } catch (InterruptedException e) {
                log.warn("Interrupted");
            }
        }
        log.info("Ended with queue size " + queue.size());
    }

    @Override
    public void stop() {
        // The decoder is closed without waiting for the run thread; decodeFrame turns any
        // TranscoderException into a dropped frame.
        super.stop();
        if (this.decoder != null) {
            this.decoder.close();
        }
        if (this.watermark != null) {
            this.watermark.stop();
        }
    }

    @Override
    public void addMixer(com.norvanix.media.mixer.Mixer mixer) {
        super.addMixer(mixer);

        if (mixer != null) {
            // When the decoder reports no decoding point yet, a key frame is requested from the
            // sender with an RTCP PLI. If there is no decoder at all, nothing is sent.
            if (decoder != null && !decoder.hasDecodingPoint()) {
                requestKeyFrame();
            }
        }
    }

    @Override
    public List<IVideoStreamProfile> getProfiles() {
        return Collections.emptyList();
    }

    @Override
    protected IVideoStreamProfile getStreamProfile() {
        // Returning null makes MediaProcessor.applyProfile do nothing for this processor.
        return null;
    }

    private void rebuildDecoder() {
        if (log.isDebugEnabled()) {
            log.debug("Rebuild video processor, codec " + streamFormat.getCodec());
        }

        // The decoder is only closed and cleared here; prepareDecoder creates a new one when the
        // next frame arrives while the processor is running.
        if (decoder != null) {
            decoder.close();
            decoder = null;
        }
    }

    /**
     * Replaces any existing decoder with a new one for the stream codec, passing it the stream
     * extradata when the format has sprop parameter sets. Returns whether a decoder is now
     * present. With no stream format, the current decoder, if any, is left as it is.
     */
    private boolean initDecoder() {
        if (streamFormat != null) {
            Codec codec = streamFormat.getCodec();
            byte[] sdp = null;

            if (streamFormat.hasSpropParameterSets()) {
                sdp = streamFormat.getExtradata();
            }

            if (decoder != null) {
                decoder.close();
            }

            decoder = FFCodecFactory.createDecoder(new DecoderConfig(codec.getName(), TranscoderConfig.SAMPLE_AV_RATIONAL, true));

            if (sdp != null && sdp.length > 0) {
                log.info("Setting video stream config for decoder");

                try {
                    log.info("DECODER EXTRADATA " + HexUtil.toHex(sdp));
                    decoder.setExtraData(sdp);
                } catch (TranscoderException e) {
                    // The new decoder is kept even when setting its extradata fails, and
                    // initDecoder still reports success.
                    log.error("Failed to set video stream config for decoder, already closed");
                }
            }

        }

        return decoder != null;
    }

    private void requestKeyFrame() {
        if (session != null) {
            log.info("Request K-Frame from far end");
            this.session.sendRTCPVideoFeedback(RtcpFeedbackType.PLI, null);
        }
    }

    private DecoderResult decodeFrame(AbstractDepacketizer dataChunk) {
        DecoderResult res = null;
        if (prepareDecoder(dataChunk)) {
            try {
                res = decoder.decode(dataChunk.getPayload(true), dataChunk.getTimestamp(),
                                dataChunk.getSeqNumber(), dataChunk.getPayloadType(), dataChunk.getClockRate(), dataChunk.getHeader());
                if (res != null) {
                    if (FrameType.videoFrameKey.equals(dataChunk.getHeader())) {
                        res.setPic_type(1);
                    }
                    if (rotator != null) {
                        // Orientation is read again for each frame, so a rotation change in the
                        // session applies to the next picture. rotate may return a new result and
                        // release the old one.
                        int orientation = session.getVideoFormat().getRotation();
                        rotator.setOrientation(VideoRotator.Rotation.fromDegrees(orientation));
                        res = rotator.rotate(res);
                    }
                    watermark.watermark(res);
                }
            } catch (TranscoderException t) {
                res = null;
                log.warn("Decoder already closed!");
            }

        }

        return res;
    }

    private boolean prepareDecoder(AbstractDepacketizer dataChunk) {
        // The decoder is created lazily, but only while the processor is running.
        if (decoder == null && running && !initDecoder()) {
            log.error("Failed to init video decoder");
            return false;
        }

        // check for jump back
        if (!acceptTimecode(dataChunk.getTimestamp())) {
            // A timestamp lower than the previous one recreates the decoder. For example, previous
            // 9000 and new 3000 give -6000, which triggers a re-init; equal timestamps are
            // accepted.
            if (!initDecoder()) {
                log.error("Failed to re-init video decoder");
                return false;
            }
        }

        return decoder != null;
    }

    /**
     * The timestamp is always stored, so after a jump back the new value becomes the baseline and
     * the following frames are accepted again.
     */
    private boolean acceptTimecode(long timecode) {
        boolean res = false;

        if (lastTimecode == -1) {
            res = true;
        } else {
            if (timecode - lastTimecode >= 0) {
                res = true;
            }
        }
        lastTimecode = timecode;

        return res;
    }
}
