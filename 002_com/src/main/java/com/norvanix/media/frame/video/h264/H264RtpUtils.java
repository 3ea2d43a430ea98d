package com.norvanix.media.frame.video.h264;

import com.norvanix.rtp.packet.MediaType;
import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.frame.video.nal.NalParseException;
import com.norvanix.media.frame.video.nal.NalUnit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jboss.netty.buffer.ChannelBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.jboss.netty.buffer.ChannelBuffers.wrappedBuffer;

/**
 * H264 RTP packet conversion to NalUnit objects
 *
 */

public class H264RtpUtils
{
    /** Logger */
    private final static Logger LOG = LoggerFactory.getLogger("H264RtpUtils");

    /**
     * Split STAP-A packet to individual NALs
     *
     * @param packet rtp packet
     * @return list of byte arrays with individual NALs
     * @throws NalParseException in case of invalid packet content
     */
    public static List<byte[]> splitStapA(RtpPacket packet) throws NalParseException
    {
        // Each entry is a copy of one NAL with no length prefix; on failure the payload reader
        // index is restored before throwing.
        List<byte[]> nals = new ArrayList<byte[]>();
        ChannelBuffer in = packet.getPayload();

        // skip STAP header (1 byte)
        in.skipBytes(1);

        // A trailing single byte cannot hold a full 16-bit size, so readUnsignedShort will throw
        // an index exception rather than a NalParseException.
        while(in.readable())
        {
            int nalSize = in.readUnsignedShort(); // 16 bit NAL size

            // A zero size would make no progress through the buffer, so the whole packet is
            // rejected instead of being partly returned.
            if (nalSize < 1)
            {
                nals.clear();
                in.resetReaderIndex();
                throw new NalParseException("Zero nal length in STAP-A packet");
            }
            // The size field must fit in what is left; for example, a size of 500 with 300
            // readable bytes rejects the packet.
            if (in.readableBytes() >= nalSize)
            {
                nals.add(in.readBytes(nalSize).array());
            } else
            {
                in.resetReaderIndex();
                throw new NalParseException("Corrupted H264 frame");
            }
        }

        // The payload is restored so later readers of the same packet see it from the start.
        in.resetReaderIndex();
        return nals;
    }

    /**
     * Collect FU-A fragment parts to a list
     *
     * @param packet rtp packet
     * @param fragments list of collected fragments
     * @return true indicates a collected NAL, false means that more framents are expected
     * @throws NalParseException in case of invalid packet content
     */
    public static boolean collectFuAFragment(RtpPacket packet, List<byte[]> fragments)
        throws NalParseException
    {
        // The payload reader index is reset before both returns, so the packet can be read again;
        // a thrown exception leaves the two header bytes consumed.
        ChannelBuffer in = packet.getPayload();

        // read FU indicator
        byte fuIndicator = in.readByte();
        // read FU header
        byte fuHeader = in.readByte();

        // get type of the fragmented NAL unit
        byte fuType = (byte)(fuHeader & 0x1F);

        // reconstruct NAL unit header byte from indicator NRI bits and NAL type
        byte nal = (byte)((fuIndicator & 0x60) | (fuType & 0x1F));

        // get the start bit
        boolean startFragment = ((fuHeader >> 7) & 0x01) == 1 ? true : false;
        // get the final bit
        boolean endFragment = ((fuHeader >> 6) & 0x01) == 1 ? true  : false;

        // Start and end on one fragment means the NAL would fit in a single packet, which this
        // parser rejects.
        if (startFragment && endFragment)
        {
            throw new NalParseException("H264 FU-A packet with start and end bits set!");
        } else if (startFragment)
        {
            // create new FU list setting the first element as the new NAL header
            fragments.clear();
            // The rebuilt one-byte NAL header goes first so that joining all fragments in order
            // yields the complete NAL.
            fragments.add(new byte[] {nal});
            // get first part of the fragment data
            fragments.add(in.readBytes(in.readableBytes()).array());
        } else if (fragments.isEmpty())
        {
            // A fragment without a preceding start fragment cannot be rebuilt and is dropped.
        } else if (endFragment)
        {
            // Later fragments are appended to whatever the list already holds; only a start
            // fragment clears it.
            fragments.add(in.readBytes(in.readableBytes()).array());
            in.resetReaderIndex();
            return true;
        } else
        {
            fragments.add(in.readBytes(in.readableBytes()).array());
        }
        in.resetReaderIndex();
        return false;
    }

