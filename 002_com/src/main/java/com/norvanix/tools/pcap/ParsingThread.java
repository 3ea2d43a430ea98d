/*
 * Runs as its own thread to replay an RTMP publishing session from a pcap capture into an
 * RtmpDecoder. run collects the TCP segments sent to the configured port, keyed by sequence
 * number, and optionally feeds a control message first. It then passes the segments through
 * prepareBuffer, which drops covered or unconnected segments and trims overlaps, and skips the
 * handshake bytes when the capture starts at the connection. Each remaining payload goes to
 * toDecode, which may first inject codec configuration messages. toDecode then feeds the bytes
 * through decodePacket, with ctx receiving the output and the segment's arrival time.
 */
package com.norvanix.tools.pcap;

import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmp.rtmp.message.VideoPacket;
import com.norvanix.server.rtmp.rtmp.message.AudioPacket;
import com.norvanix.server.rtmp.rtmp.message.ControlMessage;
import com.norvanix.server.rtmp.rtmp.RtmpDecoder;
import com.norvanix.server.rtmp.rtmp.RtmpEncoder;
import com.norvanix.tools.pcap.config.PcapConfig;
import com.google.common.base.Strings;

import io.pkts.PacketHandler;
import io.pkts.Pcap;
import io.pkts.packet.Packet;
import io.pkts.packet.TCPPacket;
import io.pkts.protocol.Protocol;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;

/**
 * Parsing pcap file and extract packets from it
 *
 */
public class ParsingThread extends Thread {
    private final int STREAM_ID = 1;
    private ChannelHandlerContextImpl ctx;
    private String fileName;
    private RtmpDecoder decoder;
    private RtmpEncoder rtmpEncoder = new RtmpEncoder();
    private Logger logger;
    private boolean mediumReceived;
    private boolean withBegin;
    private PcapConfig streamConfig;


    @Override
    public void run() {
        logger.info("Start", 1);
        Pcap pcap;
        TreeMap<Long, TcpPacketFlowWrapper> tcpPacketsFlowWrappers = new TreeMap<Long, TcpPacketFlowWrapper>();
        try {

            if (Strings.isNullOrEmpty(fileName)){
                logger.error("File name is empty!");
                System.exit(0);
            }

            pcap = Pcap.openStream(fileName);
            final TreeMap<Long, TcpPacketFlowWrapper> finalTcpPacketsFlowWrappers = tcpPacketsFlowWrappers;
            pcap.loop((new PacketHandler() {
                @Override
                public boolean nextPacket(Packet packet) throws IOException {
                    if (packet.hasProtocol(Protocol.TCP)) {

                        TCPPacket currentPacket = (TCPPacket) packet.getPacket(Protocol.TCP);

                       // Only what the publisher sent to the configured server port is kept; the
                       // server's answers have their own sequence numbers and chunk streams.
                       if (currentPacket.getDestinationPort() == streamConfig.getPort()) {
                            if (currentPacket.getPayload() != null) {
                                // Keys are sequence numbers, so the TreeMap keeps segments in
                                // stream order; when a segment is captured twice under the same
                                // number, only the last copy is kept.
                                finalTcpPacketsFlowWrappers.put(currentPacket.getSequenceNumber(), new TcpPacketFlowWrapper(currentPacket));
                                logger.debug("Put " + currentPacket.getSequenceNumber());
                            }
                        }
                    }

                    return true;
                }
            }));

            // send stream control message
            int ccode = streamConfig.getControlCode();
            // A non-zero control code is encoded and fed to the decoder before any captured byte,
            // as if the publisher had sent it first.
            if(ccode != 0) {
                ChannelBuffer controlBuffer = rtmpEncoder.encode(new ControlMessage(ccode));
                decodePacket(decoder,controlBuffer);
            }

            TreeMap<Long, TcpPacketFlowWrapper> preparedTcpPacketsFlowWrappers = prepareBuffer(tcpPacketsFlowWrappers);

            // A capture from the connection's begin starts with the publisher's handshake (C0, C1
            // and C2), which holds no chunks.
            long handshakeLeft = withBegin ? 1 + 2 * 1536 : 0;
            // Example: handshakeLeft starts at 3073. A first payload of 1537 bytes is skipped
            // whole and not decoded. A second payload of 1600 bytes loses its first 1536 bytes,
            // leaving 64 bytes for toDecode. The skip counts from payloadPos, which prepareBuffer
            // may already have moved.
            for (TcpPacketFlowWrapper wrapper : preparedTcpPacketsFlowWrappers.values()) {
                long skip = Math.min(handshakeLeft, wrapper.getTcpPacket().getPayload().getArray().length - wrapper.getPayloadPos());
                handshakeLeft -= skip;
                wrapper.setPayloadPos(wrapper.getPayloadPos() + skip);
                if (wrapper.getPayloadPos() < wrapper.getTcpPacket().getPayload().getArray().length) {
                    toDecode(wrapper);
                }
            }

        } catch (Exception ex) {
            // Any failure here, like an empty file name above, ends the whole process with status
            // 0, not just this thread.
            ex.printStackTrace();
            logger.error(ex.getMessage());
            System.exit(0);
        }

        logger.info("Stopped", 1);
    }

