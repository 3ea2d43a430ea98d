/*
 * Feeds synthetic RTP packets through a PacketTimeCorrector for several codecs and checks what
 * comes out. Each round trip resets the shared corrector, sets its codec and packet time, adds
 * every packet that createFrames builds, then polls until null. If the expected count differs from
 * the input count, the output is treated as re-framed and checked as 20 ms frames by
 * checkFrameTimestamps. Otherwise each polled packet must equal its input.
 */
package com.norvanix.codec.test;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.AudioSettings;
import com.norvanix.media.codec.audio.aac.AACFactory;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.codec.audio.g711.G711Ulaw;
import com.norvanix.media.codec.audio.g729ba.G729BAFactory;
import com.norvanix.media.codec.audio.opus.x86.Opus;
import com.norvanix.media.utils.ClockUtils;
import com.norvanix.media.jitter.PacketTimeCorrector;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;

public class CodecFrameTest {

    private final long ssrc = 13816816l;
    private final int frameMs = 20;
    private final long baseTimestamp = 1000;
    private Logger logger;
    private PacketTimeCorrector buffer = new PacketTimeCorrector(logger);




    @Test
    public void testCodecRoundTrip() {


        {
            Codec codec = new G711Alaw();

            // For the G.711 codecs the expected count equals the total audio cut into 20 ms
            // frames: 3 × 60 ms = 180 ms gives 9, 2 × 70 = 140 gives 7 and 4 × 125 = 500 gives 25.
            // 20 ms packets stay at 2.
            checkRoundTrip(codec, 20, 2, 2);
            checkRoundTrip(codec, 60, 3, 9);
            checkRoundTrip(codec, 70, 2, 7);
            checkRoundTrip(codec, 125, 4, 25);

            codec = new G711Ulaw();

            checkRoundTrip(codec, 20, 2, 2);
            checkRoundTrip(codec, 60, 3, 9);
            checkRoundTrip(codec, 70, 2, 7);
            checkRoundTrip(codec, 125, 4, 25);


        }


        {
            // For Opus, G.729 and AAC the expected count equals the input count, so checkRoundTrip
            // compares the packets one by one.
            Codec codec = new Opus();

            checkRoundTrip(codec, 70, 2, 2);

            checkRoundTrip(codec, 125, 4, 4);


        }
       

        {
            Codec codec = G729BAFactory.newG729BACodec();

            checkRoundTrip(codec, 70, 2, 2);

            checkRoundTrip(codec, 125, 4, 4);


        }    
        
        {
            Codec codec = AACFactory.create(new AudioSettings());
            checkRoundTrip(codec, 70, 2, 2);
            checkRoundTrip(codec, 125, 4, 4);
        }
        


    }


    private void checkRoundTrip(Codec codec, int packetTimeMs, int frameCount, int expectedFrameCount) {
        // One corrector serves every call, so it is reset first to drop the packets and settings
        // left from the previous codec.
        buffer.reset();
        buffer.setCodec(codec);
        buffer.setPacketTime(packetTimeMs);


        List<RtpPacket> rtpPackets = createFrames(codec, frameCount, packetTimeMs);

        List<RtpPacket> decodedFrames = new ArrayList<>();

        for (RtpPacket rtpPacket : rtpPackets) {
            buffer.addPacket(rtpPacket);
        }

        RtpPacket frame = buffer.pollPacket();
        while (frame != null) {
            decodedFrames.add(frame);
            frame = buffer.pollPacket();
        }


        Assert.assertEquals(expectedFrameCount, decodedFrames.size());
        // A differing count means the input was split, so each output is checked against the first
        // output rather than against the inputs.
        if (frameCount != expectedFrameCount) {
            for (int i = 0; i < expectedFrameCount; i++) {
                checkFrameTimestamps(codec, decodedFrames, i);
            }
        } else {
            for (int i = 0; i < expectedFrameCount; i++) {
                // With equal counts, each output must equal the input at the same index, so order
                // is checked as well.
                Assert.assertEquals(rtpPackets.get(i), decodedFrames.get(i));
            }
        }
    }


    private List<RtpPacket> createFrames(Codec codec, int count, int packetTimeMs) {
        List<RtpPacket> frames = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            RtpPacket packet = new RtpPacket();
            packet.setSequenceNumber(i + 1);
            // Packets are spaced packetTimeMs apart from baseTimestamp, so 60 ms packets get times
            // 1000, 1060 and 1120. The RTP timestamp is that time in ticks at the codec's sample
            // rate.
            long timeMs = baseTimestamp + (packetTimeMs * i);
            packet.setTimeMs(timeMs);
            packet.setRtpTimestamp(ClockUtils.msToTicks(timeMs, codec.getSampleRate()));
            packet.setSsrc(ssrc);
            packet.setPayloadType(codec.getPt());
            packet.setMarker(true);
            // The payload holds one byte per sample of the packet's duration: 60 ms at 8000 Hz
            // gives 480 bytes.
            packet.setPayload(new byte[(packetTimeMs * codec.getSampleRate()) / 1000]);
            frames.add(packet);
        }
        return frames;
    }

    // Split packets are expected to follow each other at frameMs spacing.
    private void checkFrameTimestamps(Codec codec, List<RtpPacket> decodedFrames, int i) {
        RtpPacket f0 = decodedFrames.get(0);
        RtpPacket fi = decodedFrames.get(i);

        // These are Java assert statements, so they run only when assertions are enabled, unlike
        // the Assert calls above.
        assert fi.getSequenceNumber() == (i +1);
        assert fi.getSsrc() == ssrc;
        assert fi.getPayloadLength() == (frameMs * codec.getSampleRate()) / 1000;
        // Frame i must lie i × 20 ms of ticks past frame 0: at 8000 Hz, frame 3 is 480 ticks
        // later.
        assert (fi.getRtpTimestamp() - f0.getRtpTimestamp()) == ((i * frameMs * codec.getSampleRate()) / 1000);
        assert (fi.getTimeMs() - f0.getTimeMs()) == (i * frameMs);

    }


}