    /**
     * Packetize NAL unit to rtp packets
     *
     * @param nal NAL data
     * @param lastFragment marker bit should be set only on last fragment packet
     * @param timestamp timestamp
     * @param seq first RTP sequence number
     * @param ssrc source ID
     * @return list of RtpPackets
     */
    public static List<RtpPacket> packetizeNal(NalUnit nal, boolean lastFragment, long timestamp, int seq, long ssrc)
    {
        // A NAL small enough for one packet is sent whole; otherwise every packet is FU-A.
        List<RtpPacket> rtpPacketList = new ArrayList<RtpPacket>();

        // The NAL header byte is consumed here; for FU-A its bits travel in the FU indicator and
        // FU header instead.
        ChannelBuffer nalData = nal.getBuffer();

        //read first byte as NAL Header
        byte firstByte = nalData.readByte();
        //create Fu Indicator: NRI bits of the NAL header and FU-A type (28)
        final byte fuIndicator = (byte) ((firstByte & 0x60) | 0x1C);
        //Fu Header - isStart and isEnd will be filled per packet
        //here we need just strip nal-type from first byte
        final byte nalType = (byte) (firstByte & 0x1F);

        byte[] payload;
        boolean firstFragment = true;
        boolean lastPacket = false;

        RtpPacket rtpPacket;

        while (nalData.readable())
        {
            byte fuHeader = nalType;

            // Each full packet carries MAX_PAYLOAD_SIZE - 2 NAL bytes after the two FU bytes; for
            // example, with a maximum of 1200 and 3000 remaining bytes, packets carry 1198, 1198
            // and then 604 bytes.
            if (nalData.readableBytes() >= VideoCodec.MAX_PAYLOAD_SIZE)
            {
                payload = new byte[VideoCodec.MAX_PAYLOAD_SIZE];
                nalData.readBytes(payload, 2, payload.length - 2);
            } else
            {
                // When the remaining data is exactly MAX_PAYLOAD_SIZE, the full branch is taken
                // and the next loop finds nothing left, so no packet gets the end bit or the
                // marker.
                lastPacket = true;
                if (firstFragment)
                {
                    payload = new byte[nalData.readableBytes() + 1];
                    nalData.readBytes(payload, 1, nalData.readableBytes());
                } else
                {
                    payload = new byte[nalData.readableBytes() + 2];
                    nalData.readBytes(payload, 2, nalData.readableBytes());
                }
            }

            // A single packet carries the NAL whole, with its original header byte.
            if (firstFragment && lastPacket)
            {
                payload[0] = firstByte;
                firstFragment = false;
            } else
            {
                payload[0] = fuIndicator;

                if (firstFragment)
                {
                    fuHeader |= (1 << 7);
                    firstFragment = false;
                } else if (lastPacket)
                {
                    fuHeader |= (1 << 6);
                }

                payload[1] = fuHeader;
            }

            // set marker bit only if a packet is lastPacket and fragment is last
            rtpPacket = createRtpPacket(lastFragment && lastPacket, timestamp);
            // Sequence numbers wrap at 16 bits; for example, seq 65535 is followed by 0.
            rtpPacket.setSequenceNumber(seq & 0xFFFF);
            rtpPacket.setSsrc(ssrc);
            seq ++;

            rtpPacket.setPayload(payload);
            rtpPacketList.add(rtpPacket);
        }

        // The reader index is restored so the NalUnit buffer can be read again from its header
        // byte.
        nalData.resetReaderIndex();
        return rtpPacketList;
    }

    /**
     *
     * Method creates RTP packet with predefined parameters
     *
     * @return RtpPacket
     */
    public static RtpPacket createRtpPacket(boolean marker, long timestamp)
    {
        final RtpPacket rtpPacket = new RtpPacket();
        rtpPacket.setMediaType(MediaType.V2);
        rtpPacket.setMarker(marker);
        try {
            // A timestamp the packet rejects is replaced with 0 instead of failing packet
            // creation.
            rtpPacket.setTimestamp(timestamp);
        } catch (IllegalArgumentException e) {
            rtpPacket.setTimestamp(0L);
        }
        return rtpPacket;
    }

