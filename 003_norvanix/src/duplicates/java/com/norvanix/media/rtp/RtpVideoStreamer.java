/*
 * Sends video from the RTMP side out over an RTP session. write takes one FLV video payload and
 * either sends it whole in one RTP packet, or strips its first byte, transcodes it to the
 * negotiated codec and splits the result into RTP packets that share one timestamp, with the
 * marker bit on the last. Each outgoing packet goes through onJitterBufferPool, which assigns the
 * running sequence number, and then through send. The constructor fixes the transcoder and, for
 * H.263, which 4-byte mode A payload headers are prepended.
 */
package com.norvanix.media.rtp;

import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.ICodec;
import com.norvanix.media.transcoder.video.Transcoder;
import com.norvanix.media.transcoder.TranscoderConfig;
import com.norvanix.media.transcoder.video.TranscoderResult;
import com.norvanix.media.transcoder.video.VideoTranscoderFactory;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.jrtp.RtpPacket;
import gov.nist.jrtp.RtpSession;

public class RtpVideoStreamer implements JitterBufferable {

    private ICodec codec;
    private RtpSession rtpSession;
    private int sequenceNumber = 0;
    private Transcoder videoTranscoder;
    private MediaSession mediaSession;
    /**
     * Taken from the config and passed to the transcoder.
     */
    private int mpi = 1;

    /**
     * Header lengths for H.263 RTP payload modes A, B and C; RtpVideoPlayer uses all three to
     * strip incoming headers, while this class builds only mode A headers.
     */
    static int H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_A = 4;
    static int H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_B = 8;
    static int H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_C = 12;

    /* These bytes mark the spark i or p-frame for RTP payload H.263*/
    final byte[] RTP_PAYLOAD_HEADER_MODE_A_PFRAME_QCIF = {
            0x00, //                                F = 0, P = 0, SBIT = 0, EBIT = 0
            0x50, //                                SRC = 010, I = 1, U = 0, S = 0, A = 0, R = 0
            0x00, //                                R = 000, DBQ = 00, TRB = 000
            0x00  //                                TR = 00000000
    };

    /* These bytes mark the spark i or p-frame for RTP payload H.263*/
    final byte[] RTP_PAYLOAD_HEADER_MODE_A_IFRAME_QCIF = {
            0x00, //                                F = 0, P = 0, SBIT = 0, EBIT = 0
            0x40, //                                SRC = 010, I = 0, U = 0, S = 0, A = 0, R = 0
            0x00, //                                R = 000, DBQ = 00, TRB = 000
            0x00  //                                TR = 00000000
    };

    /* These bytes mark the spark i or p-frame for RTP payload H.263*/
    final byte[] RTP_PAYLOAD_HEADER_MODE_A_PFRAME_CIF = {
            0x00, //                                F = 0, P = 0, SBIT = 0, EBIT = 0
            0x70, //                                SRC = 011, I = 1, U = 0, S = 0, A = 0, R = 0
            0x00, //                                R = 000, DBQ = 00, TRB = 000
            0x00  //                                TR = 00000000
    };

    /* These bytes mark the spark i or p-frame for RTP payload H.263*/
    final byte[] RTP_PAYLOAD_HEADER_MODE_A_IFRAME_CIF = {
            0x00, //                                F = 0, P = 0, SBIT = 0, EBIT = 0
            0x60, //                                SRC = 011, I = 0, U = 0, S = 0, A = 0, R = 0
            0x00, //                                R = 000, DBQ = 00, TRB = 000
            0x00  //                                TR = 00000000
    };

    byte[] RTP_PAYLOAD_HEADER_I = RTP_PAYLOAD_HEADER_MODE_A_IFRAME_QCIF;
    byte[] RTP_PAYLOAD_HEADER_P = RTP_PAYLOAD_HEADER_MODE_A_PFRAME_QCIF;

    /**
     * RTP timestamp of the frame being sent, kept to the low 32 bits.
     */
    private long ts = 0;
    private long startTime = 0;

