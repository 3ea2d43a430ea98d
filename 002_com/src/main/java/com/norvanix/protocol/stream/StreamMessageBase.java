/*
 * Packet base for stream messages that decodes a buffer of key, length, value fields into stats
 * attributes. The decoding constructor reads a 16-bit packet length, then loops over fields made
 * of one key byte, a 16-bit field length that counts those three header bytes, and the value. Each
 * known key builds its matching attribute straight from the buffer. Unknown keys are skipped by
 * their value size. Subclasses only choose the packet type.
 */
package com.norvanix.protocol.stream;

import com.norvanix.packet.Attribute;
import com.norvanix.packet.AbstractPacket;
import com.norvanix.packet.PacketType;
import com.norvanix.stats.attribute.AudioCodecAttribute;
import com.norvanix.stats.attribute.AudioLostAttribute;
import com.norvanix.stats.attribute.AudioRateAttribute;
import com.norvanix.stats.attribute.DateAttribute;
import com.norvanix.stats.attribute.DurationAttribute;
import com.norvanix.stats.attribute.InfoAttribute;
import com.norvanix.stats.attribute.MediaProviderAttribute;
import com.norvanix.stats.attribute.MediaSessionIdAttribute;
import com.norvanix.stats.attribute.NameAttribute;
import com.norvanix.stats.attribute.SdpAttribute;
import com.norvanix.stats.attribute.SessionIdAttribute;
import com.norvanix.stats.attribute.StatField;
import com.norvanix.stats.attribute.StatusAttribute;
import com.norvanix.stats.attribute.SubscribersAttribute;
import com.norvanix.stats.attribute.TypeAttribute;
import com.norvanix.stats.attribute.VideoBframesAttribute;
import com.norvanix.stats.attribute.VideoCodecAttribute;
import com.norvanix.stats.attribute.VideoFpsAttribute;
import com.norvanix.stats.attribute.VideoHeightAttribute;
import com.norvanix.stats.attribute.VideoNackAttribute;
import com.norvanix.stats.attribute.VideoPliAttribute;
import com.norvanix.stats.attribute.VideoRateAttribute;
import com.norvanix.stats.attribute.VideoWidthAttribute;

import org.jboss.netty.buffer.ChannelBuffer;

public class StreamMessageBase extends AbstractPacket<Attribute> {

	public StreamMessageBase(PacketType type) {
		super(type);
	}

	public StreamMessageBase(PacketType type, ChannelBuffer con){
		super(type);
		//read the packet length
		int length = con.readUnsignedShort();
		// The packet length also counts its own two bytes and the type byte, so those three are
		// counted as already consumed.
		int bytesRead = 3; //length + type

		// Ends once the summed field lengths reach the packet length or the buffer is empty; e.g.
		// length 20 with a field of length 11 gives 14, then a field of length 6 gives 20 and the
		// loop stops.
		while ((length - bytesRead) > 0 && con.readableBytes() > 0) {
			short keyType = con.readUnsignedByte();
			int fieldLength = con.readUnsignedShort();
			// Added before the value is read, because the field length already includes its key
			// and length bytes.
			bytesRead += fieldLength;

			// A key that StatField.fromOrdinal cannot map gives null and takes the skip branch.
			StatField field = StatField.fromOrdinal(keyType); 
			// Value bytes only: the field length minus one key byte and two length bytes.
			int valueSize = fieldLength - 3;

			if (field == null) {
				// skip unsupported field
				con.skipBytes(valueSize);
			} else {
				// Attributes given valueSize are told their value length; those given only the
				// buffer, such as date, duration and the audio and video counters, read whatever
				// width their own class defines, so fieldLength is not consulted for them.
				switch(field){
					case sessionId:
						addAttribute(new SessionIdAttribute(con, valueSize));
						break;
					case date:
						addAttribute(new DateAttribute(con));
						break;
					case mediaProvider:
						addAttribute(new MediaProviderAttribute(con, valueSize));
						break;
					case name:
						addAttribute(new NameAttribute(con, valueSize));
						break;
					case mediaSessionId:
						addAttribute(new MediaSessionIdAttribute(con, valueSize));
						break;
					case duration:
						addAttribute(new DurationAttribute(con));
						break;
					case status:
						addAttribute(new StatusAttribute(con, valueSize));
						break;
					case info:
						addAttribute(new InfoAttribute(con, valueSize));
						break;
					case type:
						addAttribute(new TypeAttribute(con, valueSize));
						break;
					case subscribers:
						addAttribute(new SubscribersAttribute(con));
						break;
					case audioLost:
						addAttribute(new AudioLostAttribute(con));
						break;
					case audioRate:
						addAttribute(new AudioRateAttribute(con));
						break;
					case audioCodec:
						addAttribute(new AudioCodecAttribute(con, valueSize));
						break;
					case videoWidth:
						addAttribute(new VideoWidthAttribute(con));
						break;
					case videoHeight:
						addAttribute(new VideoHeightAttribute(con));
						break;
					case videoPLI:
						addAttribute(new VideoPliAttribute(con));
						break;
					case videoNack:
						addAttribute(new VideoNackAttribute(con));
						break;
					case videoRate:
						addAttribute(new VideoRateAttribute(con));
						break;
					case videoFPS:
						addAttribute(new VideoFpsAttribute(con));
						break;
					case videoBframes:
						addAttribute(new VideoBframesAttribute(con));
						break;
					case videoCodec:
						addAttribute(new VideoCodecAttribute(con, valueSize));
						break;
					// Each sdp key read adds its own attribute, so two sdp fields in one packet
					// become two attributes.
					case sdp:
						addAttribute(new SdpAttribute(con, valueSize));
						break;
					// Reached by keys that StatField maps but this switch does not list.
					default:
						// skip unsupported field
						con.skipBytes(valueSize);
				}
			}
		}
	}
	
}
