/*
 * Builds STREAM_STATUS_EVENT messages from a full set of stream statistics, including audio and
 * video metrics, codecs and two SDP blobs, or decodes one from a buffer through StreamInfoBase.
 * The value constructor adds one field per argument, and unlike StreamEvent it carries no date,
 * media provider or type field.
 */
package com.norvanix.protocol.stream;

import com.norvanix.cdn.protocol.EventType;
import com.norvanix.cdn.protocol.stream.field.StreamAudioCodecField;
import com.norvanix.cdn.protocol.stream.field.StreamAudioLostField;
import com.norvanix.cdn.protocol.stream.field.StreamAudioRateField;
import com.norvanix.cdn.protocol.stream.field.StreamDurationField;
import com.norvanix.cdn.protocol.stream.field.StreamInfoField;
import com.norvanix.cdn.protocol.stream.field.StreamMediaSessionIdField;
import com.norvanix.cdn.protocol.stream.field.StreamNameField;
import com.norvanix.cdn.protocol.stream.field.StreamSdpField;
import com.norvanix.cdn.protocol.stream.field.StreamSessionIdField;
import com.norvanix.cdn.protocol.stream.field.StreamStatusField;
import com.norvanix.cdn.protocol.stream.field.StreamSubscribersField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoBframesField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoCodecField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoFpsField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoHeightField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoNackField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoPliField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoRateField;
import com.norvanix.cdn.protocol.stream.field.StreamVideoWidthField;

import org.jboss.netty.buffer.ChannelBuffer;

public class StreamStatusEvent extends StreamInfoBase {
    public StreamStatusEvent() {
        super(EventType.STREAM_STATUS_EVENT);
    }

    /**
     * Counters such as subscribers, audioLost and the video dimensions are passed as short, while
     * duration, audioRate and videoRate are passed as int.
     */
    public StreamStatusEvent(String sessionId, String mediaSessionId, int duration, String status, String info, short subscribers,
                             String name, short audioLost, int audioRate, String audioCodec, short videoWidth, short videoHeight, short videoPli
            , short videoNack, int videoRate, short videoFps, short videoBframes, String videoCodec, byte[] sdp1, byte[] sdp2) {
        super(EventType.STREAM_STATUS_EVENT);
        // Every field is added unconditionally, so the string arguments go to their field
        // constructors as given.
        addField(new StreamSessionIdField(sessionId));
        addField(new StreamMediaSessionIdField(mediaSessionId));
        addField(new StreamDurationField(duration));
        addField(new StreamStatusField(status));
        addField(new StreamInfoField(info));
        addField(new StreamSubscribersField(subscribers));
        addField(new StreamNameField(name));
        addField(new StreamAudioLostField(audioLost));
        addField(new StreamAudioRateField(audioRate));
        addField(new StreamAudioCodecField(audioCodec));
        addField(new StreamVideoWidthField(videoWidth));
        addField(new StreamVideoHeightField(videoHeight));
        addField(new StreamVideoPliField(videoPli));
        addField(new StreamVideoNackField(videoNack));
        addField(new StreamVideoRateField(videoRate));
        addField(new StreamVideoFpsField(videoFps));
        addField(new StreamVideoBframesField(videoBframes));
        addField(new StreamVideoCodecField(videoCodec));
        // A null SDP array is replaced with an empty one before it reaches StreamSdpField; the
        // second argument is 0 for sdp1 and 1 for sdp2.
        addField(new StreamSdpField(sdp1 == null ? new byte[0] : sdp1, (short) 0));
        addField(new StreamSdpField(sdp2 == null ? new byte[0] : sdp2, (short) 1));
    }

    public StreamStatusEvent(ChannelBuffer buf) {
        // Decoding accepts any StatField code, so a decoded status event can also hold fields that
        // the value constructor never adds.
        super(EventType.STREAM_STATUS_EVENT,  buf);
    }
}
