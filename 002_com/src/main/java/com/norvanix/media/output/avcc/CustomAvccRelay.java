/*
 * Relays a client's H.264 video and AAC audio as small binary messages over its WebSocket
 * transport. Each message carries a one-byte kind (9 video, 8 audio), a four-byte shifted
 * timestamp and a four-byte length before its payload. Audio adds one byte that tells config (0)
 * from data (1). Video is held back until the first key frame, and the audio config goes out
 * before audio data. With packetization version 2, messages pass through an AvccSendBuffer and go
 * out in batches, and every message can also be dumped to a file.
 */
package com.norvanix.media.output.avcc;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.frame.timing.FrameType;
import com.norvanix.media.frame.video.h264.NalUtils;
import com.norvanix.media.frame.video.nal.H264AccessUnit;
import com.norvanix.media.utils.TimestampOffset;
import com.norvanix.sdk.client.WCSClient;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.client.IClient;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomAvccRelay {

    private static final String LOGGER_NAME = "CustomAvccRelay";
	private final static Logger mainLog = LoggerFactory.getLogger(LOGGER_NAME);

	private final static Integer PACKETIZATION_V2 = 2;

	// default MSE sdp
	private static final String DEFAULT_MSE_SDP =
			"v=0\n" +
			"o=- 1988962254 1988962254 IN IP4 0.0.0.0\n" +
			"c=IN IP4 0.0.0.0\n" +
			"t=0 0\n" +
			"a=sdplang:en\n" +
			"m=video 0 RTP/AVP 112\n" +
			"a=rtpmap:112 H264/90000\n" +
			"a=fmtp:112 packetization-mode=1; profile-level-id=42001f\n" +
			"a=recvonly\n" +
			"m=audio 0 RTP/AVP 108 96 97 98 99 100 102 103 104\n" +
			"a=rtpmap:108 mpeg4-generic/48000/1\n" +
			"a=rtpmap:96 mpeg4-generic/8000/1\n" +
			"a=rtpmap:97 mpeg4-generic/11025/1\n" +
			"a=rtpmap:98 mpeg4-generic/12000/1\n" +
			"a=rtpmap:99 mpeg4-generic/16000/1\n" +
			"a=rtpmap:100 mpeg4-generic/22050/1\n" +
			"a=rtpmap:104 mpeg4-generic/24000/1\n" +
			"a=rtpmap:102 mpeg4-generic/32000/1\n" +
			"a=rtpmap:103 mpeg4-generic/44100/1\n" +
			"a=recvonly";

	/**
	 * The SDP can be replaced through the mse.sdp setting; the default offers H.264 video on
	 * payload 112 and AAC audio at nine sample rates, both receive-only.
	 */
	public static final String mseSdp = Config.getInstance().readConfigAsString("mse.sdp", DEFAULT_MSE_SDP);

	private Logger log;
    private IClient client;
    private WCSClient mediaClient;
    private TimestampOffset tsShifter = new TimestampOffset();
    private boolean firstKeyFrameSent = false;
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
                String filename = "avcc_sample_" + Base64.encodeBase64String(client.getClientId().getBytes(Charset.forName("utf-8")));
                writer = new RandomAccessFile(Config.getFullPath("") + '/' + filename, "rw");
            } catch (FileNotFoundException e) {
                log.error("Failed to open avcc dump writer", e);
            }
        }

        // Without version 2 packetization sendBuffer stays null and each message is sent on its
        // own.
        if (mediaClient.getClientConfig().getMsePacketizationVersion() == PACKETIZATION_V2) {
        	sendBuffer = new AvccSendBuffer(mediaClient);
		}
    }

    public void sendVideo(H264AccessUnit au) {
        if (!firstKeyFrameSent) {
            if (!au.getHeader().equals(FrameType.videoFrameKey)) {
                return;
            } else {
                firstKeyFrameSent = true;
            }
        }

        long tsShifted = tsShifter.mapTimestamp(au.getSeqNumber());

        try {
            for (byte[] vp : NalUtils.packetize(au.getNalUnits(), au.getHeader(), 0)) {
                // wrappedBuffer starts with its writer index at the end of the array, so it is
                // moved to zero before writing; the 9 header bytes plus the payload fill the array
                // exactly.
                ChannelBuffer cb = ChannelBuffers.wrappedBuffer(new byte[9 + vp.length]);
                cb.writerIndex(0);

                cb.writeByte(9); // video
                cb.writeInt((int) tsShifted);
                cb.writeInt(vp.length);
                cb.writeBytes(vp);

                // A failed send clears the flag, so later access units are dropped again until the
                // next key frame arrives.
                firstKeyFrameSent = send(cb.array());

                this.record(cb);
            }

        } catch (RuntimeException e) {
            // A runtime failure abandons the remaining packets of this access unit.
            log.error("Failed to send h264 frame");
        }


    }

    public void sendAudio(RtpPacket rtpPacket) {
        long tsShifted = tsShifter.mapTimestamp(rtpPacket.getTimestamp());

        // The config goes out once, ahead of the first data packet after it is set; if that send
        // fails, the current packet is dropped too.
        if (!audioConfigSent && this.audioConfig != null) {
            byte[] cfg = this.audioConfig;

            ChannelBuffer cbMeta = ChannelBuffers.wrappedBuffer(new byte[10 + cfg.length]);
            cbMeta.writerIndex(0);
            cbMeta.writeByte(8); // audio
            cbMeta.writeInt((int) tsShifted);
            // The length counts the one type byte that follows plus the config, so the message is
            // 10 bytes longer than the config.
            cbMeta.writeInt(cfg.length + 1);
            cbMeta.writeByte(0); // audio config meta
            cbMeta.writeBytes(cfg);

            audioConfigSent = send(cbMeta.array());
            if (!audioConfigSent) return;

            if (log.isDebugEnabled()) {
                log.debug("AAC config sent");
            }

            this.record(cbMeta);
        }

        byte[] payload = rtpPacket.getBytes();
        ChannelBuffer cb = ChannelBuffers.wrappedBuffer(new byte[10 + payload.length]);
        cb.writerIndex(0);

        cb.writeByte(8); // audio
        cb.writeInt((int) tsShifted);
        cb.writeInt(payload.length + 1);
        cb.writeByte(1); // aac data
        cb.writeBytes(payload);

        // A failed data send marks the config as unsent, so it is sent again ahead of the next
        // packet.
        audioConfigSent = send(cb.array());

        this.record(cb);
    }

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

    public void setAudioConfig(byte[] audioConfig) {
        if (log.isDebugEnabled()) {
            log.debug("Set aac audio config " + HexUtil.toHex(audioConfig));
        }

        this.audioConfig = audioConfig;
    }

    private void record(ChannelBuffer cb) {
        // Each whole message, header included, is written to the dump in sequence, but only when
        // dumping is enabled and the file opened.
        if (dumpToFile && writer != null) {
            try {
                writer.write(cb.array());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true whenever a transport exists, even when the message only went into the batch
     * buffer. A non-null batch from the buffer, or the message itself when not batching, is passed
     * to binaryCall. Messages still in the buffer wait for a later send to flush them.
     */
    private boolean send(byte[] data) {
        IClient wsTransport = mediaClient.getWSTransport();
        if (wsTransport != null) {
			byte[] sbbytes = null;
			if (sendBuffer != null) {
				sbbytes = sendBuffer.insert(data);
			} else {
				sbbytes = data;
			}

			if (sbbytes != null) {
				wsTransport.binaryCall(sbbytes);
			}

            return true;
        } else {
            log.warn("Relay transport null");
            return false;
        }
    }
}
