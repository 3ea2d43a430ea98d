/*
 * Callbacks receiving decoded audio and video RTP and RTCP from the pcap replay, plus end-of-file
 * and failure notices.
 */
package com.norvanix.server.remote.pcap;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtpPacket;

public interface StreamHandler {
    void onAudio(RtpPacket packet);

    void onAudioRtcp(RtcpCompound packet);

    void onVideo(RtpPacket packet);

    void onVideoRtcp(RtcpCompound packet);

    void onEOFReached();

    void onFailed(String reason);
}
