/*
 * Receives RTP video packets as a jrtp listener and turns them into video frames for the RTMP
 * client of the session's SIP call. initTranscoder must run first: until it builds the transcoder
 * and the RTPData buffer, every packet is logged and dropped. If no transcoding is needed, the
 * payload passes through unchanged. Otherwise H.263 payloads lose their RTP payload header and go
 * through the transcoder. H.264 packets are reassembled by the RFC 3984 depacketizer, then either
 * sent as AVC behind a one-time sequence header or rewritten to start-code form and transcoded.
 */
package com.norvanix.media.rtp;

import com.norvanix.context.LogContext;
import com.norvanix.media.MediaSession;
import com.norvanix.media.format.VideoResolution;
import com.norvanix.media.rtp.depacketizer.H264Packet;
import com.norvanix.media.rtp.depacketizer.RTPData;
import com.norvanix.media.rtp.depacketizer.RTPDePacketizerRFC3984H264;
import com.norvanix.media.transcoder.video.Transcoder;
import com.norvanix.media.transcoder.video.TranscoderConfig;
import com.norvanix.media.transcoder.video.TranscoderResult;
import com.norvanix.media.transcoder.video.VideoTranscoderFactory;
import com.norvanix.media.transcoder.video.exception.TranscoderAlreadyClosedException;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.softphone.Logger;

import gov.nist.jrtp.RtpErrorEvent;
import gov.nist.jrtp.RtpListener;
import gov.nist.jrtp.RtpPacket;
import gov.nist.jrtp.RtpPacketEvent;
import gov.nist.jrtp.RtpStatusEvent;
import gov.nist.jrtp.RtpTimeoutEvent;

public class RtpVideoPlayer implements RtpListener {

    /* These bytes mark the spark i or p-frame  in flash's header*/
    private static byte FLASH_HEADER_SPARK_P_FRAME = 34;
    private static byte FLASH_HEADER_SPARK_I_FRAME = 18;

    private Transcoder videoTranscoder;
    private IRtmpClient rtmpClient;
    /**
     * Counts packets that pass the transcoder check; transcodeToFlash hands this count to
     * playVideo as the timestamp of each transcoded packet.
     */
    private long packetNo = 0;
    private MediaSession mediaSession;
    private RTPDePacketizerRFC3984H264 rtpDePacketizerH264;
    /**
     * Created per codec in initTranscoder; the depacketizer fills it with the codec config and,
     * once known, the stream width and height, which later steps read.
     */
    private RTPData rtpData;
    /**
     * Set once the session's video resolution has been published, so in the AVC pass-through path
     * setVideoResolutions runs at most once per player.
     */
    private boolean playerVideoResolutionDefined = false;
    /**
     * True until the first complete H.264 frame with codec config arrives; it gates the one-time
     * sequence header or the one-time transcoder setup.
     */
    protected boolean isFirstPacket;

    private static boolean enableDetectingOfIncomingVideoStreamResolution = true;

    static {
        // Read once per class load; a missing or empty value keeps detection on, and any value
        // other than "true" in any case turns it off, since parseBoolean returns false for it.
        String sEnableDetectingVideoResStr = Config.getInstance().getProperty("video_resolution_detecting");
        try {
            if (sEnableDetectingVideoResStr != null && sEnableDetectingVideoResStr.length() != 0)
                enableDetectingOfIncomingVideoStreamResolution = Boolean.parseBoolean(sEnableDetectingVideoResStr);
        } catch (Exception ignored) {
        }
    }

    public RtpVideoPlayer(IRtmpClient rtmpClient, MediaSession mediaSession) {
        this.rtmpClient = rtmpClient;
        rtpDePacketizerH264 = new RTPDePacketizerRFC3984H264();
        this.mediaSession = mediaSession;
        this.isFirstPacket = true;
    }

    /**
     * Must be called before packets arrive; the transcoder converts from the negotiated codec to
     * FLV at the player resolution and the config's mpi.
     */
    public void initTranscoder(RtpVideoConfig config) {
        rtpData = new RTPData(config.getCodec());
        TranscoderConfig tc = new TranscoderConfig(config.getCodec().getName(), "FLV",
                config.getPlayerVideoResolution().getWidth(),
                config.getPlayerVideoResolution().getHeight(), config.getMpi());
        Logger.logger.info(4,"RtpVideoPlayer transcoderConfig: " + tc);
        videoTranscoder = VideoTranscoderFactory.newVideoTranscoder(tc);
    }

    public void stop() {
        // no transcoder - nothing to close
        if (videoTranscoder!=null) {
            videoTranscoder.close();
        }
    }

    public void handleRtpErrorEvent(RtpErrorEvent event) {
        // Only binds the SIP call to the logging context; the error itself is not acted on.
        LogContext.putSipCall(mediaSession.getSipCall());
    }

