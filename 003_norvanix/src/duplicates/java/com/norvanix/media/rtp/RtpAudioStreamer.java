/*
 * Sends outgoing audio as RTP packets through the media session's audio RTP session. write can
 * transcode each frame, decoding it first so a call recorder can store it, then wraps it in a
 * packet. The packet either goes to a jitter buffer thread or is sent at once, after which the
 * caller is parked to keep one packet per 20 ms. Every send passes through onJitterBufferPool,
 * which numbers packets from the shared sentPackets counter. writeDTMF draws from the same
 * counter, so DTMF events take slots in the audio timeline. setPayloadType should be called before
 * write, because new packets take remotePayloadType.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.audio.TelephoneEvent;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.jrtp.RtpPacket;

import java.util.concurrent.locks.LockSupport;

public class RtpAudioStreamer implements JitterBufferable {

    /**
     * Counts sent packets, audio and DTMF alike. It serves as the sequence number, as the
     * multiplier of the RTP timestamp, and as the pacing slot used by write.
     */
    private int sentPackets = 0;
    private MediaSession mediaSession;
    private JitterBufferStreamer jitterBuffer;
    /**
     * Stays -1 until setPayloadType is called; newRtpPacket copies it into every packet.
     */
    private int remotePayloadType = -1;
    private TelephoneEvent telephoneEvent = null;
    private boolean gotFirstPacket = false;
    private long startTime;
    /**
     * Shared by all instances and read once when the class loads. When true, a
     * JitterBufferStreamer thread sends the packets instead of the writing thread.
     */
    private static boolean streamerJitterBufferEnabled = false;


    static {
        String out_jitter_buffer_enabled =
                Config.getInstance().getProperty("out_jitter_buffer_enabled");

        if (out_jitter_buffer_enabled != null) {
            try {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // value leaves the flag false.
                streamerJitterBufferEnabled =
                        Boolean.parseBoolean(out_jitter_buffer_enabled);
            } catch (Exception e) {
            }

            Logger.logger.info("out_jitter_buffer_enabled=" + streamerJitterBufferEnabled);
        }
    }

    public RtpAudioStreamer(MediaSession mediaSession) {
        try {
            this.mediaSession = mediaSession;
        } catch (Exception e) {
            Logger.logger.error(e);
        }

        // The jitter buffer thread is created here but only started by the first write.
        if (streamerJitterBufferEnabled) {
            jitterBuffer = new JitterBufferStreamer(this);
            jitterBuffer.setName("Norvanix-JitterBuffer-Streamer-" + this.mediaSession.getLocalAudioPort());
        }
    }

    public synchronized void setPayloadType(int remotePayloadType) {
        this.remotePayloadType = remotePayloadType;
    }

    public synchronized void setTelephoneEvent(TelephoneEvent telephoneEvent) { this.telephoneEvent = telephoneEvent; }

    public void write(byte[] data, long timestamp) {
        // With recvonly or inactive audio nothing is sent, so the frame is dropped before any
        // transcoding or counting.
        if (mediaSession.getSipCall().getSdpStateAudio().equals(SdpState.recvonly)
                || mediaSession.getSipCall().getSdpStateAudio().equals(SdpState.inactive)) {
            Logger.logger.debug("Audio is " + mediaSession.getSipCall().getSdpStateAudio() + "...");
            return;
        }

        if (data != null && mediaSession.getRtpAudioStreamerTranscoder() != null) {
            byte[] encodedData = data;

            AudioTranscoder transcoder = mediaSession.getRtpAudioStreamerTranscoder();
            // Transcoding runs when the far-end and near-end codecs differ, or when a recorder
            // needs decoded audio; otherwise the input bytes go out unchanged. If a step throws,
            // the trace is printed and the original bytes are sent.
            if (transcoder.getFarEndCodec().getPt() != transcoder.getNearEndCodec().getPt()
                    || mediaSession.getCallRecorder() != null) {
                try {
                    byte[] decodedData = transcoder.decodeOut(data);
                    if (decodedData == null) {
                        Logger.logger.info("Null decoded");
                        return;
                    }
                    if (mediaSession.getCallRecorder() != null) {
                        mediaSession.getCallRecorder().recordOutgoing(decodedData);
                    }
                    byte[] resampled = transcoder.resampleOut(decodedData);
                    encodedData = transcoder.encodeOut(resampled);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            RtpPacket rtpPacket = newRtpPacket();
            rtpPacket.setPayload(encodedData, encodedData.length);

            // startTime anchors the pacing schedule at the first packet written.
            if (!gotFirstPacket){
                if (streamerJitterBufferEnabled) {
                    jitterBuffer.start();
                }
                gotFirstPacket = true;
                startTime = System.nanoTime();
            }

            if (streamerJitterBufferEnabled) {
                jitterBuffer.put(rtpPacket);
            } else {
                // Due time of this packet. sentPackets is read before onJitterBufferPool
                // increments it, so with 0, 1 and 2 already sent the packets are due 0, 20 and 40
                // ms after startTime. Seven DTMF packets push later audio 140 ms further.
                long timeDelay = startTime + (long) sentPackets * 20 * 1000 * 1000;

                onJitterBufferPool(rtpPacket);

                // If sending is ahead of schedule, the caller is parked for the difference; a late
                // packet is sent with no wait.
                long localTimeDelay = timeDelay - System.nanoTime();

                if (localTimeDelay > 0) {
                    Logger.logger.debug("TimeDelay OUT: " + localTimeDelay);
                    LockSupport.parkNanos((localTimeDelay));
                }
            }
        }
    }

    public synchronized void writeDTMF(String dtmf) {
        Logger.logger.info(4, "write DTMF-RtpPacket - " + dtmf);

        if (null != telephoneEvent) {

            // Timestamp step of one 20 ms packet: at 8000 Hz it is 8000 / 1000 * 20 = 160.
            int ts = telephoneEvent.getSampleRate() / 1000 * 20;
            final int count = 7;
            // Integer.parseInt throws NumberFormatException for a non-digit string such as "*",
            // which leaves the method before any packet is sent.
            RFC2833Payload telephonePayload = new RFC2833Payload(
                    Integer.parseInt(dtmf), ts);

            // Sends 7 packets. The first carries the marker. Packets 4 to 6 set the end bit, and
            // packets 5 to 6 repeat the final event. Every packet takes the next sequence number,
            // and all packets of the event share the timestamp of its first packet.
            final long eventTs = (long) ts * (sentPackets + 1);
            // eventTs equals the timestamp the next 20 ms slot would get, using sentPackets + 1.
            // With 10 packets already sent and a step of 160, it is 1760.
            for (int i = 0; i < count; i++) {
                RtpPacket rtpPacket = newDTMFRtpPacket();
                if (i == 0) {
                    rtpPacket.setM(1);
                }
                sentPackets++;
                boolean isEnd = false;
                if (i > count - 3) {
                    isEnd = true;
                }
                if (i >= count - 3) {
                    telephonePayload.setEnd(1);
                }
                rtpPacket.setTS(eventTs);
                rtpPacket.setSN(sentPackets);
                byte[] data = telephonePayload.getData(isEnd);

                rtpPacket.setPayload(data, data.length);
                try {
                    mediaSession.getRtpAudioSession().sendRtpPacket(rtpPacket);
                } catch (Exception e) {
                    Logger.logger.error("Can not send DTMF-RtpPacket", e);
                }
            }
        } else {
            Logger.logger.info(4, "WARN; telephoneEvent is null");
        }
    }

    @Override
    public synchronized void onJitterBufferPool(RtpPacket rtpPacket) {
        try {
            Logger.logger.debug("RtpAudioStreamer write data: " + rtpPacket.getPayload().length + " pt: " + rtpPacket.getPT());

            // Incremented before use, so the first packet gets sequence number 1 and a timestamp
            // of one step.
            sentPackets++;

            try {
                // The timestamp is sentPackets times the samples in 20 ms at the far-end codec's
                // rate; at 8000 Hz the third packet gets 480.
                int ts = mediaSession.getRtpAudioStreamerTranscoder().getFarEndCodec().getSampleRate() / 1000 * 20;
                rtpPacket.setTS((long) ts * sentPackets);
                rtpPacket.setSN(sentPackets);
            } catch (IllegalArgumentException e) {
                Logger.logger.info(4, "RtpAudioStreamer write drop sentPackets=" + sentPackets
                        + " to 0");
                sentPackets = 0;
                rtpPacket.setTS(0L);
            }

            // A send failure is only logged; the counter has already advanced past the lost
            // packet.
            mediaSession.getRtpAudioSession().sendRtpPacket(rtpPacket);
        } catch (Exception e) {
            Logger.logger.error("Can not send RTP packet", e);
        }
    }

    public void stop() {
        if (streamerJitterBufferEnabled) {
            if (null != jitterBuffer) {
                jitterBuffer.stopJitterBuffer();
            }
        }
    }

    /**
     * Same header as an audio packet, with the payload type replaced by the telephone event's.
     */
    private RtpPacket newDTMFRtpPacket() {
        RtpPacket rtpPacket = newRtpPacket();
        rtpPacket.setPT(telephoneEvent.getPt());
        return rtpPacket;
    }

    /**
     * Header shared by all outgoing packets: version 2, no padding, no extension, no CSRCs, marker
     * clear, the configured payload type and a fixed SSRC. The timestamp is filled in by the
     * sender.
     */
    private RtpPacket newRtpPacket() {
        RtpPacket rtpPacket = new RtpPacket();
        rtpPacket.setV(2);
        rtpPacket.setP(0);
        rtpPacket.setX(0);
        rtpPacket.setCC(0);
        rtpPacket.setM(0);
        rtpPacket.setPT(remotePayloadType);
        rtpPacket.setTS(0L);
        rtpPacket.setSSRC(4321L);
        return rtpPacket;
    }
}