    /**
     * The transcoder converts from FLV to the codec's name at the streamer resolution, and profile
     * and level are set only for H264. A null picture format, or one other than CIF or QCIF, keeps
     * the QCIF headers.
     */
    public RtpVideoStreamer(RtpVideoConfig rtpVideoConfig) {
        try {
            codec = rtpVideoConfig.getCodec();
            rtpSession = rtpVideoConfig.getRtpSession();
        } catch (Exception e) {
            Logger.logger.error(e);
        }
        mediaSession = rtpVideoConfig.getMediaSession();
        mpi = rtpVideoConfig.getMpi();
        TranscoderConfig tc = new TranscoderConfig("FLV", codec.getName(),
                rtpVideoConfig.getStreamerVideoResolution().getWidth(),
                rtpVideoConfig.getStreamerVideoResolution().getHeight(), mpi);
        if (codec.getName().equals("H264")) {
            tc.setProfile(rtpVideoConfig.getProfile().getProfile());
            tc.setLevel(rtpVideoConfig.getProfile().getLevel());
        }

        Logger.logger.info(4,"RtpVideoStreamer transcoderConfig: " + tc);
        videoTranscoder = VideoTranscoderFactory.newVideoTranscoder(tc);

        if (rtpVideoConfig.getPictureSrcFormat() != null) {
            if ("CIF".equalsIgnoreCase(rtpVideoConfig.getPictureSrcFormat())) {
                RTP_PAYLOAD_HEADER_I = RTP_PAYLOAD_HEADER_MODE_A_IFRAME_CIF;
                RTP_PAYLOAD_HEADER_P = RTP_PAYLOAD_HEADER_MODE_A_PFRAME_CIF;
            } else if ("QCIF".equalsIgnoreCase(rtpVideoConfig.getPictureSrcFormat())) {
                RTP_PAYLOAD_HEADER_I = RTP_PAYLOAD_HEADER_MODE_A_IFRAME_QCIF;
                RTP_PAYLOAD_HEADER_P = RTP_PAYLOAD_HEADER_MODE_A_PFRAME_QCIF;
            } else {
                Logger.logger.info("Unknown video format: " + rtpVideoConfig.getPictureSrcFormat());
            }
        }
    }


