/*
 * Decodes RTP header extensions from a packet and maps extension types to their identifying URIs.
 * parse reads the one-byte form (profile 0xBEDE) element by element, resolving each id through the
 * caller's negotiated id-to-type map, and treats profiles 999, 8888 and 9999 as one proprietary
 * extension over the whole data; other profiles yield an empty list. The URI methods cover only
 * the five types that parse decodes from the one-byte form.
 */
package com.norvanix.rtp;

import com.norvanix.rtp.packet.RtpPacket;
import com.norvanix.rtp.header.extension.RtpHeaderExtension;
import com.norvanix.rtp.header.extension.SdesMidExtension;
import com.norvanix.rtp.header.extension.SdesRidExtension;
import com.norvanix.rtp.header.extension.SdesRridExtension;
import com.norvanix.rtp.header.extension.TransportWideCcExtension;
import com.norvanix.rtp.header.extension.VideoOrientationExtension;
import com.norvanix.rtp.wcs.WcsMetricsExtension;
import com.norvanix.rtp.wcs.WcsReservedExtension;
import com.norvanix.rtp.wcs.WcsSeqProxyExtension;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public interface HeaderExtension {
    HeaderExtensionType getType();

    int getLength();

    byte[] getData(int position);

    int getId();

    short getFlags();

    /**
     * Returns an unmodifiable empty list when the packet has no extension, otherwise a new mutable
     * list.
     */
    static List<HeaderExtension> parse(RtpPacket packet, Map<Integer, HeaderExtensionType> extLevelMapping) {
        if (!packet.hasExtension()) {
            return Collections.emptyList();
        }

        List<HeaderExtension> headerExtensions = new ArrayList<HeaderExtension>();
        RtpHeaderExtension headerExtension;
        switch (packet.getExtensionProfile()) {
            // Each element starts with a byte holding the id in its high nibble and the length
            // minus one in its low nibble; e.g. 0x22 is id 2 with 3 data bytes.
            case (short) 0xbede: // one-byte extension
                ChannelBuffer extensionData = ChannelBuffers.wrappedBuffer(packet.getExtensionData());
                while (extensionData.readable()) {
                    // readByte is signed, so the id is masked after shifting to drop the sign
                    // extension.
                    int firstByte = extensionData.readByte();
                    // Zero bytes are padding between elements.
                    if (firstByte == 0x00) {
                        continue;
                    }
                    int id = (firstByte >> 4) & 0xf;
                    int len = firstByte & 0xf;
                    // Id 15 ends the element list.
                    if (id == 15) {
                        break;
                    } else if (id > 14) {
                        break;
                    }

                    // The data is consumed before the type lookup, so an unmapped or undecoded id
                    // still leaves the reader at the next element; a truncated element makes
                    // readBytes throw.
                    byte[] data = new byte[len + 1];
                    extensionData.readBytes(data);

                    HeaderExtensionType type = extLevelMapping.get(id);
                    if (type == null) {
                        continue;
                    }
                    headerExtension = null;
                    // Only these five types are decoded; others mapped by the caller are dropped.
                    switch (type) {
                        case TRANSPORT_WIDE_CC:
                            headerExtension = TransportWideCcExtension.parse(data, id);
                            break;
                        case VIDEO_ORIENTATION:
                            headerExtension = VideoOrientationExtension.parse(data, id);
                            break;
                        case SDES_MID:
                            headerExtension = SdesMidExtension.parse(data, id);
                            break;
                        case SDES_RID:
                            headerExtension = SdesRidExtension.parse(data, id);
                            break;
                        case SDES_RRID:
                            headerExtension = SdesRridExtension.parse(data, id);
                            break;
                    }

                    if (headerExtension != null) {
                        headerExtensions.add(headerExtension);
                    }
                }
                break;

            case 999:
                headerExtensions.add(WcsSeqProxyExtension.parse(packet.getExtensionData()));
                break;

            case 8888:
                headerExtensions.add(WcsMetricsExtension.parse(packet.getExtensionData()));
                break;

            case 9999:
                headerExtensions.add(WcsReservedExtension.parse(packet.getExtensionData()));
                break;
        }

        return headerExtensions;
    }

    /**
     * Returns the bare URI for a type, or an empty string for types without one.
     */
    static String getUri(HeaderExtensionType type) {
        switch (type) {
            case TRANSPORT_WIDE_CC:
                return "http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01";
            case VIDEO_ORIENTATION:
                return "3gpp:video-orientation";
            case SDES_MID:
                return "urn:ietf:params:rtp-hdrext:sdes:mid";
            case SDES_RID:
                return "urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id";
            case SDES_RRID:
                return "urn:ietf:params:rtp-hdrext:sdes:repaired-rtp-stream-id";
            default:
                return "";
        }
    }

    /**
     * Gives the same URIs prefixed with an extension id, in the form of an SDP extmap value; these
     * ids are fixed here, whereas parse takes its ids from the caller's map.
     */
    static String getSdpUri(HeaderExtensionType type) {
        switch (type) {
            case TRANSPORT_WIDE_CC:
                return "5 http://www.ietf.org/id/draft-holmer-rmcat-transport-wide-cc-extensions-01";
            case VIDEO_ORIENTATION:
                return "4 3gpp:video-orientation";
            case SDES_MID:
                return "6 urn:ietf:params:rtp-hdrext:sdes:mid";
            case SDES_RID:
                return "7 urn:ietf:params:rtp-hdrext:sdes:rtp-stream-id";
            case SDES_RRID:
                return "8 urn:ietf:params:rtp-hdrext:sdes:repaired-rtp-stream-id";
            default:
                return "";
        }
    }
}
