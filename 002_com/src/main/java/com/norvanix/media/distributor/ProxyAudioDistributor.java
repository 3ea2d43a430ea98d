/*
 * Distributes audio for proxied streams: the group is built with no source encoder and no codec,
 * and each incoming RTP packet is passed unchanged to every session, under the object's lock.
 */
package com.norvanix.media.distributor;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.processing.AudioDataChunk;
import com.norvanix.media.session.MediaStreamSession;
import com.norvanix.sdk.client.MediaClient;

public class ProxyAudioDistributor extends AudioSessionGroup {

    public ProxyAudioDistributor(MediaClient mediaClient, String name) {
        super(null, mediaClient, null, name);
    }

    @Override
    public synchronized void onAudioPacket(Codec codec, RtpPacket rtpPacket) {
        if (rtpPacket != null) {
            AudioDataChunk chunk =
                    new AudioDataChunk(codec, rtpPacket.getData(), rtpPacket.getTimestamp(), rtpPacket.getDuration());
            // Each session first gets the packet's payload as a chunk for its media session and is
            // then sent its own clone rather than the shared packet.
            for (MediaStreamSession session : sessions.values()) {
                session.getMediaSession().onOutgoingAudio(chunk);
                session.send(rtpPacket.clone());
            }
        }
    }

    @Override
    public String getName2() {
        return "AudioDistributor-PROXY-" + name;
    }

    @Override
    public boolean isProxy() {
        return true;
    }
}
