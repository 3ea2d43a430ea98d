package com.norvanix.server.remote.pcap;

import com.norvanix.media.rtp.RtcpCompound;
import com.norvanix.media.rtp.RtpPacket;

/**
 * Receives decoded media in capture order from the replay thread.
 */
public interface StreamHandler {
    void onAudio(RtpPacket packet);

    void onAudioRtcp(RtcpCompound packet);

    void onVideo(RtpPacket packet);

    void onVideoRtcp(RtcpCompound packet);

    void onEOFReached();

    void onFailed(String reason);
}
