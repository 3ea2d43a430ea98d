package com.norvanix.media.frame.timing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.norvanix.media.codec.CodecMode;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.audio.g711.G711Alaw;
import com.norvanix.media.filter.FpsFilter;
import com.norvanix.media.filter.stub.StubFrame;
import com.norvanix.media.rtp.AudioPacketListener;
import com.norvanix.media.sdp.SdpMediaInfo;
import com.norvanix.media.session.AudioSession;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.sync.SessionSynchronizer;
import com.norvanix.media.test.mock.MockMediaClient;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.sdk.media.YUVFrame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;
import org.slf4j.LoggerFactory;

/**
 * A frame out of the jitter buffer is timed by the sync time its packets carry (ms on the session's
 * clock), which the decoder and the transcoders after it pass on to RTMP; a frame moved in time and
 * renumbered, as the injectors do, hands its time back to its packets.
 */
public class FrameTimingTest {

    @Test
    public void frameCarriesTheSyncTimeOfItsPackets() {
        RtpPacket packet = new RtpPacket();
        packet.setSsrc(0x1234);
        packet.setSequenceNumber(7);
        packet.setTimestamp(90000);
        packet.setSyncTime(5000);
        packet.setMarker(true);
        packet.setPayload(new byte[]{1, 2, 3});
        Frame frame = new Frame();
        frame.insertPacket(packet, 0);
        // The frame's sequence number is the packet's sync time, 5000, not its RTP sequence 7.
        assertEquals(5000, frame.getSeqNumber());

        // Moving the frame to 6000 writes that time back into its packet, and the SSRC stays.
        frame.setSeqNumber(6000);
        frame.computeOffset(100);
        RtpPacket moved = frame.getPackets().iterator().next();
        assertEquals(6000, moved.getSyncTime());
        assertEquals(0x1234, moved.getSsrc());
    }

    /** A packet of the frame's time that comes after its marker packet is held, and counted in its payload. */
    @Test
    public void packetAfterTheMarkerIsInThePayload() {
        Frame frame = new Frame();
        RtpPacket marker = alaw(7, 8000);
        marker.setMarker(true);
        frame.insertPacket(marker, 0);
        frame.insertPacket(alaw(8, 8000), 0);
        // Two 160-byte A-law packets of timestamp 8000 give 320 bytes. The second counts even
        // though it came after the marker.
        assertEquals(320, frame.getPayload(false).length);
    }

    /** After a gap too long to fill (the stream stalled), the frame rate filter goes on with one time a frame. */
    @Test
    public void framesAfterALongGapTakeTimesOfTheirOwn() {
        FpsFilter filter = new FpsFilter(LoggerFactory.getLogger("FpsFilter"), 10, 1);
        // Starting at -1 lets a first output at time 0 pass the check.
        long last = -1;
        // The 2900 ms between 100 and 3000 is the stall. Every output time must be strictly later
        // than the one before, across all inputs.
        for (long sync : new long[] {0, 100, 3000, 3100, 3200}) {
            StubFrame in = new StubFrame();
            in.setSyncTime(sync);
            for (YUVFrame out : filter.filter(in)) {
                assertTrue(out.getSyncTime() + " after " + last, out.getSyncTime() > last);
                last = out.getSyncTime();
            }
        }
    }

    /**
     * RTP audio in (a WebRTC publish): before the first sender report a packet is timed by the wall
     * clock counted as the reports count (NTP), so a player's base taken from it holds afterwards.
     */
    @Test
    public void audioBeforeTheFirstSenderReportIsOnTheReportsClock() throws Exception {
        MockMediaClient client = new MockMediaClient("audio");
        SessionSynchronizer synchronizer = new SessionSynchronizer(client, null);
        List<Long> times = new ArrayList<>();
        AudioPacketListener listener = listener(client, synchronizer, times);
        listener.onRtpPacket(null, null, alaw(1, 8000));
        TimeStamp now = TimeStamp.getCurrentTime();
        RtcpSenderReport2 report = new RtcpSenderReport2();
        report.setSsrc(0x1234);
        report.setNtpSeconds(now.getSeconds());
        report.setNtpFraction(now.getFraction());
        // 8160 is 8000 plus 160 samples, 20 ms at 8 kHz, so the second packet maps exactly onto
        // the report's NTP time.
        report.setRtpTimestamp(8160);
        listener.onRtcpPacket(null, report);
        listener.onRtpPacket(null, null, alaw(2, 8160));
        assertEquals(2, times.size());
        // The times before and after the first report agree within a second, so a base taken from
        // the first one still holds.
        assertEquals(times.get(0), times.get(1), 1000);
    }

    /** A session synchronized by force (no sender report in time) keeps the clock of its early audio. */
    @Test
    public void audioBeforeAForcedSynchronizationIsOnItsClock() throws Exception {
        MockMediaClient client = new MockMediaClient("audio");
        SessionSynchronizer synchronizer = new SessionSynchronizer(client, null);
        List<Long> times = new ArrayList<>();
        AudioPacketListener listener = listener(client, synchronizer, times);
        listener.onRtpPacket(null, null, alaw(1, 8000));
        // No sender report comes; the session is synchronized by force instead.
        synchronizer.forceSynchronization();
        listener.onRtpPacket(null, null, alaw(2, 8160));
        assertEquals(2, times.size());
        assertEquals(times.get(0), times.get(1), 1000);
    }

    private static AudioPacketListener listener(MockMediaClient client, SessionSynchronizer synchronizer, List<Long> times) throws Exception {
        // A stub session: routeIncomingAudio records its fifth argument, the packet's time, and
        // other methods return nothing.
        MediaSession media = (MediaSession) Proxy.newProxyInstance(MediaSession.class.getClassLoader(),
                new Class[] {MediaSession.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getMediaClient": return client;
                        case "getId": return "audio";
                        case "getSynchronization": return synchronizer;
                        case "routeIncomingAudio": times.add((Long) a[4]); return null;
                        // Boolean methods return false, because a proxy returning null for a
                        // primitive return type throws.
                        default: return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
        AudioSession session = new AudioSession(media, 0, false, false, new Codecs(null, false, CodecMode.STREAMING));
        session.setMediaProcessor((SdpMediaInfo) Proxy.newProxyInstance(SdpMediaInfo.class.getClassLoader(),
                new Class[] {SdpMediaInfo.class}, (p, m, a) -> "findCodec".equals(m.getName()) ? new G711Alaw()
                        : m.getReturnType() == boolean.class ? Boolean.FALSE : null));
        return new AudioPacketListener(session);
    }

    private static RtpPacket alaw(int sequence, long timestamp) {
        RtpPacket packet = new RtpPacket();
        packet.setSsrc(0x1234);
        packet.setPayloadType(8);
        packet.setSequenceNumber(sequence);
        packet.setTimestamp(timestamp);
        // 160 bytes: 160 A-law samples, 20 ms at 8 kHz.
        packet.setPayload(new byte[160]);
        return packet;
    }
}
