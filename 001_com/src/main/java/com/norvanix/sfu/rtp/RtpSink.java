/*
 * Named, renamable destination that accepts single RTP packets or whole media frames.
 */
package com.norvanix.sfu.rtp;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.rtp.frame.MediaFrame;

public interface RtpSink {
    String getName();

    void sendPacket(RtpPacket packet);

    void sendFrame(MediaFrame frame);

    void setName(String name);
}
