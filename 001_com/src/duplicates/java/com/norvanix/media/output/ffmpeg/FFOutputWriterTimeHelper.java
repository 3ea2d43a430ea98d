/*
 * Turns absolute audio and video timestamps into offsets from the first timestamp seen on either
 * stream, and rejects any that does not strictly increase on its own stream. The first call to
 * convertAudioTime or convertVideoTime fixes deltaTime. Each stream then keeps its own last value,
 * while recordTimestamp tracks the largest offset across both, which callers read as the length
 * recorded so far. When built with a far-end codec, it also owns a decoder and encoder pair for
 * audio transcoding.
 */
package com.norvanix.media.output.ffmpeg;

import com.norvanix.media.codec.AudioCodec;
import com.norvanix.media.rtp.encoding.audio.AudioEncoder;
import com.norvanix.media.rtp.encoding.audio.AudioEncoderFactory;
import com.norvanix.media.rtp.decoding.AudioPacketDecoder;
import com.norvanix.media.utils.TimeBase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FFOutputWriterTimeHelper {
    private static final Logger log = LoggerFactory.getLogger("FFOutputWriterTimeHelper");

    private final TimeBase timescaleOut;
    private final AudioCodec farEndCodec;

    /**
     * -1 means no timestamp has been seen yet; -1 is also the starting last value of each stream,
     * so the first offset, 0, passes the check.
     */
    private long deltaTime = -1;
    private long lastAudioTime = -1;
    private long lastVideoTime = -1;
    private Long recordTimestamp = 0L;

    private AudioEncoder audioPacketStreamEncoder;
    private AudioPacketDecoder audioPacketStreamDecoder;

    public FFOutputWriterTimeHelper(TimeBase timescaleOut) {
        this(timescaleOut, null);
    }

    public FFOutputWriterTimeHelper(TimeBase timescaleOut, AudioCodec farEndCodec) {
        this.timescaleOut = timescaleOut;
        this.farEndCodec = farEndCodec;
        if (this.farEndCodec != null) {
            openAudioTranscoder();
        }
    }

    public String printLog(long timecode, String frameType) {
        return "("+frameType+") timecode - " + timecode + "; deltaTime - " + getDeltaTime() +";\n" +
                "lastAudioTime - " + lastAudioTime + "; lastVideoTime - " + lastVideoTime + ";\n" +
                "timeOut - " + timescaleOut;
    }

    /**
     * Example: a first call with 5000 sets deltaTime to 5000 and returns 0, and 5020 then returns
     * 20. A repeated 5020 gives 20, which is not above 20, so -1 is returned. Accepted offsets are
     * always 0 or more, so -1 cannot clash with one.
     */
    public long convertAudioTime(long timecode) {
        if (deltaTime == -1) {
            deltaTime = timecode;
        }
        if (timecode-deltaTime>lastAudioTime) {
            lastAudioTime = timecode-deltaTime;
            if (lastAudioTime>recordTimestamp) {
                if (log.isDebugEnabled()) {
                    log.debug("(A) Set new recordTimestamp: " + recordTimestamp);
                }
                recordTimestamp = lastAudioTime;
            }
            return lastAudioTime;
        } else {
            log.warn("Non monotonic audio time "+(timecode-deltaTime)+":"+lastAudioTime);
            return -1;
        }
    }

    /**
     * deltaTime is shared with audio, so video offsets are measured from whichever stream arrived
     * first.
     */
    public long convertVideoTime(long timecode) {
        if (deltaTime == -1) {
            deltaTime = timecode;
        }
        if (timecode-deltaTime>lastVideoTime) {
            lastVideoTime = timecode-deltaTime;
            if (lastVideoTime>recordTimestamp) {
                if (log.isDebugEnabled()) {
                    log.debug("(V) Set new recordTimestamp: " + recordTimestamp);
                }
                recordTimestamp = lastVideoTime;
            }

            return lastVideoTime;
        } else {
            log.warn("Non monotonic video time "+(timecode-deltaTime)+":"+lastVideoTime);
            return -1;
        }
    }

    public long getDeltaTime() {
        return deltaTime;
    }

    /**
     * Valid only after openAudioTranscoder has run, as it does when a far-end codec was given;
     * otherwise both fields are null.
     */
    public void closeAudioTranscoder() {
        audioPacketStreamDecoder.close();
        audioPacketStreamEncoder.close();
    }

    public void openAudioTranscoder() {
        audioPacketStreamDecoder = new AudioPacketDecoder();
        audioPacketStreamEncoder = AudioEncoderFactory.create(null, farEndCodec);
    }

    public Long getRecordTimestamp() {
        return recordTimestamp;
    }

    public AudioEncoder getAudioEncoder() {
        return audioPacketStreamEncoder;
    }

    public AudioPacketDecoder getAudioDecoder() {
        return audioPacketStreamDecoder;
    }
}
