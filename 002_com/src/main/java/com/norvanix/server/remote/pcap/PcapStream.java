/*
 * Loads every UDP packet of a pcap capture into memory at construction, grouped by arrival time in
 * ascending order, and replays them on a thread that waits until each packet's capture offset is
 * reached. If the config has hex SRTP keys, audio and video decrypters are built first. Each
 * replayed packet goes to the StreamHandler callbacks as RTP or RTCP according to its destination
 * port. When audio and video share one port, audio is told apart from video by the payload types
 * and SSRC values in the config's SDP. After construction the packet map is only read.
 */
package com.norvanix.server.remote.pcap;

import ch.imvs.sdes4j.srtp.SrtpCryptoAttribute;
import ch.imvs.sdes4j.srtp.SrtpCryptoSuite;
import ch.imvs.sdes4j.srtp.SrtpKeyParam;

import com.norvanix.rtp.packet.RtcpCompound;
import com.norvanix.rtp.packet.RtcpPacket;
import com.norvanix.rtp.packet.RtcpSenderReport2;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.srtp.MuxParams;
import com.norvanix.srtp.RawPacket;
import com.norvanix.srtp.transform.SrtpTransformer;
import com.norvanix.srtp.MediaTransformer;
import com.norvanix.dtls.SrtpCryptoOffer;
import com.norvanix.ice.mux.MuxDecoder;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.remote.pcap.config.PcapStreamConfig;
import com.norvanix.server.remote.pcap.config.PcapStreamConfigException;
import com.norvanix.server.remote.pcap.config.PcapStreamConfigReader;
import com.norvanix.server.rtmfp.util.HexUtil;

import gov.nist.javax.sdp.MediaDescriptionImpl;
import gov.nist.javax.sdp.SessionDescriptionImpl;
import gov.nist.javax.sdp.fields.AttributeField;
import gov.nist.javax.sdp.parser.SDPAnnounceParser;

import io.pkts.Pcap;
import io.pkts.packet.UDPPacket;
import io.pkts.protocol.Protocol;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sdp.Media;
import javax.sdp.SdpParseException;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик потока RTP.
 */
public class PcapStream {

    private static final Logger log = LoggerFactory.getLogger(PcapStream.class);

    /**
     * Supplies the decryption keys, the four ports, the SDP and the pcap file name.
     */
    private final PcapStreamConfig config;

    /**
     * These stay null when no key is configured for that medium, and the routing methods test for
     * null to decide whether to decrypt.
     */
    private MediaTransformer srtpAudioTransformer;
    private MediaTransformer srtcpAudioTransformer;
    private MediaTransformer srtpVideoTransformer;
    private MediaTransformer srtcpVideoTransformer;

    /**
     * Дамп подготовленный к проигрыванию.
     * <p/>
     * Ключ карты - время получения пакетов в микросекундах.
     * Значение для каждого ключа - сами пакеты c таймстамом ключа в микросекундах.
     */
    private final Map<Long, ArrayList<UDPPacket>> data = new TreeMap<>();