    /**
     * Split MTAP packet to individual NALs
     *
     * @param packet rtp packet
     * @param type MTAP type
     * @return list of byte arrays with nal data
     * @throws NalParseException in case of invalid packet content
     */
    public static List<byte[]> splitMtap(RtpPacket packet, int type) throws NalParseException {
        List<byte[]> nals = new ArrayList<byte[]>();
        ChannelBuffer in = packet.getPayload();

        // skip MTAP indicator and decoding order number
        in.skipBytes(1);
        // This two-byte field is read and discarded.
        in.readUnsignedShort();

        while(in.readable()) {
            // read NALU size
            int naluSize = in.readUnsignedShort();
            // Type 3 has a 24-bit timestamp offset, and any other type has a 16-bit one; each
            // entry is 5 or 6 bytes of header before the NAL.
            if (type == 3) {
                // read DON
                in.readUnsignedByte();
                // read timestamp offset
                in.readUnsignedMedium();
            } else {
                // read DON
                in.readUnsignedByte();
                // read timestamp offset
                in.readUnsignedShort();
            }
            if (in.readableBytes() >= naluSize) {
                nals.add(in.readBytes(naluSize).array());
            } else {
                // Unlike splitStapA, this throw leaves the reader index where the parse stopped.
                throw new NalParseException("Corrupted MTAP packet");
            }

        }

        in.resetReaderIndex();
        return nals;
    }

    /**
     * Convert data from rtp packets into nal units stream
     *
     * @param packetList rtp packets of the frame
     * @return list of NalUnits in stream
     * @exception NalParseException is thrown in case of packet content error
     */
    public static List<NalUnit> depacketizeFrame(Collection<RtpPacket> packetList) throws NalParseException
    {
        // An empty collection is an error, but a collection whose packets are all skipped returns
        // an empty list.
        if (packetList.isEmpty())
        {
            throw new NalParseException("Failed to parse H264 frame, no packets");
        }

        List<NalUnit> nals = new ArrayList<NalUnit>();
        List<byte[]> fuaPacket = new ArrayList<byte[]>();

        ChannelBuffer packetData;

        for (RtpPacket packet : packetList)
        {
            // Packets without payload are skipped silently, without ending a pending FU-A
            // sequence.
            if (packet.getPayload() == null || packet.getPayloadLength() <= 0  ||
                    packet.getPayload().readableBytes() <= 0)
            {
                continue;
            }
            packetData = packet.getPayload();

            // Peeking the type and then resetting lets each handler read the payload from its
            // first byte.
            final int nalType = packetData.readByte() & 0x1F;
            packetData.resetReaderIndex();

            switch (nalType)
            {
                case 28:
                    // FU-A
                    if (collectFuAFragment(packet, fuaPacket))
                    {
                        ChannelBuffer data;
                        byte[] fuBuffer;
                        int fuBufferSize = 0;

                        // The first pass sums the lengths so the joined NAL is allocated once with
                        // its exact size.
                        for (byte[] fuPacket : fuaPacket)
                        {
                            fuBufferSize += fuPacket.length;
                        }

                        fuBuffer = new byte[fuBufferSize];
                        data = wrappedBuffer(fuBuffer);
                        // wrappedBuffer sets its writer index to the full length; moving it back
                        // to 0 lets writeBytes fill the array from the start.
                        data.writerIndex(0);

                        for (byte[] fuPacket : fuaPacket)
                        {
                            data.writeBytes(fuPacket);
                        }
                        nals.add(new NalUnit(data));
                        // Fragments left over when the loop ends, without an end fragment, are
                        // dropped with no NalUnit.
                        fuaPacket.clear();
                    }
                    break;

                case 24:
                    // STAP-A
                    for (byte[] stapPacket : splitStapA(packet))
                    {
                        nals.add(new NalUnit(wrappedBuffer(stapPacket)));
                    }
                    break;
                case 26:
                    // MTAP16
                    for (byte[] mtapPacket: splitMtap(packet, 2)) {
                        nals.add(new NalUnit(wrappedBuffer(mtapPacket)));
                    }
                    break;
                case 27:
                    // MTAP24
                    for (byte[] mtapPacket: splitMtap(packet, 3)) {
                        nals.add(new NalUnit(wrappedBuffer(mtapPacket)));
                    }
                    break;
                case 30:
                    // packet is skipped
                    break;
                default:
                    //parse as single Nal packet
                    nals.add(new NalUnit(packet.getPayload()));
                    break;
            }
        }
        return nals;
    }
}
