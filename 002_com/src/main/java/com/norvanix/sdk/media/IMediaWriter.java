/*
 * Sink for encoded audio and video with their codec and timestamp, for audio loss given as an RTP
 * difference, and for video RTCP feedback requests.
 */
package com.norvanix.sdk.media;

import com.norvanix.media.codec.Codec;
import com.norvanix.rtcp.feedback.RtcpFeedbackType;

public interface IMediaWriter {

    void writeAudio(byte[] data, Codec codec, long timestamp);

    void lostAudioPacket(int rtpDiff);

    void writeVideo(byte[] nalData, Codec codec, long timestamp);

    void sendVideoControlPacket(RtcpFeedbackType type);

}
