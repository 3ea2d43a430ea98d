/*
 * Classifies a VP8 RTP payload as a key frame, an interframe or a chunk. It walks the payload
 * descriptor in order and, when the packet starts partition 0, reads the P bit of the payload
 * header. While debug logging is on, it also builds a text dump of every field it reads and logs
 * it at the end. The method keeps no state between calls.
 */
package com.norvanix.media.rtp.vp8;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Vp8HeaderParser {
	private final static Logger LOG = LoggerFactory.getLogger("RtpDepacketizerVP8DetectKeyFrame");
	/**
	 * Reads the byte array in order through a wrapped buffer. An array shorter than the fields it
	 * announces makes the reads throw.
	 */
	public static Vp8FrameType parseFrameType(byte[] bytes) {
		StringBuilder headerOut = new StringBuilder();
		/**
	    0                   1                   2                   3
	    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	   |X|R|N|S|R| PID | (REQUIRED)
	   +-+-+-+-+-+-+-+-+
	X: |I|L|T|K| RSV   | (OPTIONAL)
	   +-+-+-+-+-+-+-+-+
	I: |M| PictureID   | (OPTIONAL)
	   +-+-+-+-+-+-+-+-+
	L: |   TL0PICIDX   | (OPTIONAL)
	   +-+-+-+-+-+-+-+-+
	T/K:|TID|Y| KEYIDX  | (OPTIONAL)
	   +-+-+-+-+-+-+-+-+

	   
	    0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	      |Size0|H| VER |P|
	      +-+-+-+-+-+-+-+-+
	      |     Size1     |
	      +-+-+-+-+-+-+-+-+

	       */
		int sBit = 0;
		int extended_control_bits = 0;
		int nonReferencedFrame = 0;
		int iBit = 0;
		int lBit = 0;
		int tBit = 0;
		int kBit = 0;
		
		ChannelBuffer readableBytes = ChannelBuffers.wrappedBuffer(bytes);
		
		byte firstByte = readableBytes.readByte();
		
		// Values are kept masked, so the dump shows, for example, 128 for a set X bit. Here PID is
		// only the low three bits.
		extended_control_bits = (firstByte & 0x80);
		nonReferencedFrame = (firstByte & 0x20);
		sBit = (firstByte & 0x10);
		int pId = (firstByte & 0x07);
		
		if (LOG.isDebugEnabled()) {
			if (sBit != 0) {
				LOG.debug("Got packet with S flag!");
			}
			if (pId != 0) {
				LOG.debug("Got packet with PID set!");
			}
			headerOut.append("|X|R|N|S|R|PID|\n");
			// The dump is built only when debug logging is on, so headerOut stays empty otherwise.
			headerOut.append("|" + extended_control_bits + "|" + 0 + "|" + nonReferencedFrame + "|" + sBit + "|" + 0 + "| " + pId + " |\n");
		}
		
		if (extended_control_bits !=0) {
			byte secondByte = readableBytes.readByte();
			iBit = secondByte & 0x80;
			lBit = secondByte & 0x40;
			tBit = secondByte & 0x20;
			kBit = secondByte & 0x10;
			if (LOG.isDebugEnabled()) {
				headerOut.append("|I|L|T|K| RSV   |\n");
				headerOut.append("|" + iBit + "|" + lBit + "|" + tBit + "|" + kBit + "|    |\n");
			}
			
		}
		
		if (iBit != 0) {
			byte currentByteOfPicId = readableBytes.getByte(readableBytes.readerIndex());
			int pictureIdS = 0;
			int mBit;
			// With the M bit set, the picture id is 15 bits across two bytes. Otherwise it is 7
			// bits, and the M column shows 128 or 0.
			if ((currentByteOfPicId & 0x80) != 0) {
				pictureIdS = readableBytes.readShort() & 0x7FFF;
				mBit = 0x80;
			} else {
				currentByteOfPicId = readableBytes.readByte();
				pictureIdS = currentByteOfPicId & 0x7F;
				mBit = 0x00;
			}
			if (LOG.isDebugEnabled()) {
				headerOut.append("|M| PictureID   |\n");
				headerOut.append("|" + mBit + "|" + pictureIdS + "|\n");
			}
		}
		if (lBit != 0) {
			int tl0PicIdx = (readableBytes.readByte() & 0xFF); 
			if (LOG.isDebugEnabled()) {
				headerOut.append("|   TL0PICIDX   |\n");
				headerOut.append("|" + tl0PicIdx + "|\n");
			}
		}
		if (tBit != 0 || kBit != 0) {
			byte tykReserved = 0;
			int tidBits = 0;
			int yBit = 0;
			int kIndex = 0;
			tykReserved = readableBytes.readByte();
			yBit = tykReserved & 0x20;
			if (tBit != 0) {
				// TID is kept unshifted, so the dump shows 0, 64, 128 or 192.
				tidBits = tykReserved & 0xC0;
			} 
			if (kBit != 0) {
				kIndex = tykReserved & 0x1F;
			}
			if (LOG.isDebugEnabled()) {
				headerOut.append("|TID|Y| KEYIDX  |\n");
				headerOut.append("|" + tidBits + "|" + yBit + "|" + kIndex + "|\n");
			}
		}
		 // A chunk unless the checks below prove the packet starts a frame.
		 Vp8FrameType vp8FrameType = Vp8FrameType.FRAME_CHUNK;
		// Only the first packet of partition 0 carries the payload header that holds the P bit.
		if (sBit != 0 && pId == 0) {
			byte firstReadByte = readableBytes.readByte();
			
			int frameSizeFrameType0 = (firstReadByte & 0xE0) >> 5;
			int hBit = (firstReadByte & 0x10) >> 4;
			int verBits = (firstReadByte & 0x0E) >> 1;
			int vp8frameTypeNumber = firstReadByte & 0x01;
			
			// The two size bytes are read only so they can appear in the dump.
			int frameSizeFrameType1 = readableBytes.readByte();
			int frameSizeFrameType2 = readableBytes.readByte();
			
			if (LOG.isDebugEnabled()) {
				headerOut.append("|Size0|H| VER |P|");
				headerOut.append("|" + frameSizeFrameType0 + "|" + hBit + "|" + verBits + "|" + vp8frameTypeNumber + "|\n");
				headerOut.append("|     Size1     |\n|" + frameSizeFrameType1 + "|\n");
				headerOut.append("|     Size2     |\n|" + frameSizeFrameType2 + "|\n");
			}
			// A set P bit means an interframe, and a clear one means a key frame.
			if (vp8frameTypeNumber != 0) {
				 vp8FrameType = Vp8FrameType.INTERFRAME;
			} else {
				 vp8FrameType = Vp8FrameType.KEY_FRAME;
			}
		}
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("rtpHeader:\n" + headerOut.toString());
		}
		
		return vp8FrameType;
	}

}