    public void handleRtpPacketEvent(RtpPacketEvent rpe) {
        // Binds the call to the logging context first, so every log line below is attributed to
        // this call.
        LogContext.putSipCall(mediaSession.getSipCall());
        try {
            if (videoTranscoder == null) {
                Logger.logger.info(4,"Transcoder not ready...");
                return;
            }

            RtpPacket rp = rpe.getRtpPacket();

            Logger.logger.debug("<<< length " + rp.getPayload().length + " pt " + rp.getPT());
            byte[] h263rawPayload = rp.getPayload();

            packetNo++; //sequence number

            // Pass-through case: the raw RTP payload, payload header included, goes to playVideo
            // with the RTP timestamp.
            if (! videoTranscoder.needTranscoding()) {
                rtmpClient.playVideo(mediaSession.getSipCall().getId(),h263rawPayload, rp.getTS());
            } else {
                if (! "H264".equals(videoTranscoder.getTranscoderConfig().getFrom())) {
                    // Any input other than H264 is treated as H.263, and its RTP payload header is
                    // stripped before transcoding.
                    transcodeToFlash(removeH263RtpPayloadHeader(h263rawPayload), rp.getTS());
                } else if ("H264".equals(videoTranscoder.getTranscoderConfig().getFrom())) {
                    // Returns a frame only once the depacketizer has assembled one; until then it
                    // is null and the sending steps below are skipped.
                    H264Packet firstPacket = rtpDePacketizerH264.handleRTPPacket(rtpData, rp);

                    // AVC pass-through applies when force_h264_to_sorenson is not "true" and the
                    // player's major-minor version is below 110; otherwise the frame is
                    // transcoded.
                    if (!Boolean.parseBoolean(Config.getInstance().getProperty("force_h264_to_sorenson"))
                            && rtmpClient.getRtmpClientConfig().getMajorMinorPlayerVersion() < 110) {
                        if (firstPacket != null && rtpData.getCodecConfig() != null) {
                            if (isFirstPacket) {
                                byte[] codec_config = rtpData.getCodecConfig();
                                // The sequence header is the codec config shifted five bytes
                                // behind a prefix, so 30 bytes of config give a 35-byte packet. It
                                // is sent once, with the frame's sync timecode, before the first
                                // frame is written.
                                byte[] decoderSpecificInfo = new byte[codec_config.length + 5];
                                System.arraycopy(codec_config, 0, decoderSpecificInfo, 5, codec_config.length);
                                decoderSpecificInfo[0] = 0x17;// 1:Frame type Key frame 7:CodecID AVC
                                decoderSpecificInfo[1] = 0x00;// AVCC - AVC sequence header
                                decoderSpecificInfo[2] = 0x00;// Composition time offset
                                decoderSpecificInfo[3] = 0x00;// Composition time offset
                                decoderSpecificInfo[4] = 0x00;// Composition time offset
                                rtmpClient.playVideo(mediaSession.getSipCall().getId(),decoderSpecificInfo, firstPacket.getSyncTimecode());
                                isFirstPacket = false;
                            }
                            firstPacket.write(rtpData, mediaSession.getSipCall());
                        }
                        // The resolution is published once. With detection on, the code waits
                        // until both stream dimensions are non-zero, retrying on each packet. With
                        // detection off, the default player resolution is used at the first
                        // packet.
                        if (enableDetectingOfIncomingVideoStreamResolution) {
                            if (!playerVideoResolutionDefined) {
                                Logger.logger.info("enableDetectingOfIncomingVideoStreamResolution: " + enableDetectingOfIncomingVideoStreamResolution);
                                int videoStreamWidth = rtpData.getWidth();
                                int videoStreamHeight = rtpData.getHeight();
                                if (videoStreamWidth != 0 && videoStreamHeight != 0) {
                                    mediaSession.setVideoResolutions(new VideoResolution(videoStreamWidth, videoStreamHeight), null);
                                    playerVideoResolutionDefined = true;
                                }
                            }
                        } else {
                            if (!playerVideoResolutionDefined) {
                                mediaSession.setVideoResolutions(VideoResolution.DEFAULT_PLAYER_RESOLUTION, null);
                                playerVideoResolutionDefined = true;
                            }
                        }
                    } else {
                        // Transcoding path: on the first frame the codec config becomes the
                        // transcoder's extra data, and the stream dimensions set both the
                        // transcoder and the session resolution.
                        if (firstPacket != null && rtpData.getCodecConfig() != null) {
                            if (isFirstPacket) {
                                byte[] codec_config = rtpData.getCodecConfig();
                                videoTranscoder.setExtraData(codec_config);
                                int videoStreamWidth = rtpData.getWidth();
                                int videoStreamHeight = rtpData.getHeight();
                                videoTranscoder.setVideoResolutions(videoStreamWidth,videoStreamHeight);
                                mediaSession.setVideoResolutions(new VideoResolution(videoStreamWidth, videoStreamHeight), null);
                                isFirstPacket = false;
                            }
                            // Replace the 4-byte NAL unit length prefixes with start codes
                            int i = 0, len;
                            byte[] vb = firstPacket.getBytes();
                            boolean nalLengthsValid = true;
                            // Walks the length-prefixed NAL units, overwriting each prefix in
                            // place. For example, 00 00 00 02 A B 00 00 00 01 C gives len 2 and i
                            // moves to 6, then len 1 and i moves to 11, the array length, so the
                            // loop ends cleanly.
                            while (i < vb.length) {
                                if (vb.length - i < 4) {
                                    nalLengthsValid = false;
                                    break;
                                }
                                len  = ((vb[i] & 0xff) << 24) + ((vb[i + 1] & 0xff) << 16) + ((vb[i + 2] & 0xff) << 8)+ (vb[i + 3] & 0xff);
                                // A top byte of 0x80 or more makes the shifted sum negative. That,
                                // or a length running past the array end, marks the frame
                                // malformed, and the whole frame is dropped rather than sent half
                                // converted.
                                if (len < 0 || len > vb.length - i - 4) {
                                    nalLengthsValid = false;
                                    break;
                                }
                                vb[i] = 0x00;
                                vb[i + 1] = 0x00;
                                vb[i + 2] = 0x00;
                                vb[i + 3] = 0x01;
                                i = i + 4 + len;
                            }
                            if (!nalLengthsValid) {
                                Logger.logger.debug("<<< malformed H264 NAL unit length, frame dropped");
                                return;
                            }
                            transcodeToFlash(vb, rp.getTS());
                        }
                    }
                }
            }
        } catch (TranscoderAlreadyClosedException tace) {
            // Transcoder calls throw this once stop has closed the transcoder; it is logged at
            // info level instead of as an error.
            Logger.logger.info(4,"Video has been closed!");
        } catch (Throwable t) {
            // Every other failure, including array errors from short payloads, is logged and
            // swallowed so the listener keeps handling later packets.
            Logger.logger.error(t);
        }
    }

