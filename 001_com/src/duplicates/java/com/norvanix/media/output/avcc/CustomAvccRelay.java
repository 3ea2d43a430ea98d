/*
 * Relays H264 video frames and AAC audio packets to the client's WebSocket transport as small
 * binary tags: a one-byte tag type (9 for video, 8 for audio), a four-byte timestamp, a four-byte
 * length and the payload. Video and audio timestamps both pass through one shared
 * RelativeTimestamp. No video goes out until a key frame has been sent. When the client's MSE
 * packetization version is 2, each tag passes through an AvccSendBuffer before sending; otherwise
 * it is sent as is. With the dump setting on, every tag built is also appended to a per-client
 * file, which stop() closes.
 */
package com.norvanix.media.output.avcc;

import com.norvanix.transport.rtp.RtpPacket;
import com.norvanix.media.rtp.payload.video.frame.RtpVideoFrame;
import com.norvanix.media.rtp.payload.video.frame.PacketizeException;
import com.norvanix.media.rtp.payload.video.packetizer.RtpPayloadUtils;
import com.norvanix.media.rtp.payload.type.FrameType;
import com.norvanix.media.utils.RelativeTimestamp;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomAvccRelay {
    private static final String LOGGER_NAME = "CustomAvccRelay";
    private static final Logger mainLog = LoggerFactory.getLogger("CustomAvccRelay");
    private static final Integer PACKETIZATION_V2 = 2;
    private static final String DEFAULT_MSE_SDP = "v=0\no=- 1988962254 1988962254 IN IP4 0.0.0.0\nc=IN IP4 0.0.0.0\nt=0 0\na=sdplang:en\nm=video 0 RTP/AVP 112\na=rtpmap:112 H264/90000\na=fmtp:112 packetization-mode=1; profile-level-id=42001f\na=recvonly\nm=audio 0 RTP/AVP 108 96 97 98 99 100 102 103 104\na=rtpmap:108 mpeg4-generic/48000/1\na=rtpmap:96 mpeg4-generic/8000/1\na=rtpmap:97 mpeg4-generic/11025/1\na=rtpmap:98 mpeg4-generic/12000/1\na=rtpmap:99 mpeg4-generic/16000/1\na=rtpmap:100 mpeg4-generic/22050/1\na=rtpmap:104 mpeg4-generic/24000/1\na=rtpmap:102 mpeg4-generic/32000/1\na=rtpmap:103 mpeg4-generic/44100/1\na=recvonly";
    /**
     * SDP read from the mse.sdp config key. It falls back to a default with H264 on payload 112
     * and mpeg4-generic audio at several sample rates.
     */
    public static final String mseSdp = Config.getInstance().readConfigAsString("mse.sdp", DEFAULT_MSE_SDP);

    private Logger log;
    private IClient client;
    private WCSClient mediaClient;
    private RelativeTimestamp tsShifter = new RelativeTimestamp();
    /**
     * Reset to false whenever a video send fails, so frames are dropped again until the next key
     * frame.
     */
    private boolean firstKeyFrameSent = false;
    /**
     * Takes the result of the last audio data send, not of the config send. While it is false and
     * a config is set, the config tag goes out before the next packet.
     */
    private boolean audioConfigSent = false;
    private byte[] audioConfig;
    private final boolean dumpToFile = Settings.DUMP_AVCC_RELAY.getValue();
    private RandomAccessFile writer;
    private AvccSendBuffer sendBuffer;

    public CustomAvccRelay(IClient client, WCSClient mediaClient) {
        this.client = client;
        this.mediaClient = mediaClient;
        this.log = mediaClient.getWCSClient().getLogger(LOGGER_NAME);
        if (dumpToFile) {
            try {
                // The file name is avcc_sample_ plus the Base64 of the client id's UTF-8 bytes. If
                // opening fails, writer stays null and record() writes nothing.
                String fileName = "avcc_sample_" + Base64.encodeBase64String(client.getClientId().getBytes(Charset.forName("utf-8")));
                writer = new RandomAccessFile(Config.getFullPath("") + "/" + fileName, "rw");
            } catch (FileNotFoundException e) {
                log.error("Failed to open avcc dump writer", e);
            }
        }
        // Only version 2 gets a send buffer; with sendBuffer null, send() passes each tag straight
        // to the transport.
        if (mediaClient.getClientConfig().getMsePacketizationVersion() == PACKETIZATION_V2) {
            sendBuffer = new AvccSendBuffer(mediaClient);
        }
    }

    public void sendVideo(RtpVideoFrame rtpVideoFrame) {
        if(!firstKeyFrameSent) {
            if (!rtpVideoFrame.getFrameType().equals(FrameType.videoFrameKey)) {
                return;
            }
            firstKeyFrameSent = true;
        }
        long ts = tsShifter.mapTimestamp(rtpVideoFrame.getTimestamp());
        try {
            // One frame can yield several payloads, and each becomes its own tag with the same
            // mapped timestamp.
            List<byte[]> splitPayloads = RtpPayloadUtils.split(rtpVideoFrame.getPayload(), rtpVideoFrame.getFrameType(), 0);
            for (byte [] payload : splitPayloads) {
                // A tag is 9 header bytes plus the payload, so a 100-byte payload gives a 109-byte
                // array. The writer index is reset to 0 because a wrapped array starts out full,
                // and the writes then fill it from the front.
                ChannelBuffer buf = ChannelBuffers.wrappedBuffer(new byte[9 + payload.length]);
                buf.writerIndex(0);
                buf.writeByte(9); //tagType video
                // The cast to int keeps only the low 32 bits of the mapped timestamp.
                buf.writeInt((int) ts);
                buf.writeInt(payload.length);
                buf.writeBytes(payload);
                firstKeyFrameSent = send(buf.array());
                record(buf);
            }
        } catch (PacketizeException e) {
            log.error("Failed to send h264 frame");
        }
    }

    public void sendAudio(RtpPacket rtpPacket) {
        long ts = tsShifter.mapTimestamp(rtpPacket.getTimestamp());

        if (!audioConfigSent && audioConfig != null) {
            byte [] config = audioConfig;
            // In the config tag the length counts the extra format byte, which is 0 here; a 2-byte
            // config gives length 3 and a 12-byte array.
            ChannelBuffer buf = ChannelBuffers.wrappedBuffer(new byte[10 + config.length]);
            buf.writerIndex(0);
            buf.writeByte(8); //tagType audio
            buf.writeInt((int) ts);
            buf.writeInt(1 + config.length);
            buf.writeByte(0); //specific audio format
            buf.writeBytes(config);
            // If the transport is missing, the data packet is dropped as well and the config is
            // tried again on the next call.
            if (!send(buf.array())) return;
            if(log.isDebugEnabled()) {
                log.debug("AAC config sent");
            }
            record(buf);
        }
        byte [] payload = rtpPacket.getPayload();
        ChannelBuffer buf = ChannelBuffers.wrappedBuffer(new byte[10 + payload.length]);
        buf.writerIndex(0);
        buf.writeByte(8); //tagType audio
        buf.writeInt((int) ts);
        buf.writeInt(1 + payload.length);
        // 1 marks raw audio data, where the config tag uses 0.
        buf.writeByte(1); //specific audio format
        buf.writeBytes(payload);
        audioConfigSent = send(buf.array());
        record(buf);
    }

    /**
     * After the close, record() sees a null writer and does nothing.
     */
    public void stop() {
        if (writer != null) {
            try {
                writer.close();
                writer = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void setAudioConfig(byte[] config) {
        if(log.isDebugEnabled()) {
            log.debug("Set aac audio config " + com.norvanix.server.rtmfp.util.ByteUtils.toHexString(config));
        }
        audioConfig = config;
    }

    /**
     * Writes the whole backing array, which is exactly the tag because the array was sized to fit
     * it.
     */
    private void record(ChannelBuffer buf) {
        if (dumpToFile && writer != null) {
            try {
                byte[] array = buf.array();
                writer.write(array);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true whenever a transport exists, even when the v2 buffer returns null and nothing
     * goes out on this call. It returns false only when the transport is null.
     */
    private boolean send(byte[] data) {
        IClient transport = mediaClient.getWSTransport();
        if (transport != null) {
            byte[] toSend = null;
            if (sendBuffer != null) {
                // v2
                toSend = sendBuffer.insert(data);
            } else {
                toSend = data;
            }
            if (toSend != null) {
                transport.binaryCall(toSend);
            }
            return true;
        } else {
            log.warn("Relay transport null");
            return false;
        }
    }
}
