package com.norvanix.media.audio.encoder;

import static org.junit.Assert.assertEquals;

import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtp.packet.RtpPacket;

import java.util.List;

import org.junit.Test;

/**
 * The time a PCM encoder stamps on what it encodes is the packets' sync time, the time the offline
 * mixer writes its mixed audio at: the first packet gets the caller's time, each next one 20 ms more.
 */
public class PcmAudioEncoderTimeTest {

    @Test
    public void packetsCarryTheEncodersTime() {
        PcmAudioEncoder encoder = new PcmAudioEncoder(new MockMediaClient("time"), new G711Alaw());
        // 320 bytes is 160 16-bit mono samples, 20 ms at 8000 Hz, so 640 bytes make two packets.
        // The first is stamped at 1000.
        List<RtpPacket> packets = encoder.encode(new byte[2 * 320], 8000, 1, 0, 1000);

        assertEquals(2, packets.size());
        assertEquals(1000, packets.get(0).getSyncTime());
        // 1000 plus 20 ms for the first packet's 160 samples.
        assertEquals(1020, packets.get(1).getTimeMillis());
    }
}
