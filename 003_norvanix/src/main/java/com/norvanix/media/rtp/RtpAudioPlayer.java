/*
 * Receives inbound RTP audio as an RtpListener and forwards it to the RTMP client. Each packet
 * reaches play(data, payloadType, marker), either directly or through a JitterBufferPlayer thread.
 * That method drops unsupported payload types, then either passes the payload through unchanged or
 * decodes it, regroups the PCM into 320-byte frames, resamples and re-encodes it. play2flash adds
 * a one-byte header, stamps frames using timecode and, without the jitter buffer, parks the caller
 * to hold 20 ms per frame. A timer hangs up calls when a full detection period passes with no
 * packet while audio is sendrecv.
 */
package com.norvanix.media.rtp;

import com.norvanix.context.LogContext;
import com.norvanix.media.MediaSession;
import com.norvanix.media.codec.CodecAlreadyClosedException;
import com.norvanix.media.codec.ICodec;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneException;

import gov.nist.jrtp.RtpErrorEvent;
import gov.nist.jrtp.RtpListener;
import gov.nist.jrtp.RtpPacket;
import gov.nist.jrtp.RtpPacketEvent;
import gov.nist.jrtp.RtpStatusEvent;
import gov.nist.jrtp.RtpTimeoutEvent;

import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.LockSupport;

public class RtpAudioPlayer implements RtpListener, JitterBufferable {
    /**
     * Milliseconds of audio per frame; timecode times PTIME is both the RTMP timestamp and the
     * pacing target.
     */
    public static final int PTIME = 20;
    public static final byte FLASH_SPEEX_HEADER = (byte) 0xb2;
    /**
     * Bytes of decoded PCM per forwarded frame; playPayload only emits whole frames of this size.
     */
    private static final int FRAME_SIZE = 320;
    private static final int G729_FRAME_SIZE = 10;
    private static final int PLAYBACK_BUFF_SIZE = FRAME_SIZE;
    /**
     * Frames sent to the client so far. It is only ever incremented, so a restart after stop
     * continues the same timeline.
     */
    private int timecode = 0;
    private volatile boolean playing = false;
    /**
     * Set by each received packet and cleared by the activity timer; a timer run that finds it
     * still false triggers the hangup.
     */
    private volatile boolean gotPacket = false;
    private TimerTask checkGotPacketTimerTask;
    private Timer checkGotPacketTimer;
    private byte[] playbackBuff = new byte[PLAYBACK_BUFF_SIZE];
    private int playbackBuffPos = 0;
    private long startTime = 0;
    /**
     * Detection period in ms and its on/off flag, shared by all instances and read once from the
     * rtp_activity_detecting property.
     */
    private static long rtp_activity_time;
    private static boolean rtp_activity;

    private MediaSession mediaSession;
    private Set<Integer> supportedPayloads;
    private AbstractJitterBuffer jitterBuffer;
    private boolean gotFirstPacket = false;
    private static boolean playerJitterBufferEnabled = false;

    static {

        String rtp_activity_detecting_s =
                Config.getInstance().getProperty("rtp_activity_detecting");
        // Without the property, detection is on with a 5000 ms period.
        if (rtp_activity_detecting_s == null) {
            rtp_activity_time = 5000;
            rtp_activity = true;
        } else {
            String[] rtp_activity_detecting_s_arr = rtp_activity_detecting_s.split(",");
            // Two fields are read as flag and seconds: "true,10" turns detection on with 10000 ms,
            // and a non-numeric seconds part falls back to 5000.
            if (rtp_activity_detecting_s_arr.length == 2) {
                rtp_activity = Boolean.parseBoolean(rtp_activity_detecting_s_arr[0]);
                try {
                    rtp_activity_time = Long.parseLong(rtp_activity_detecting_s_arr[1]) * 1000;
                } catch (NumberFormatException e) {
                    rtp_activity_time = 5000;
                }
            } else {
                // Any other field count takes only the flag from the first field and uses 5000 ms;
                // "false" alone turns detection off.
                if (rtp_activity_detecting_s_arr.length > 0) {
                    rtp_activity = Boolean.parseBoolean(rtp_activity_detecting_s_arr[0]);
                } else {
                    rtp_activity = true;
                }
                rtp_activity_time = 5000;
            }
        }

        String in_jitter_buffer_enabled =
                Config.getInstance().getProperty("in_jitter_buffer_enabled");
        if (in_jitter_buffer_enabled != null) {
            try {
                playerJitterBufferEnabled = Boolean.parseBoolean(in_jitter_buffer_enabled);
            } catch (Exception e) {}
        }
        Logger.logger.info("in_jitter_buffer_enabled=" + playerJitterBufferEnabled);
    }


