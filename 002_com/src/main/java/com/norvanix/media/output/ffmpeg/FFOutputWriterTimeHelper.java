/*
 * Turns incoming audio and video timestamps into timecodes relative to the first timestamp seen,
 * and drops any that do not increase within their media kind. Both kinds share one base,
 * deltaTime, set by whichever kind arrives first, while each keeps its own last value.
 * recordTimestamp tracks the largest offset returned. The helper can also hold an audio decoder
 * and encoder pair for transcoding to a given codec.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.audio.encoder.AudioEncoder;
import com.norvanix.media.audio.encoder.AudioEncoderFactory;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.decoder.AudioPacketDecoder;
import com.norvanix.media.utils.TimestampUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFOutputWriterTimeHelper {
    private static Logger log = LoggerFactory.getLogger("FFOutputWriterTimeHelper");
    private TimestampUnit timescaleOut;
    /**
     * -1 until the first conversion call.
     */
    private long deltaTime = -1;
    private long lastAudioTime = -1;
    private long lastVideoTime = -1;
    /**
     * Largest offset returned so far by either conversion.
     */
    private Long recordTimestamp = 0L;

    /**
     * Transcoder of one stream's audio to the recording codec, used by writers of several streams.
     */
    private Codec farEndCodec;
    private AudioEncoder audioPacketStreamEncoder;
    private AudioPacketDecoder audioPacketStreamDecoder;

    public FFOutputWriterTimeHelper(TimestampUnit timescaleOut) {
        this.timescaleOut = timescaleOut;
    }

    public FFOutputWriterTimeHelper(TimestampUnit timescaleOut, Codec farEndCodec) {
        this(timescaleOut);
        this.farEndCodec = farEndCodec;
        // Without a codec no transcoder is opened, and both getters return null.
        if (farEndCodec != null) {
            openAudioTranscoder();
        }
    }

    /**
     * Requires openAudioTranscoder to have run first.
     */
    public void closeAudioTranscoder() {
        audioPacketStreamDecoder.close();
        audioPacketStreamEncoder.close();
    }

    public void openAudioTranscoder() {
        audioPacketStreamDecoder = new AudioPacketDecoder();
        audioPacketStreamEncoder = AudioEncoderFactory.createEncoder(null, farEndCodec);
    }

    public AudioEncoder getAudioEncoder() {
        return audioPacketStreamEncoder;
    }

    public AudioPacketDecoder getAudioDecoder() {
        return audioPacketStreamDecoder;
    }

    public String printLog(long sync, String type) {
        StringBuilder sb = new StringBuilder();
        sb.append("(" + type + ") timecode - ").append(sync).append("; deltaTime - ").append(deltaTime)
                .append(";\nlastAudioTime - ").append(lastAudioTime)
                .append("; lastVideoTime - ").append(lastVideoTime)
                .append(";\ntimeOut - ").append(timescaleOut);
        return sb.toString();
    }

    public long convertAudioTime(long sync) {
        if (deltaTime == -1) {
            deltaTime = sync;
        }
        // The comparison is strict, so a repeated timestamp is rejected. For example, a first sync
        // of 5000 sets deltaTime to 5000 and returns 0; 5020 then returns 20, and 5020 again
        // returns -1. Starting lastAudioTime at -1 lets the first offset of 0 pass.
        if (sync - deltaTime > lastAudioTime) {
            lastAudioTime = sync - deltaTime;
            if (lastAudioTime > recordTimestamp) {
                if (log.isDebugEnabled()) {
                    log.debug("(A) Set new recordTimestamp: " + lastAudioTime);
                }
                recordTimestamp = lastAudioTime;
            }
        } else {
            log.warn("Non monotonic audio time " + (sync - deltaTime) + ":" + lastAudioTime);
            return -1;
        }
        return lastAudioTime;
    }

    public long convertVideoTime(long sync) {
        if (deltaTime == -1) {
            deltaTime = sync;
        }

        // A video timestamp earlier than the shared base is dropped. For example, with deltaTime
        // 5000 set by audio, a video sync of 4990 gives -10, which is not above -1, so -1 is
        // returned.
        if (sync - deltaTime > lastVideoTime) {
            lastVideoTime = sync - deltaTime;
            if (lastVideoTime > recordTimestamp) {
                if (log.isDebugEnabled()) {
                    log.debug("(V) Set new recordTimestamp: " + lastVideoTime);
                }
                recordTimestamp = lastVideoTime;
            }
        } else {
            log.warn("Non monotonic video time " + (sync - deltaTime) + ":" + lastVideoTime);
            return -1;
        }
        return lastVideoTime;
    }

    public long getDeltaTime() {
        return deltaTime;
    }

    public Long getRecordTimestamp() {
        return recordTimestamp;
    }
}
