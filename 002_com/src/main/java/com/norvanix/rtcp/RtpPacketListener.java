/*
 * Callback that receives an RTP packet along with its session and source info.
 */
package com.norvanix.rtcp;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.stream.RtpSsrcInfo;

public interface RtpPacketListener {
    void onRtpPacket(CongestionListener rtpSession, RtpSsrcInfo source, RtpPacket packet);
}