    /**
     * Builds the decrypters first and then reads the whole capture, so packets are ready before
     * this returns; an IOException from opening the file propagates out.
     */
    public PcapStream(PcapStreamConfig config) throws IOException, PcapStreamConfigException {
        this.config = config;

        if (config.getAudioDecryptKey() != null) {
            // The remote parameter is a zero-filled array sized from the suite's bit lengths: (128
            // key bits + 112 salt bits) / 8 = 30 bytes.
            SrtpCryptoSuite sc = new SrtpCryptoSuite("AES_CM_128_HMAC_SHA1_80");
            int encKeyLength = sc.getEncKeyLength();
            int saltKeyLength = sc.getSaltKeyLength();

            String localKey = config.getAudioDecryptKey();

            // The configured hex key becomes the local key; only the reverse (decrypt) direction
            // is used in this class.
            SrtpKeyParam keyParam = new SrtpKeyParam("inline", HexUtil.toBytes(localKey), 0, 0, 0);
            SrtpKeyParam remoteKeyParam =
                    new SrtpKeyParam("inline", new byte[(encKeyLength + saltKeyLength) / 8], 0, 0, 0);
            SrtpCryptoAttribute ca = new SrtpCryptoAttribute(1, sc, new SrtpKeyParam[]{keyParam}, null);
            SrtpCryptoAttribute remoteCa = new SrtpCryptoAttribute(1, sc, new SrtpKeyParam[]{remoteKeyParam}, null);

            // Делаем декодер
            MuxParams srtpTransformer = new SrtpTransformer(new SrtpCryptoOffer(ca, remoteCa));
            // Both the RTP and the RTCP transformer come from the same offer, so they share the
            // audio key.
            srtpAudioTransformer = srtpTransformer.getRtpTransformer();
            srtcpAudioTransformer = srtpTransformer.getRtcpTransformer();
        }
        // Same construction as the audio block, with the separate video key.
        if (config.getVideoDecryptKey() != null) {
            SrtpCryptoSuite sc = new SrtpCryptoSuite("AES_CM_128_HMAC_SHA1_80");
            int encKeyLength = sc.getEncKeyLength();
            int saltKeyLength = sc.getSaltKeyLength();

            String localKey = config.getVideoDecryptKey();

            SrtpKeyParam keyParam = new SrtpKeyParam("inline", HexUtil.toBytes(localKey), 0, 0, 0);
            SrtpKeyParam remoteKeyParam =
                    new SrtpKeyParam("inline", new byte[(encKeyLength + saltKeyLength) / 8], 0, 0, 0);
            SrtpCryptoAttribute ca = new SrtpCryptoAttribute(1, sc, new SrtpKeyParam[]{keyParam}, null);
            SrtpCryptoAttribute remoteCa = new SrtpCryptoAttribute(1, sc, new SrtpKeyParam[]{remoteKeyParam}, null);

            // Делаем декодер
            MuxParams srtpTransformer = new SrtpTransformer(new SrtpCryptoOffer(ca, remoteCa));
            srtpVideoTransformer = srtpTransformer.getRtpTransformer();
            srtcpVideoTransformer = srtpTransformer.getRtcpTransformer();
        }

        log.info("SDP:\n" + config.getSdp());
        parse();
    }

    /**
     * Reads the config from the given path, then delegates to the main constructor.
     */
    public PcapStream(String configPath) throws IOException, PcapStreamConfigException {
        this(PcapStreamConfigReader.readConfig(configPath));
    }