    public void setSupportedPayloads(Set<Integer> set) {
        this.supportedPayloads = set;
    }

    /**
     * The activity task and the jitter buffer are prepared here; neither runs until packets
     * arrive.
     */
    public RtpAudioPlayer(MediaSession mediaSession) {
        this.mediaSession = mediaSession;
        Logger.logger.info(4, "RtpAudioPlayer supported payloads: " + supportedPayloads);

        // Once play schedules it, this runs every rtp_activity_time ms and acts only while
        // detection is on and audio is sendrecv. With 5000 ms, a hangup follows the first run
        // after 5 seconds without packets, because each run that finds the flag set only clears it
        // for the next run.
        checkGotPacketTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (rtp_activity && mediaSession.getSipCall().getSdpStateAudio().equals(SdpState.sendrecv)) {
                    if (!gotPacket) {
                        Logger.logger.info(4, "RtpAudioPlayer: No media packets from the far end. " + "Hangup all now.");
                        try {
                            mediaSession.getSipCall().getRtmpClient().getSoftphone().hangupAll();
                        } catch (SoftphoneException e) {
                            Logger.logger.error("Can not hangup calls", e);
                        }
                    } else {
                        gotPacket = false;
                    }
                }
            }
        };

        // The jitter buffer thread is created here but started by the first packet in
        // handleRtpPacketEvent.
        if (playerJitterBufferEnabled) {
            jitterBuffer = new JitterBufferPlayer(this);
            jitterBuffer.setName("Norvanix-JitterBuffer-Player-" + this.mediaSession.getLocalAudioPort());
        }
    }

    public synchronized void stop() {
        Logger.logger.info(4, "RtpAudioPlayer.stop()");
        // Clearing playing makes the next accepted packet re-anchor startTime and re-arm the
        // timer.
        playing = false;

        if (checkGotPacketTimer != null) {
            checkGotPacketTimer.cancel();
            // Nulled so play can build a new timer, because a cancelled java.util.Timer cannot
            // schedule tasks again.
            checkGotPacketTimer = null;
        }

        if (playerJitterBufferEnabled) {
            if (null != jitterBuffer) {
                jitterBuffer.stopJitterBuffer();
            }
        }

        Logger.logger.info(4, "RtpAudioPlayer has been stoped success");
    }

    public void play(byte[] data, int payloadType, int marker) {
        try {
            AudioTranscoder transcoder = mediaSession.getRtpAudioPlayerTranscoder();
            // Packets that arrive before the session has a player transcoder are dropped.
            if (transcoder == null) {
                Logger.logger.debug("MediaSession.getRtpAudioPlayerTranscoder() is NULL");
                return;
            }

            Logger.logger.debug("play " + data.length + " pt: " + payloadType+ " mark "+marker);

            // Until setSupportedPayloads is called, every packet is rejected here.
            if (supportedPayloads == null || !supportedPayloads.contains(payloadType)) {
                Logger.logger.info(4, "Unsupported payload type for playing: " + payloadType);
                return;
            }

            // The first accepted packet after construction or stop only starts playback and is not
            // forwarded itself. startTime is moved back by the frames already sent: with timecode
            // 50 it lies 1000 ms in the past, so pacing continues from there.
            if (!playing) {
                playing = true;
                startTime = System.nanoTime() - (long) timecode * PTIME * 1000 * 1000;
                try {
                    if (checkGotPacketTimer == null) {
                        checkGotPacketTimer = new Timer("Norvanix-RtpActivityTimer-"
                                + mediaSession.getLocalAudioPort());
                        // The timer is created only while none exists; any failure while creating
                        // or scheduling it is swallowed, leaving no activity check.
                        checkGotPacketTimer.schedule(checkGotPacketTimerTask, rtp_activity_time, rtp_activity_time);
                    }
                } catch (Throwable e) {}
            } else {
                // The session's codec is switched to the packet's payload type, so the transcoder
                // is read again afterwards.
                mediaSession.setCodec(payloadType);
                transcoder = mediaSession.getRtpAudioPlayerTranscoder();
                // Pass-through case: the payload reaches the client as received, and when a
                // recorder exists it is decoded and resampled only for recording.
                if (transcoder.isAvoidTranscoding()) {
                    Logger.logger.debug("Codecs equals, play2flash: "
                            + transcoder.getFarEndCodec() + " -> "+ transcoder.getNearEndCodec());

                    if (mediaSession.getCallRecorder() != null) {
                        byte[] decoded = mediaSession.getRtpAudioPlayerTranscoder().decodeIn(data);
                        byte[] resampled = mediaSession.getRtpAudioPlayerTranscoder().resampleIn(decoded);
                        record(resampled);
                    }
                    play2flash(data);
                } else {
                    // Payload type 18 is split into 10-byte pieces plus an optional 2-byte
                    // remainder before decoding, so 12 bytes become 10 + 2. Any length other than
                    // 2, 12, 20 or 30 is dropped without a log.
                    if (payloadType == 18) {
                        Logger.logger.debug("payload: " + data.length + " mark="+marker);
                        if (data.length == 2) {
                            playPayload(data);
                        } else if (data.length == 12) {
                            byte[] data1 = new byte[10];
                            System.arraycopy(data, 0, data1, 0, 10);

                            byte[] data2 = new byte[2];
                            System.arraycopy(data, 10, data2, 0, 2);

                            playPayload(data1);
                            playPayload(data2);
                        } else if (data.length == 20) {
                            byte[] data1 = new byte[10];
                            System.arraycopy(data, 0, data1, 0, 10);

                            byte[] data2 = new byte[10];
                            System.arraycopy(data, 10, data2, 0, 10);

                            playPayload(data1);
                            playPayload(data2);
                        } else if (data.length == 30) {
                            byte[] data1 = new byte[10];
                            System.arraycopy(data, 0, data1, 0, 10);

                            byte[] data2 = new byte[10];
                            System.arraycopy(data, 10, data2, 0, 10);

                            byte[] data3 = new byte[10];
                            System.arraycopy(data, 20, data3, 0, 10);

                            playPayload(data1);
                            playPayload(data2);
                            playPayload(data3);
                        }
                    } else {
                        playPayload(data);
                    }
                }
            }
        } catch (Exception e) {
            Logger.logger.error(e);
        }
    }

    private void record(byte[] payload) {
        if (mediaSession.getCallRecorder() != null) {
            try {
                mediaSession.getCallRecorder().recordIncoming(payload);
            } catch (IOException e) {
                Logger.logger.error("Can not record call", e);
            }
        }
    }

    /**
     * Accumulates decoded PCM until a full FRAME_SIZE frame is available. Its capacity starts at one
     * frame and grows when leftover data plus a new decode is larger than the free space.
     */
    private ByteBuffer bb = ByteBuffer.allocate(320);
    /**
     * Bytes held in bb and not yet forwarded; after the flip it equals bb.remaining().
     */
    private int dataSize = 0;
    /**
     * Decodes one payload and forwards each whole 320-byte frame gathered so far through
     * play(byte[]), keeping any remainder in bb for the next call. A closed codec only logs and
     * drops the input.
     */
    void playPayload(byte[] data) {
        Logger.logger.debug("playPayload " + data.length);

        byte[] decoded;
        try {
            decoded = mediaSession.getRtpAudioPlayerTranscoder().decodeIn(data);
        } catch (CodecAlreadyClosedException e) {
            Logger.logger.info(4, "Codec already closed");
            return;
        }

        // Growth example: 200 bytes held, 120 free and 320 decoded gives a new buffer of 520
        // holding the old 200; the loop below then forwards one frame and keeps 200.
        if (bb.remaining() < decoded.length) {
            ByteBuffer grown = ByteBuffer.allocate(bb.position() + decoded.length);
            bb.flip();
            grown.put(bb);
            bb = grown;
        }

        try{
            bb.put(decoded, 0, decoded.length);
            dataSize += decoded.length;
        } catch (BufferOverflowException e) {
            Logger.logger.info(4, "Buffer of audio player is full");
            bb.clear();
            dataSize = 0;
            return;
        }

        bb.flip();
        while (true) {
            if (dataSize - FRAME_SIZE >= 0) {

                byte[] b = new byte[FRAME_SIZE];
                bb.get(b);
                dataSize -= FRAME_SIZE;
                play(b);

            } else {
                break;
            }
        }
        // compact moves the remainder to the front and leaves the buffer ready for put. When
        // nothing remains, flip sets position to 0 and the limit to the old fill level, and the
        // growth check then treats that limit as the free space.
        if (dataSize > 0) {
            bb.compact();
        } else {
            bb.flip();
        }
    }


    /**
     * Resamples one PCM frame, records the resampled audio, then encodes it for the near-end codec
     * before sending.
     */
    public void play(byte[] data) {
        byte[] resampled = mediaSession.getRtpAudioPlayerTranscoder().resampleIn(data);
        record(resampled);
        play2flash(mediaSession.getRtpAudioPlayerTranscoder().encodeIn(resampled));
    }

    private void play2flash(byte[] data) {
        byte[] clientData = new byte[data.length + 1];

        ICodec codec = mediaSession.getRtpAudioPlayerTranscoder().getNearEndCodec();
        int swfBitsAudioType = codec.getSwfBitsAudioType();

        if (swfBitsAudioType == -1) {
            Logger.logger.info("Unknown swfBitsAudioType for codec: " + codec.getName());
        }

        // The upper four bits hold the codec's audio type and the low bits the constant 2; type 11
        // gives 0xB2, the value of FLASH_SPEEX_HEADER. A type of -1 is logged but still written.
        clientData[0] = (byte)((swfBitsAudioType << 4) + 2);
        System.arraycopy(data, 0, clientData, 1, data.length);

        timecode++;

        // Timestamp in ms handed to the client: the 25th frame gets 500.
        long timeDelay = timecode * PTIME;
        mediaSession.getSipCall().getRtmpClient().playAudio(mediaSession.getSipCall().getId(), clientData, timeDelay);

        // Without the jitter buffer, the caller is parked until startTime + timecode * 20 ms; a
        // frame behind schedule is sent with no wait.
        if (!playerJitterBufferEnabled) {
            long localTimeDelay = startTime + timeDelay * 1000 * 1000 - System.nanoTime();
            if (localTimeDelay > 0) {

                Logger.logger.debug("TIME DELAY IN: " + localTimeDelay);
                LockSupport.parkNanos(localTimeDelay);

            }
        }
    }

    @Override
    public void handleRtpErrorEvent(RtpErrorEvent rtpErrorEvent) {
        Logger.logger.error("RtpAudioPlayer handleRtpErrorEvent", rtpErrorEvent.getCause());
    }

    @Override
    public void handleRtpPacketEvent(RtpPacketEvent rtpPacketEvent) {
        // Attaches the call to the logging context before this packet's first log line.
        LogContext.putSipCall(mediaSession.getSipCall());
        Logger.logger.debug("RtpAudioPlayer handleRtpPacketEvent data"
                + rtpPacketEvent.getRtpPacket().getPayload().length
                + " pt="+rtpPacketEvent.getRtpPacket().getPT());

        //if hold status then do not play any audio
        if (mediaSession.getSipCall().getState() == SoftphoneCallState.HOLD) {
            Logger.logger.debug("State of call is hold");
            return;
        }

        // Only packets received outside hold count as activity for the timer.
        gotPacket = true;

        RtpPacket rtpPacket = rtpPacketEvent.getRtpPacket();

        // The jitter buffer thread is started once, on the first packet, and later packets are
        // queued to it.
        if (!gotFirstPacket){
            if(playerJitterBufferEnabled) {
                jitterBuffer.start();
            }
            gotFirstPacket = true;
        }

        if (playerJitterBufferEnabled) {
            jitterBuffer.put(rtpPacket);
        } else {
            onJitterBufferPool(rtpPacket);
        }
    }

    /**
     * Timeout and status events are ignored.
     */
    @Override
    public void handleRtpTimeoutEvent(RtpTimeoutEvent arg0) {}
    @Override
    public void handleRtpStatusEvent(RtpStatusEvent arg0) {}

    @Override
    public void onJitterBufferPool(RtpPacket rtpPacket) {
         play(rtpPacket.getPayload(), rtpPacket.getPT(), rtpPacket.getM());
    }
}