    /**
     * Extracts RTMP message payload from TCP packet and send them to the decoder
     *
     * @param wrapper TCP packet to decode
     */
    private void toDecode(TcpPacketFlowWrapper wrapper) {

        // Copies only the bytes from payloadPos on, so bytes trimmed as handshake or as overlap
        // with an earlier segment are not decoded twice.
        byte[] payload = new byte[wrapper.getTcpPacket().getPayload().getArray().length - ((int)wrapper.getPayloadPos())];
        System.arraycopy(wrapper.getTcpPacket().getPayload().getArray(), (int)wrapper.getPayloadPos(), payload, 0, payload.length);
        if(!withBegin && !mediumReceived){ // we should send codec info in case it was not received
            int cp = 0; // chunk pointer
            int csid = 0;
            int cl = 0;
            int ml = 0;
            int cfmt;
            // parse chunk basic header
            cfmt = (payload[cp] & 0xff) >> 6;
            // RTMP chunk basic header: the top two bits give the chunk type and the low six bits
            // the chunk stream id, where 0 and 1 select the 2- and 3-byte forms that add 64. For
            // example, 0x44 gives type 1 and id 4; 0x40 then 0x05 gives type 1 and id 69; 0x01,
            // 0x10, 0x02 gives type 0 and id 16 + 2*256 + 64 = 592.
            if ((payload[cp] & 0x3f) == 0) { // 2-byte basic header
                cp += 1;
                csid = payload[cp] & 0xff;
                csid += 64;
                cp += 1;
            } else if ((payload[cp] & 0x3f) == 1) { // 3-byte basic header
                cp += 1;
                csid = payload[cp] & 0xff;
                cp += 1;
                csid += (payload[cp] & 0xff) << 8;
                csid += 64;
                cp += 1;
            } else { // single byte basic header
                csid = payload[cp] & 0x3f;
                cp += 1;
            }
            int acp = streamConfig.getAudioChannelId(); // audio channel id
            int vcp = streamConfig.getVideoChannelId(); // video channel id
            if (cfmt != 1 && (acp > 0 && acp == csid || vcp > 0 && vcp == csid)) { // skip chunks of the configured channels unless the chunk type is 1
                // The return drops this whole segment undecoded, and because mediumReceived stays
                // false, the next segment's first chunk is tested the same way.
                logger.debug("Skipped frame with type " + cfmt);
                return;
            }
            String audioConfig = streamConfig.getAudioConfig();
            String videoConfig = streamConfig.getVideoConfig();
            try {
                // The configured hex strings become one audio and one video message on stream 1
                // and on the configured chunk streams, and they are decoded ahead of the segment's
                // own bytes.
                AudioPacket audioMessage = new AudioPacket(new byte[][]{Hex.decodeHex(audioConfig.toCharArray())});
                audioMessage.getHeader().setStreamId(1);
                audioMessage.getHeader().setChannelId(acp);
                decodePacket(decoder, rtmpEncoder.encode(audioMessage));
                VideoPacket videoMessage = new VideoPacket(new byte[][]{Hex.decodeHex(videoConfig.toCharArray())});
                videoMessage.getHeader().setStreamId(1);
                videoMessage.getHeader().setChannelId(vcp);
                decodePacket(decoder, rtmpEncoder.encode(videoMessage));
            } catch (DecoderException e) {
                // Bad hex is only logged. mediumReceived is still set below, so the injection is
                // not retried, and an audio message that was already fed stays fed.
                e.printStackTrace();
                logger.error("Error while decoding codec config");
            }
            mediumReceived = true;
        }
        // Set before decoding, so the messages this segment produces are timed in ctx.sendUpstream
        // by its arrival time.
        ctx.setCurrentTime(wrapper.getArrivalTime());
        ChannelBuffer buffer = ChannelBuffers.copiedBuffer(payload);
        decodePacket(decoder, buffer);
    }