    /**
     * Resolves the file under the media directory setting. The loop callback always returns true,
     * so the whole file is read. Frames without a UDP layer are dropped.
     */
    private void parse() throws IOException {
        log.info("Parse " + config.getPcapFileName());
        Pcap pcapStream = Pcap.openStream(new File(Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/" + config.getPcapFileName())));
        log.info("Pcap stream opened");
        pcapStream.loop(packet -> {
            if (packet.hasProtocol(Protocol.UDP)) {
                addToData((UDPPacket) packet.getPacket(Protocol.UDP));
            }
            return true;
        });

        log.info("Parsing done");
    }

    /**
     * Packets with the same arrival time share one list in capture order. The TreeMap keeps keys
     * ascending, so iteration replays the capture chronologically.
     */
    private void addToData(UDPPacket packet) {
        if (data.containsKey(packet.getArrivalTime())) {
            data.get(packet.getArrivalTime()).add(packet);
        } else {
            ArrayList<UDPPacket> packets = new ArrayList<>();
            packets.add(packet);
            data.put(packet.getArrivalTime(), packets);
        }
    }

    public String getSdp() {
        return config.getSdp();
    }

    /**
     * Returns the thread unstarted, so the caller starts it and may interrupt it to stop playback.
     * Each call gets its own iterator over the packet map.
     */
    public Thread createServingThread(StreamHandler cb) {
        return new Thread(() -> {
            Iterator<Map.Entry<Long, ArrayList<UDPPacket>>> iterator = data.entrySet().iterator();
            // Zero marks "not started yet"; the first entry anchors the wall clock, in
            // milliseconds, and the capture clock, in microseconds.
            long startTime = 0;
            long capStartTime = 0;

            // information needed for routing bundle
            Vector<Integer> audioPayloadTypes = null;
            Vector<Long> audioSsrc = null;
            // Equal audio and video ports mean one bundled port, which switches routing to the
            // SDP-based split.
            boolean bundle = (config.getAudioPort() == config.getVideoPort());
            if (bundle) {
                audioPayloadTypes = new Vector<Integer>();
                audioSsrc = new Vector<Long>();
                loadSdpContentTypes(audioPayloadTypes, audioSsrc);
            }

            // Runs until the data is exhausted or the thread is interrupted.
            while (iterator.hasNext() && !Thread.currentThread().isInterrupted()) {
                try {
                    Map.Entry<Long, ArrayList<UDPPacket>> entry = iterator.next();

                    if (startTime == 0) {
                        startTime = System.currentTimeMillis();
                        // Elapsed wall time is scaled by 1000 to microseconds before comparing.
                        // For example, an entry 2,500,000 µs after the first one waits until 2500
                        // ms have passed.
                        capStartTime = entry.getKey();
                    }
                    // wait until the capture time of the entry is reached
                    while ((System.currentTimeMillis() - startTime) * 1000 < entry.getKey() - capStartTime) {
                        try {
                            // Polls in 5 ms steps rather than sleeping the full gap, so pacing
                            // stays within a few milliseconds of the capture timing; an interrupt
                            // ends the playback.
                            Thread.sleep(5);
                        } catch (InterruptedException e) {
                            log.error("Interrupted ", e);
                            // Restores the interrupt flag before returning, so the loop condition
                            // and any caller still see it.
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }

                    // Packets that share one timestamp are delivered back to back, without waiting
                    // between them.
                    for (UDPPacket packet : entry.getValue()) {
                        if (!bundle)
                            routePacket(cb, packet);
                        else
                            routeBundlePacket(cb, packet, audioPayloadTypes, audioSsrc);
                    }
                } catch (Throwable t) {
                    // Any failure in one entry is logged, and playback moves on to the next entry.
                    log.error("Got exception in serving thread, carry on.", t);
                    continue;
                }
            }
        });
    }

    /**
     * Matches the destination port against the four configured ports. With a key, a packet on a
     * media port is classified because RTP and RTCP can arrive on it together. Without a key,
     * media ports are always decoded as RTP and RTCP ports always as RTCP.
     */
    private void routePacket(StreamHandler cb, UDPPacket packet) {
        int dstPort = packet.getDestinationPort();
        // will decrypt if required
        if (dstPort == config.getAudioPort()) {
            if (srtpAudioTransformer != null) {
                // Classification looks at the encrypted payload bytes, before any decryption.
                MuxDecoder.PacketType type = MuxDecoder.classify(ChannelBuffers.wrappedBuffer(packet.getPayload().getArray()));
                if (type.equals(MuxDecoder.PacketType.RTP)) {
                    RawPacket p = srtpAudioTransformer.reverseTransform(new RawPacket(packet.getPayload().getArray(), 0, packet.getPayload().getArray().length));
                    // A null result from reverseTransform drops the packet without a callback.
                    if (p != null)
                        cb.onAudio(decodeRtp(p.getBuffer()));
                } else if (type.equals(MuxDecoder.PacketType.RTCP)) {
                    RawPacket p = srtcpAudioTransformer.reverseTransform(new RawPacket(packet.getPayload().getArray(), 0, packet.getPayload().getArray().length));
                    if (p != null)
                        cb.onAudioRtcp(decodeRtcp(p.getBuffer()));
                }
            } else
                cb.onAudio(decodeRtp(packet));
        } else if (dstPort == config.getAudioRtcpPort()) {
            // On the dedicated RTCP port, packets classified as RTP or RTCP both go through the
            // SRTCP transformer; any other class is dropped.
            if (srtcpAudioTransformer != null) {
                MuxDecoder.PacketType type = MuxDecoder.classify(ChannelBuffers.wrappedBuffer(packet.getPayload().getArray()));
                if (type.equals(MuxDecoder.PacketType.RTP) || type.equals(MuxDecoder.PacketType.RTCP)) {
                    RawPacket p = srtcpAudioTransformer.reverseTransform(new RawPacket(packet.getPayload().getArray(), 0, packet.getPayload().getArray().length));
                    if (p != null)
                        cb.onAudioRtcp(decodeRtcp(p.getBuffer()));
                }
            } else
                cb.onAudioRtcp(decodeRtcp(packet));
        } else if (dstPort == config.getVideoPort()) {
            if (srtpVideoTransformer != null) {
                MuxDecoder.PacketType type = MuxDecoder.classify(ChannelBuffers.wrappedBuffer(packet.getPayload().getArray()));
                if (type.equals(MuxDecoder.PacketType.RTP)) {
                    RawPacket p = srtpVideoTransformer.reverseTransform(new RawPacket(packet.getPayload().getArray(), 0, packet.getPayload().getArray().length));
                    if (p != null)
                        cb.onVideo(decodeRtp(p.getBuffer()));
                } else if (type.equals(MuxDecoder.PacketType.RTCP)) {
                    RawPacket p = srtcpVideoTransformer.reverseTransform(new RawPacket(packet.getPayload().getArray(), 0, packet.getPayload().getArray().length));
                    if (p != null)
                        cb.onVideoRtcp(decodeRtcp(p.getBuffer()));
                }
            } else
                cb.onVideo(decodeRtp(packet));
        } else if (dstPort == config.getVideoRtcpPort()) {
            if (srtcpVideoTransformer != null) {
                MuxDecoder.PacketType type = MuxDecoder.classify(ChannelBuffers.wrappedBuffer(packet.getPayload().getArray()));
                if (type.equals(MuxDecoder.PacketType.RTP) || type.equals(MuxDecoder.PacketType.RTCP)) {
                    RawPacket p = srtcpVideoTransformer.reverseTransform(new RawPacket(packet.getPayload().getArray(), 0, packet.getPayload().getArray().length));
                    if (p != null)
                        cb.onVideoRtcp(decodeRtcp(p.getBuffer()));
                }
            } else
                cb.onVideoRtcp(decodeRtcp(packet));
        } else {
            // Packets for any other port, such as capture noise, are logged and skipped.
            log.warn("Received packet with unknown destination port " + dstPort);
        }
    }

    /**
     * methods to manipulate bundle
     */
    private void routeBundlePacket(StreamHandler cb, UDPPacket packet, Vector <Integer> audioPayloadTypes, Vector <Long> audioSsrcs) {
        // Only the shared audio port is accepted here. Packets for any other port, including a
        // separate RTCP port, are logged and dropped.
        int dstPort = packet.getDestinationPort();
        // will decrypt if required
        if (dstPort == config.getAudioPort()) {
            if (srtpAudioTransformer != null) {
                routeSecuredBundlePacket(cb, packet, audioPayloadTypes, audioSsrcs);
            } else {
                // Without encryption, every bundled packet is decoded as RTP, RTCP included, and
                // split only by payload type.
                RtpPacket p = decodeRtp(packet);
                // A payload type not listed for audio in the SDP falls through to video.
                if (audioPayloadTypes.contains(p.getPayloadType())) {
                    cb.onAudio(p);
                } else
                    // else send a video packet
                    cb.onVideo(p);
            }
        } else {
            log.warn("Received packet with unknown destination port " + dstPort);
        }
    }

    /**
     * Packets classified as anything other than RTP or RTCP are ignored.
     */
    private void routeSecuredBundlePacket(StreamHandler cb, UDPPacket packet, Vector <Integer> audioPayloadTypes, Vector <Long> audioSsrcs) {
        MuxDecoder.PacketType type = MuxDecoder.classify(ChannelBuffers.wrappedBuffer(packet.getPayload().getArray()));
        if (type.equals(MuxDecoder.PacketType.RTP)) {
            routeSrtpBundle(cb, packet, audioPayloadTypes);
        } else if (type.equals(MuxDecoder.PacketType.RTCP)) {
            routeSrtcpBundle(cb, packet, audioSsrcs);
        }
    }

    /**
     * In bundle mode the audio key decrypts video as well, because both arrive on the audio port.
     * For example, audio formats "111 0" in the SDP give [111, 0], so payload type 96 goes to
     * onVideo.
     */
    private void routeSrtpBundle(StreamHandler cb, UDPPacket packet, Vector <Integer> audioPayloadTypes) {
        RawPacket p = srtpAudioTransformer.reverseTransform(new RawPacket(packet.getPayload().getArray(), 0, packet.getPayload().getArray().length));
        if (p == null) return;
        RtpPacket packetRtp = decodeRtp(p.getBuffer());
        if (audioPayloadTypes.contains(packetRtp.getPayloadType())) {
            cb.onAudio(packetRtp);
        } else
            cb.onVideo(packetRtp);
    }

    /**
     * A compound counts as audio if any sender report in it carries a listed audio SSRC. Otherwise
     * it goes to video, including compounds made only of receiver reports.
     */
    private void routeSrtcpBundle(StreamHandler cb, UDPPacket packet, Vector <Long> audioSsrcs) {
        RawPacket p = srtcpAudioTransformer.reverseTransform(new RawPacket(packet.getPayload().getArray(), 0, packet.getPayload().getArray().length));
        if (p == null) return;
        RtcpCompound packetRtcp = decodeRtcp(p.getBuffer());
        // Lambdas cannot assign a local variable, so the flag is held in a mutable holder.
        AtomicBoolean audio = new AtomicBoolean(false);
        packetRtcp.getPackets().forEach(c ->
        {
            if (c.getPacketType() == RtcpPacket.Type.SENDER_REPORT) {
                RtcpSenderReport2 sr2 = (RtcpSenderReport2) c;
                if (audioSsrcs.contains(sr2.getSenderSsrc()))
                    audio.set(true);
            }
        });
        if (audio.get())
            cb.onAudioRtcp(packetRtcp);
        else
            cb.onVideoRtcp(packetRtcp);
    }



    /**
     * Fills the caller's vectors in place. A parse error is logged rather than thrown, so routing
     * continues with whatever was collected, and unmatched packets go to video.
     */
    private void loadSdpContentTypes(Vector<Integer> audioPayloadTypes, Vector<Long> audioSsrcs){
        try
        {
            SDPAnnounceParser parser = new SDPAnnounceParser(config.getSdp());
            SessionDescriptionImpl sdpsession = parser.parse();
            @SuppressWarnings("unchecked")
            Vector<MediaDescriptionImpl> mds = sdpsession.getMediaDescriptions(false);
            mds.forEach(m -> {
                try {
                    Media media = m.getMedia();
                    // Only audio media lines contribute; video lines are skipped entirely.
                    if (media.getMediaType().equals("audio")) {
                        @SuppressWarnings("unchecked")
                        Vector<String> formatVect = (Vector<String>) media.getMediaFormats(false);
                        for (String format : formatVect) {
                            // Each format token is taken as a numeric payload type. A non-numeric
                            // token throws NumberFormatException, which the inner catch does not
                            // handle, so it escapes forEach to the outer catch and the remaining
                            // media lines are not read.
                            audioPayloadTypes.add(Integer.parseInt(format));
                        }
                        @SuppressWarnings("unchecked")
                        Vector<AttributeField> attr = (Vector<AttributeField>) m.getAttributeFields();
                        for (AttributeField af : attr) {
                            if (af.getAttribute().getKey().equals("ssrc")) {
                                // The first space-separated token of the value is the SSRC. For
                                // example, "a=ssrc:12345 cname:x" adds 12345; repeated lines for
                                // one SSRC only add duplicates.
                                audioSsrcs.add(Long.parseLong(af.getAttribute().getValue().split(" ")[0]));
                            }
                        }
                    }
                }
                catch (SdpParseException e) {
                    log.warn("Failed to parse audio types from sdp", e);
                }
            });
        }
        catch(Exception e){
            log.warn("Failed to parse audio types from sdp", e);
        }
    }

    /**
     * Builds an RTP packet from a plain byte array, such as a raw pcap payload.
     */
    private static RtpPacket decodeRtp(byte[] buffer) {
        return RtpPacket.fromBytes(buffer);
    }

    /**
     * Builds an RTP packet from a buffer, as returned by decryption.
     */
    private static RtpPacket decodeRtp(ChannelBuffer buf) {
        return RtpPacket.fromBuffer(buf);
    }

    /**
     * Unencrypted path: parses the raw UDP payload directly.
     */
    private static RtpPacket decodeRtp(UDPPacket p) {
        return decodeRtp(p.getPayload().getArray());
    }

    /**
     * Wraps the raw UDP payload, without copying, for the buffer-based decoder.
     */
    private static RtcpCompound decodeRtcp(UDPPacket p) {
        return decodeRtcp(ChannelBuffers.wrappedBuffer(p.getPayload().getArray()));
    }

    /**
     * Decodes successive RTCP packets until the buffer is empty. A length that is not a multiple
     * of 4 is only logged, and decoding still proceeds. Returns null when nothing could be
     * decoded.
     */
    private static RtcpCompound decodeRtcp(ChannelBuffer buf) {
        if(buf.readableBytes() % 4 != 0) {
            log.error("Invalid RTCP packet received: total length should be multiple of 4 but is " + buf.readableBytes());
        }
        List<RtcpPacket> packets = new ArrayList<RtcpPacket>();
        RtcpPacket temp;
        // Captured before the loop, because decoding consumes readableBytes.
        int totalLength = buf.readableBytes();
        while(buf.readableBytes() > 0) {
            try {
                if((temp = RtcpPacket.decode(buf)) != null) {
                    packets.add(temp);
                } else {
                    log.error("Failed to decode control packet");
                    continue;
                }
            } catch(Exception e) {
                log.warn("Exception caught while decoding RTCP packet, " + e.getMessage());
                continue;
            }
        }
        if(packets.isEmpty()) {
            return null;
        } else {
            RtcpCompound rtcpCompound = new RtcpCompound(packets);
            rtcpCompound.setLength(totalLength);
            return rtcpCompound;
        }
    }
}