    /**
     * Sends each packet from one transcode call. A null result or data array ends the call, a null
     * entry stops the loop and drops the rest, and empty entries are skipped. Each sent packet has
     * its first byte rewritten by setFlashHeader.
     */
    private void transcodeToFlash(byte[] h263rawPayload, long timestamp) throws TranscoderAlreadyClosedException {

        TranscoderResult transcoderResult = videoTranscoder.transcode(h263rawPayload, timestamp);
        if (transcoderResult == null) {
            Logger.logger.error("TranscoderResult is null");
            return;
        }
        byte[] sparkPackets[] = transcoderResult.data;
        if (sparkPackets == null) {
            Logger.logger.debug("<<< sparkPackets is null");
            return;
        }
        for (byte[] sparkPacket : sparkPackets) {
            if (sparkPacket == null) {
                Logger.logger.debug("<<< sparkPacket is null");
                return;
            }
            Logger.logger.debug("<<< sparkPacket length - " + sparkPacket.length);
            if (sparkPacket.length != 0) {
                setFlashHeader(sparkPacket);
                rtmpClient.playVideo(mediaSession.getSipCall().getId(), sparkPacket, packetNo);
            }
        }
    }

    /**
     * Rewrites the first byte in place: 1 becomes the I-frame marker, 2 the P-frame marker, and
     * any other value is left as is. The caller passes only non-empty arrays.
     */
    void setFlashHeader(byte[] sparkPacket) {
        if (sparkPacket[0] == 1) {
            sparkPacket[0] = FLASH_HEADER_SPARK_I_FRAME;
        } else if (sparkPacket[0] == 2) {
            sparkPacket[0] = FLASH_HEADER_SPARK_P_FRAME;
        }
    }

    /**
     * Picks the header length from the first byte: top bit 0 means mode A (4 bytes), top bit 1
     * with the next bit 0 means mode B (8), and both set means mode C (12). For example, a first
     * byte of 0x80 strips 8 bytes. A payload shorter than its header gives a negative array size,
     * which the packet handler catches.
     */
    private byte[] removeH263RtpPayloadHeader(byte[] src) {
        byte firstByte = src[0];
        // check if there is F bit in the first byte
        int rtpPayloadHeaderLength;

        if (((firstByte & 0x80) >> 7) == 0) {
            // mode A
            rtpPayloadHeaderLength = RtpVideoStreamer.H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_A;
        } else if (((firstByte & 0x40) >> 6) == 0) {
            // mode B
            rtpPayloadHeaderLength = RtpVideoStreamer.H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_B;
        } else {
            // mode C
            rtpPayloadHeaderLength = RtpVideoStreamer.H263_RTP_PAYLOAD_HEADER_LENGTH_MODE_C;
        }
        Logger.logger.debug("rtp_payload_header_length: " + rtpPayloadHeaderLength);

        byte dst[] = new byte[src.length - rtpPayloadHeaderLength];
        System.arraycopy(src, rtpPayloadHeaderLength, dst, 0, dst.length);
        return dst;
    }

    /**
     * Status and timeout events are ignored.
     */
    public void handleRtpStatusEvent(RtpStatusEvent rse) {
    }

    public void handleRtpTimeoutEvent(RtpTimeoutEvent rte) {
    }

}