    /**
     * Sorts an array of raw packets into the sequential array
     *
     * @param tcpPacketsFlowWrappers   unsorted array of packets
     * @return sorted array of packets
     */
    private TreeMap<Long, TcpPacketFlowWrapper> prepareBuffer(TreeMap<Long, TcpPacketFlowWrapper> tcpPacketsFlowWrappers) {
        // Walks the segments in sequence order and removes each from the input map before handling
        // it, so later lookups see only higher-numbered segments; the input map is empty
        // afterwards.
        TreeMap<Long, TcpPacketFlowWrapper> resultPackages = new TreeMap<Long, TcpPacketFlowWrapper>();
        for (Iterator<Map.Entry<Long, TcpPacketFlowWrapper>> it = tcpPacketsFlowWrappers.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Long, TcpPacketFlowWrapper> currentPayload = it.next();
            it.remove();

            if (currentPayload.getValue().isToDelete()) {
                logger.debug("Delete "  + currentPayload.getValue().getTcpPacket().getSequenceNumber());
                continue;
            }
            TcpPacketFlowWrapper current = currentPayload.getValue();

            long currentSeqNumber = current.getTcpPacket().getSequenceNumber();

            long nextSegmentSeqNumber = currentSeqNumber + current.getTcpPacket().getPayload().getArray().length;
            // A segment is kept only when a remaining segment starts exactly at its end or inside
            // it, so the highest-numbered segment and any segment followed by a gap are dropped.
            // Example: a segment at 1000 with 500 bytes needs a segment at 1500 or one between
            // 1001 and 1499.
            if (tcpPacketsFlowWrappers.get(nextSegmentSeqNumber) == null) {
                boolean hasMatch = false;
                for (Long key : tcpPacketsFlowWrappers.keySet()) {
                    if (key > currentSeqNumber && key < nextSegmentSeqNumber) {
                        hasMatch = true;
                        break;
                    }
                }
                if (!hasMatch) {
                    logger.debug("Skip " + current.getTcpPacket().getSequenceNumber());
                    continue;
                }
            }

            resultPackages.put(current.getTcpPacket().getSequenceNumber(), current);
            long currentTimestamp = current.getArrivalTime();

            // Any later segment stamped earlier than currentTimestamp is restamped one unit past
            // it, and currentTimestamp advances only on such a change: after a segment at 100,
            // later ones stamped 90 and 95 become 101 and 102.
            for (Map.Entry<Long, TcpPacketFlowWrapper> nextEntry : tcpPacketsFlowWrappers.entrySet()) {
                if (nextEntry.getValue().getArrivalTime() < currentTimestamp) {
                    nextEntry.getValue().setArrivalTime(++currentTimestamp);
                }
                if (nextEntry.getKey() > currentSeqNumber && nextEntry.getKey() < nextSegmentSeqNumber) { // detect retransmitted segments
                    logger.debug("Retransmitted packet with changed size " + currentSeqNumber);
                    // Example: take a kept segment at 1000 with 500 bytes, which ends at 1500. One
                    // at 1200 with 200 bytes ends at 1400 and is marked for deletion. One at 1400
                    // with 300 bytes gets payloadPos 100, so decoding resumes at 1500. One at 1300
                    // with 200 bytes gets payloadPos equal to its length, so run does not decode
                    // it.
                    TcpPacketFlowWrapper parentNode = nextEntry.getValue();
                    if (nextEntry.getKey() + parentNode.getTcpPacket().getPayload().getArray().length < nextSegmentSeqNumber) { // segment is fully covered by the current one
                        parentNode.setToDelete(true);
                    } else { // discard packet data which was already processed
                        parentNode.setPayloadPos(nextSegmentSeqNumber - nextEntry.getKey());
                    }
                }
            }
        }
        return resultPackages;
    }


    ParsingThread(ChannelHandlerContextImpl ctx, RtmpDecoder decoder, Logger logger, PcapConfig streamConfig) {
        setName("ParsingThread");
        this.ctx = ctx;
        this.decoder = decoder;
        this.logger = logger;
        this.streamConfig = streamConfig;
        // The capture name is resolved under the media directory; setFileName can replace this
        // full path before the thread starts.
        this.fileName = Config.getFullPath(Settings.MEDIA_DIR.getValue() + "/" + streamConfig.getFileName());
        this.withBegin = streamConfig.isWithBegin();
    }

    public void setCtx(ChannelHandlerContextImpl ctx) {
        this.ctx = ctx;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDecoder(RtmpDecoder decoder) {
        this.decoder = decoder;
    }

    /**
     * Wraps the bytes in a message event on ctx's channel and hands it to the decoder with ctx as
     * context; a decoding exception is only logged, so the following segments are still fed.
     */
    private void decodePacket(RtmpDecoder decoder,ChannelBuffer buffer){
        Channel channel = ctx.getChannel();
        MessageEventImpl messageEvent = new MessageEventImpl(buffer,channel);
        try {
            decoder.messageReceived(ctx,messageEvent);
        } catch (Exception e) {
            logger.error("Exception while decoding message " + e);
        }
    }


}
