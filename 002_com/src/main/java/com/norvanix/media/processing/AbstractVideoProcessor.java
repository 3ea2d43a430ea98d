/*
 * Adds file recording of depacketized video frames to the shared media processor base used by
 * video processors. A subclass calls recordVideoFrame for each frame. On key frames, the
 * recorder's video config is refreshed from the frame and the stream format, and the recorder is
 * started if it is not yet recording. Every frame is then handed to the media session's recorder
 * thread as a writer task.
 */
package com.norvanix.media.processing;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.media.depacketizer.AbstractDepacketizer;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.rtp.RtpVideoConfig;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FileRecorder;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.VideoWriterTask;
import com.norvanix.media.session.VideoSession;
import com.norvanix.sdk.client.MediaClient;

import org.slf4j.Logger;

public abstract class AbstractVideoProcessor extends MediaProcessor<VideoSession, IVideoStreamProfile> {
    /**
     * RTP video format of the incoming stream; it supplies the codec, profile, level and extradata
     * used for recording and decoding.
     */
    protected RtpVideoConfig streamFormat;

    AbstractVideoProcessor(String sessionId, MediaClient client, boolean threaded,
                           boolean liveMode, Logger log, RtpVideoConfig streamFormat) {
        super(sessionId, client, threaded, liveMode, log);
        this.streamFormat = streamFormat;
    }

    void recordVideoFrame(FileRecorder fileRecorder, AbstractDepacketizer dataChunk) {
        if (!fileRecorder.isDestroyed()) {
            if (FrameType.videoFrameKey.equals(dataChunk.getHeader())) {
                // The config is refreshed only when both values are positive; getPayloadType() is
                // stored as the width and getClockRate() as the height.
                if (dataChunk.getPayloadType() > 0 && dataChunk.getClockRate() > 0) {
                    try {
                        VideoConfig cfg = fileRecorder.getVideoConfig();
                        cfg.setWidth(dataChunk.getPayloadType());
                        cfg.setHeight(dataChunk.getClockRate());
                        cfg.setProfile(streamFormat.getProfile());
                        cfg.setLevel(streamFormat.getLevel());
                        cfg.setExtradata(streamFormat.getExtradata());

                        if (!fileRecorder.isRecording()) {
                            fileRecorder.init();
                        }
                    } catch (FFInitException e) {
                        log.warn("Failed to init FFWriter", e);
                        this.session.getMediaSession().notifyFFOutputWriterError(e, false);
                    } catch (Throwable ex) {
                        log.error(ex.getMessage(), ex);
                    }
                }
            }

            VideoWriterTask task = new VideoWriterTask(fileRecorder, streamFormat.getCodec(), dataChunk);
            this.session.getMediaSession().getRecorderThread().addWriterTask(task);
        }
    }
}