    public void write(byte[] flvRawPayload, long timestamp) {
        try {
            boolean isToH264best = "H264".equals(videoTranscoder.getTranscoderConfig().getTo());
            // Nothing is sent while the remote video state is sendonly or inactive, since in
            // either state the remote side does not receive.
            if (SdpState.sendonly.equals(mediaSession.sdpStateVideoRemote) || SdpState.inactive.equals(mediaSession.sdpStateVideoRemote)) {
                Logger.logger.debug("Video is " + mediaSession.sdpStateVideoRemote + "...");
                return;
            }
            if (flvRawPayload == null) {
                return;
            }

            Logger.logger.debug("RtpVideoStreamer.write() flv-data.length:" + flvRawPayload.length);
            // Pass-through: the whole payload, first byte included, goes out in one packet with
            // the caller's timestamp and marker 0; empty payloads are skipped.
            if (!videoTranscoder.needTranscoding()) {
                // The sequence number is advanced once per packet in onJitterBufferPool.
                if (flvRawPayload.length != 0) {
                    RtpPacket rtpPacket = newRtpPacket();
                    rtpPacket.setPayload(flvRawPayload, flvRawPayload.length);
                    rtpPacket.setTS(timestamp);
                    onJitterBufferPool(rtpPacket);
                }
            } else {
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }
                byte[] h263rawData = removeFlashHeader(flvRawPayload);
                TranscoderResult transcoderResult = videoTranscoder.transcode(h263rawData, timestamp);

                if (transcoderResult == null || transcoderResult.data == null) {
                    return;
                }
                byte[][] transcodedData = transcoderResult.data;

                // For H264 the transcoder supplies the RTP timestamp; otherwise the caller's
                // timestamp is multiplied by 90, so 40 becomes 3600.
                if (isToH264best) {
                    this.ts = transcoderResult.timestamp;
                } else {
                    this.ts = (90 * timestamp);
                }
                Logger.logger.info(11, "RtpVideoStreamer TS: " + ts);

                // The timestamp and sequence number each wrap once they reach their own limit.
                if (sequenceNumber >= Short.MAX_VALUE) {
                    // Checked once per frame, so the counter can pass 32767 during a frame's
                    // packets and is reset only on the next call.
                    sequenceNumber = 0;
                }
                // Keeps the low 32 bits, so 0x100000005 becomes 5.
                ts = ts & 0xFFFFFFFFL;
                Logger.logger.debug("RTP ts: " + ts);

                // Every chunk gets the same ts. H264 chunks lose their first byte, and other
                // chunks have it replaced by a mode A header.
                for (int i = 0; i < transcodedData.length; i++) {
                    byte[] data = transcodedData[i];
                    if (isToH264best) {
                    data = removeFirstByte(data);
                    } else {
                    data = addH263RtpPayloadHeader(data);
                    }

                    Logger.logger.debug("RtpVideoStreamer.write() transcoded-data.length:" + data.length);
                    RtpPacket rtpPacket = newRtpPacket();

                    // If setTS rejects the value, the timestamp restarts at 0 for this packet and
                    // the later packets of the frame.
                    try {
                        rtpPacket.setTS(ts);
                    } catch (IllegalArgumentException e) {
                        ts = 0;
                        rtpPacket.setTS(ts);
                    }

                    rtpPacket.setPayload(data, data.length);
                    // the last rtp packet for the frame
                    if (i == transcodedData.length - 1) {
                        rtpPacket.setM(1);
                    } else {
                        rtpPacket.setM(0);
                    }
                    onJitterBufferPool(rtpPacket);
                }
            }
        } catch (Throwable e) {
            Logger.logger.error(e);
        }
    }

    /**
     * Drops the first byte; an empty input gives a negative array size, which write catches and
     * logs.
     */
    byte[] removeFlashHeader(byte[] src) {
        byte[] dst = new byte[src.length - 1];
        System.arraycopy(src, 1, dst, 0, src.length - 1);
        return dst;
    }

    /**
     * Send failures are logged and not rethrown, so the rest of a frame's packets are still
     * attempted.
     */
    void send(RtpPacket rtpPacket) {
        try {
            rtpSession.sendRtpPacket(rtpPacket);
            Logger.logger.debug("RtpVideoStreamer RTP packet sent, pt: " + codec.getPt() + " data.length: " + rtpPacket.getPayload().length);
        } catch (Exception e) {
            Logger.logger.error("RtpVideoStreamer Can not send RTP packet", e);
        }
    }

    byte[] addH263RtpPayloadHeader(byte[] h263rawPayload) {
        if (h263rawPayload.length == 0) {
            return h263rawPayload;
        }

        byte[] dst = new byte[h263rawPayload.length + H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_A - 1];
        if (h263rawPayload[0] == 2) {
            System.arraycopy(RTP_PAYLOAD_HEADER_P, 0, dst, 0, H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_A);
        } else if (h263rawPayload[0] == 1) {
            System.arraycopy(RTP_PAYLOAD_HEADER_I, 0, dst, 0, H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_A);
        } else {
            Logger.logger.error("Unknown first_byte: " + h263rawPayload[0]);
        }

        System.arraycopy(h263rawPayload, 1, dst, H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_A, h263rawPayload.length - 1);
        return dst;
    }

    /**
     * Copies all but the first byte; an empty input is returned as it is.
     */
    byte[] removeFirstByte(byte[] h263rawPayload) {
        if (h263rawPayload.length == 0) {
            return h263rawPayload;
        }
        byte[] dst = new byte[h263rawPayload.length - 1];
        System.arraycopy(h263rawPayload, 1, dst, 0, h263rawPayload.length - 1);

        return dst;
    }

    /**
     * Closes the codec, then the transcoder if one was created.
     */
    public void stop() {
        codec.close();
        // no transcoder - nothing to close
        if (videoTranscoder != null) {
            videoTranscoder.close();
        }
    }

    @Override
    public void onJitterBufferPool(RtpPacket rtpPacket) {
        try {
            rtpPacket.setSN(sequenceNumber);
        } catch (IllegalArgumentException e) {
            sequenceNumber = 0;
            rtpPacket.setSN(sequenceNumber);
        }

        sequenceNumber++;
        send(rtpPacket);
    }

    /**
     * Builds an RTP version 2 header with no padding, extension or CSRCs, the codec's payload type
     * and the same fixed SSRC for every packet; write sets the timestamp and marker afterwards.
     */
    private RtpPacket newRtpPacket() {
        RtpPacket rtpPacket = new RtpPacket();
        rtpPacket.setV(2);
        rtpPacket.setP(0);
        rtpPacket.setX(0);
        rtpPacket.setCC(0);
        rtpPacket.setM(0);
        rtpPacket.setPT(codec.getPt());
        rtpPacket.setTS(0);
        rtpPacket.setSSRC(54321);
        return rtpPacket;
    }

}
