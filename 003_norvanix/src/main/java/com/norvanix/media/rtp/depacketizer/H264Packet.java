/*
 * Holds one video frame as a list of fragments whose bytes form 4-byte big-endian length-prefixed
 * H.264 NAL units, and turns that frame into FLV-style AVC video messages. The depacketizer adds
 * fragments in order and sets the timecodes. write then walks the length-prefixed units to pick
 * the frame type, collect SPS and PPS, and send an AVC sequence header first when needed, all
 * through the call's RTMP client. getH264CodecConfigInfo runs the same walk but only gathers SPS
 * and PPS. size tracks the fragment byte total, and write may trim the fragments and reset it.
 */
package com.norvanix.media.rtp.depacketizer;

import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sip.call.SipCall;
import com.wowza.util.BitReader;
import com.wowza.util.BufferUtils;
import com.wowza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class H264Packet {
	private final static int codec = 7;

	/**
	 * Fragments in stream order; their concatenation is the frame's byte stream, and size mirrors
	 * their summed length.
	 */
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	private long seq=0;
	private long timecode=0;
	/**
	 * Written as the 24-bit composition offset of the FLV header in write; the depacketizer sets
	 * it when it retimes a held frame.
	 */
	private long timeoffset=0;
	private int size=0;
	/**
	 * FLV frame type nibble: write resets it to 2 and raises it to 1 for key frames, or to 3 for
	 * slice_type 1 or 6.
	 */
	private int	frameType=0;
	protected boolean debugLog = false;
	/**
	 * Timestamp passed to playVideo for both the sequence header and the frame message.
	 */
	private long syncTimecode;	

	
    /**
     * Result of decodeAud: whether any contained NAL marks a key frame, and any SPS or PPS found.
     */
    class AudDecode
    {
    	public boolean isKeyFrame = false;
    	public RTPPacketCodecConfigInfo codecConfigInfo = null;
    }
    
	/**
	 * Copies the scalar fields and the fragment references into a new packet, so the fragment
	 * objects and their buffers are shared, not duplicated.
	 */
	public H264Packet clone() throws CloneNotSupportedException {
		H264Packet p = new H264Packet();
		p.seq = this.seq;
		p.timecode = this.timecode;
		p.timeoffset = this.timeoffset;
		p.size = this.size;
		p.frameType = this.frameType;
		p.debugLog = this.debugLog;
		p.fragments.addAll(this.fragments);
		
		return p;
	}
	
	public void setSeq(long seq) {
		this.seq = seq;
	}
	
	public long getSyncTimecode() {
		return syncTimecode;
	}
	
	public void setSyncTimecode(long syncTimecode) {
		this.syncTimecode = syncTimecode;
	}
	
	public long getTimecode() {
		return timecode;
	}
	
	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}
	
	public int getSize() {
		return size;
	}
	
	public void setFrameType(int frameType) {
		this.frameType = frameType;
	}
	
	public void addFragment(RTPPacketFragment fragment) {
		fragments.add(fragment);
		// Keeps size in step with the fragment list so readers can be bounded by getSize().
		size+=fragment.getLen();
	}
	
	public void setTimeoffset(long timeoffset) {
		this.timeoffset = timeoffset;
	}
	
	/**
	 * Walks the length-prefixed units collecting SPS (type 7) and PPS (type 8), plus any that
	 * decodeAud finds inside type 9 units. Missing pieces are taken from rtpData, and null is
	 * returned unless both an SPS and a PPS list end up present.
	 */
	public RTPPacketCodecConfigInfo getH264CodecConfigInfo(RTPData rtpData) {
		RTPPacketCodecConfigInfo codecConfigInfo = null;
		
		int bufLen = 5;
		byte[] lenBytes = new byte[bufLen];

		int totalLen = this.getSize();
		RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(fragments, totalLen);
		
		while (reader.remaining() >= bufLen) {
			reader.get(lenBytes);
			
			// Each unit starts with a 4-byte big-endian length followed by the NAL header byte,
			// whose low five bits give the unit type; example 00 00 00 0A 67 is a 10-byte unit of
			// type 7.
			int nalUnitLen = BufferUtils.byteArrayToInt(lenBytes, 0, 4);
			int nri = lenBytes[4] & 0x1F;
			int skipLen = 0;
			
			// A length below 1 cannot even hold the header byte already read, so the walk stops.
			if (nalUnitLen < 1)
				break;
			
			// have configuration data
			if (nalUnitLen > 1 && (nri == 7 || nri == 8)) {		// SPS or PPS
				// The header byte is already consumed, so the body needs nalUnitLen - 1 bytes; if
				// fewer remain the unit is not read and the check below ends the walk.
				if (reader.remaining() >= (nalUnitLen - 1 - skipLen)) {					
					byte[] nalData = new byte[nalUnitLen];
					nalData[0] = lenBytes[4];
					skipLen = nalUnitLen - 1;
					// After the body is read skipLen equals nalUnitLen - 1, so the skip below
					// moves by zero.
					reader.get(nalData, 1, skipLen);
					
					if (codecConfigInfo == null)
						codecConfigInfo = new RTPPacketCodecConfigInfo();
					
					if (nri == 7)
						codecConfigInfo.sps = nalData;
					else if (nri == 8) {
						if (codecConfigInfo.ppss == null)
							codecConfigInfo.ppss = new ArrayList<byte[]>();
						// Every PPS is appended in arrival order, while a later SPS replaces an
						// earlier one.
						codecConfigInfo.ppss.add(nalData);
					}
				}
			}
			else if (nalUnitLen > 1 && nri == 9) {		// AUD
				if (reader.remaining() >= (nalUnitLen - 1 - skipLen)) {					
					byte[] nalData = new byte[nalUnitLen];
					nalData[0] = lenBytes[4];
					skipLen += nalUnitLen - 1;
					reader.get(nalData, 1, skipLen);
					// The bytes after the unit's first three are scanned for 00 00 01 start codes;
					// an SPS or PPS found there replaces everything collected so far.
					AudDecode audDecode = decodeAud(nalData, 3, nalData.length-3);
					if (audDecode.isKeyFrame)
						frameType = 1;
					if (audDecode.codecConfigInfo != null)
						codecConfigInfo = audDecode.codecConfigInfo;
				}
			}
			
			if (reader.remaining() < (nalUnitLen - 1 - skipLen))
				break;
			
			// Skips the unread body so the reader lands on the next 4-byte length.
			reader.skip((nalUnitLen - 1 - skipLen));
			
			if (reader.remaining() == 0)
				break;
		}
		
		if (codecConfigInfo != null) {
			if (codecConfigInfo.sps == null && rtpData != null)
				codecConfigInfo.sps = rtpData.getSPS();
			if (codecConfigInfo.ppss == null && rtpData != null)
				codecConfigInfo.ppss = rtpData.getPPS();
			if (codecConfigInfo.sps == null || codecConfigInfo.ppss == null)
				codecConfigInfo = null;
		}
		
		return codecConfigInfo;
	}
	
    /**
     * Classifies one start-code-delimited NAL at nalBuf[offset, offset+nalLen). Type 5 marks a key
     * frame, types 7 and 8 are copied whole, header included, into the SPS or PPS slot, and type 1
     * has its slice header parsed.
     */
    public void decodeAudNALUnit(AudDecode audDecodeResult,byte[] nalBuf, int offset, int nalLen)
    {
        if (nalLen >= 1)
        {
            int nri = nalBuf[offset] & 0x1F;

            if (nri == 5)
            	audDecodeResult.isKeyFrame = true;
            else if (nri == 7 || nri == 8)
            {
            	if (audDecodeResult.codecConfigInfo == null)
            		audDecodeResult.codecConfigInfo = new RTPPacketCodecConfigInfo();
            	
            	byte[] spsd = new byte[nalLen];
            	System.arraycopy(nalBuf, offset, spsd, 0, nalLen);
            	
            	if (nri == 7)
            		audDecodeResult.codecConfigInfo.sps = spsd;
            	else 
            	{
            		if (audDecodeResult.codecConfigInfo.ppss == null)
            			audDecodeResult.codecConfigInfo.ppss = new ArrayList<byte[]>();
            		
            		audDecodeResult.codecConfigInfo.ppss.add(spsd);
            	}
            }
            else if (nri == 1)
            {
                // At most 20 body bytes are copied, which bounds the work on large slices; the two
                // fields read below sit at the start of the slice header.
                byte[] byteTempbuffer = new byte[20];

                int noOfBytesToRead = byteTempbuffer.length;
                if (noOfBytesToRead > (nalLen - 1))
                    noOfBytesToRead = nalLen - 1;
                int rbsp_offset = 0;

                for (int i = 1; i < noOfBytesToRead+1; i++)
                {
                    // Drops emulation-prevention bytes: a 03 after two zero bytes is skipped, so
                    // 00 00 03 01 becomes 00 00 01 in the raw bits.
                    if (i >= 2 && nalBuf[offset + i] == 3 && nalBuf[offset + i - 1] == 0 && nalBuf[offset + i - 2] == 0)
                    {
                        continue;
                    }
                    byteTempbuffer[rbsp_offset] = nalBuf[offset + i];
                    rbsp_offset++;
                }

                BitReader bits = new BitReader(byteTempbuffer, rbsp_offset);

                // Example: a first body byte 0x88 reads as first_mb_in_slice 0 and then slice_type
                // 7, which counts as a key frame.
                bits.readExpGolomb();   //First_mb_in_slice
                int slice_type = bits.readExpGolomb();
                if (slice_type == 2 || slice_type == 7)
                {
                    audDecodeResult.isKeyFrame = true;
                }
            }
        }
    }
    
    /**
     * Splits data[offset, offset+len) at 00 00 01 start codes and feeds each unit between
     * consecutive codes, and the last one up to the end, into one shared result. Example: 00 00 01
     * 67 ... 00 00 01 68 ... yields an SPS starting at index 3 and ending at the second start
     * code.
     */
    public AudDecode decodeAud(byte[] data, int offset, int len)
    {
    	AudDecode audDecodeResult = new AudDecode();
    	
    	int nalUnitStart = -1;
    	
        for (int i = 0; i < len - 3; i++)
        {
            if (data[offset + i] == 0 && data[offset + i + 1] == 0 && data[offset + i + 2] == 1)
            {
                if (nalUnitStart >= 0)
                {
                	decodeAudNALUnit(audDecodeResult,data, offset + nalUnitStart, i - nalUnitStart);
                }

                nalUnitStart = i + 3;
            }
        }

        // With no start code found, nalUnitStart stays -1 and nothing is decoded.
        if (nalUnitStart > 0)
        {
        	decodeAudNALUnit(audDecodeResult,data, offset + nalUnitStart, len - nalUnitStart);
        }
        
        return audDecodeResult;
    }	
    
	/**
	 * Classifies the frame, refreshes the stream's codec configuration and sends the frame to the
	 * RTMP client as an FLV AVC message; exceptions are printed and not rethrown.
	 */
	public void write(RTPData rtpData,SipCall sc)
	{
		Logger.logger.debug("H264Packet.write"+
				" rtpData="+rtpData+" rtmpClient="+sc.getRtmpClient().getClientConfig().getLogin()
				);

    	try
    	{
			// FLV frame type 2 (inter frame) stays unless a key-frame or slice test below changes
			// it.
			frameType = 2;
			
			int bufLen = 5;
			byte[] lenBytes = new byte[bufLen];
			
			int targetBufLen = 20;
			byte[] targetBytes = new byte[targetBufLen];
			byte[] tempTargetBytes = new byte[targetBufLen]; 

			int totalLen = this.getSize();
			RTPPacketCodecConfigInfo codecConfigInfo = null;
			RTPPacketFragmentListReader reader = new RTPPacketFragmentListReader(fragments, totalLen);
			
			boolean hasVideo = false;
			
			while (true) 
			{
				// Fewer than five bytes cannot hold another length and header, so the fragments
				// are trimmed to reader.count() bytes and size is set to match.
				if (reader.remaining() < bufLen)
				{
					int trimLen = reader.count();
					if (trimLen < 0)
						trimLen = 0;
					if (trimLen > 0)
						RTPPacketFragmentListReader.trim(fragments, trimLen);
					size = trimLen;
					break;
				}

				reader.get(lenBytes);
				
				int nalUnitLen = BufferUtils.byteArrayToInt(lenBytes, 0, 4);
				int nri = lenBytes[4] & 0x1F;
				int skipLen = 0;

				if (nalUnitLen < 1)
				{
					// A length below 1 ends the walk; the list is trimmed to reader.count() less
					// the five bytes just read.
					int trimLen = reader.count() - bufLen;
					if (trimLen < 0)
						trimLen = 0;
					if (trimLen > 0)
						RTPPacketFragmentListReader.trim(fragments, trimLen);
					size = trimLen;
					break;
				}
					
				if (nri == 5) 
				{								// IDR frame;
					frameType = 1;
					hasVideo = true;
				}
				else if (nri == 9)
				{						// AUD
					hasVideo = true;
					if (reader.remaining() >= (nalUnitLen - 1 - skipLen))
					{
						byte[] nalData = new byte[nalUnitLen];
						nalData[0] = lenBytes[4];
						skipLen += nalUnitLen - 1;
						reader.get(nalData, 1, skipLen);
						AudDecode audDecode = decodeAud(nalData, 3, nalData.length-3);
						if (audDecode.isKeyFrame)
							frameType = 1;
						if (audDecode.codecConfigInfo != null)
							codecConfigInfo = audDecode.codecConfigInfo;
					}
				}
				else if (nri == 7 || nri == 8)
				{						// SPS or PPS
					if (reader.remaining() >= (nalUnitLen - 1 - skipLen)) 
					{					
						byte[] nalData = new byte[nalUnitLen];
						nalData[0] = lenBytes[4];
						skipLen += nalUnitLen - 1;
						reader.get(nalData, 1, skipLen);
						
						if (codecConfigInfo == null)
							codecConfigInfo = new RTPPacketCodecConfigInfo();
						
						if (nri == 7)
							codecConfigInfo.sps = nalData;
						else if (nri == 8) {
							if (codecConfigInfo.ppss == null)
								codecConfigInfo.ppss = new ArrayList<byte[]>();
							codecConfigInfo.ppss.add(nalData);
						}
					}
				}
				else if (nri == 1)
				{					
					// Read only 20 bytes may be less than 20 if theres less data in the packet
					int noOfBytesToRead = targetBufLen;

					// Bounds the read by both the bytes left and the unit's body length; skipLen
					// then records those bytes as consumed.
					if (noOfBytesToRead > reader.remaining())
						noOfBytesToRead = reader.remaining(); 
					if (noOfBytesToRead > (nalUnitLen - 1))
						noOfBytesToRead = nalUnitLen - 1;
					
					reader.get(targetBytes, 0, noOfBytesToRead);
					skipLen = noOfBytesToRead;

					int rbsp_offset=0;

					for(int i=0;i<noOfBytesToRead;i++)
					{
						if(i>=2 && targetBytes[i]==3 && targetBytes[i-1]==0 && targetBytes[i-2]==0)
						{
							continue;
						}
						tempTargetBytes[rbsp_offset]=targetBytes[i];
						rbsp_offset++;
					}

					BitReader bits = new BitReader(tempTargetBytes, rbsp_offset);

					bits.readExpGolomb();   //First_mb_in_slice
					int slice_type = bits.readExpGolomb();

					// slice_type 2 or 7 gives frame type 1, 1 or 6 gives 3, and any other value
					// keeps 2.
					if (slice_type == 2 || slice_type == 7) 
					{				// I_frame
						frameType = 1;
					}
					else if (slice_type == 1 || slice_type == 6) 
					{		// P-Slice
						frameType = 3;
					}
				}				
				
				// Types 0 to 6 count as video, and so does 9 above, so a frame holding only SPS,
				// PPS or other higher types is never sent as a NALU message.
				if (!hasVideo && nri<=6) {
					hasVideo = true;
				}

				// If the body runs past the available bytes, the list is trimmed to reader.count()
				// less the header and any body bytes already read, and the walk ends.
				if (reader.remaining() < (nalUnitLen - 1 - skipLen)) 
				{
					int trimLen = reader.count() - bufLen - skipLen; 
					if (trimLen < 0)
						trimLen = 0;
					if (trimLen > 0)
						RTPPacketFragmentListReader.trim(fragments, trimLen);
					size = trimLen;
					break;
				}
				
				reader.skip((nalUnitLen - 1 - skipLen));
				
				if (reader.remaining() == 0)
					break;
			}
			
			if (codecConfigInfo != null)
			{
				boolean doSend = false;
				boolean doUpdate = false;
				byte[] nmeaBytes = null;
	
				// The decoder configuration record needs both SPS and PPS; the fmtp
				// profile-level-id, when present, is hex-decoded and passed along.
				if (codecConfigInfo.sps != null && codecConfigInfo.ppss != null) 
				{
					byte[] profileLevelID = null;
					
					String profileLevelIDStr = FmtpParams.getProfileLevelId(rtpData.getCodec().getFormats());
					if (profileLevelIDStr != null)
						profileLevelID = BufferUtils.decodeHexString(profileLevelIDStr); 
						
					nmeaBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelID);
					if (nmeaBytes != null) {
						byte[] existingCodecConfig = rtpData.getCodecConfig();
						// The first configuration is both stored and sent as a sequence header; a
						// changed one is only stored, and an identical one changes nothing.
						if (existingCodecConfig == null)
							doSend = true;
						else {
							if (!Arrays.equals(existingCodecConfig, nmeaBytes))
								doUpdate = true;
						}
					}
				}
	
				if (doSend)
					doUpdate = true;
				
				if (doUpdate)
					rtpData.setCodecConfig(nmeaBytes);
				
				if (doSend)
				{
					byte[] videoPacketBytes = new byte[nmeaBytes.length+5];
					System.arraycopy(nmeaBytes, 0, videoPacketBytes, 5, nmeaBytes.length);		// 5=FLV header size
					// 0x17 puts frame type 1 in the high nibble and codec id 7 (AVC) in the low
					// one; byte 1 = 0 marks an AVC sequence header.
					videoPacketBytes[0] = (byte)(0x7 + (1 << 4));			// AVC | keyframe
					videoPacketBytes[1] = (byte)0;	// AVC sequence header
					videoPacketBytes[2] = (byte)0;	// composition offset 24-bits
					videoPacketBytes[3] = (byte)0;
					videoPacketBytes[4] = (byte)0;
					
					sc.getRtmpClient().playVideo(sc.getId(), rtpData.getCodec(), videoPacketBytes, true, syncTimecode, null, syncTimecode);
				}
			}
			
			
			byte[] videoPacketFlags = new byte[5];			// 5=FLV header size
			// Example: frameType 2 gives 0x27 and 1 gives 0x17; byte 1 = 1 marks NAL units, and a
			// timeoffset of 0x012345 is written as 01 23 45.
			videoPacketFlags[0] = (byte)(0x7 + (frameType << 4));			// AVC | frameType
			videoPacketFlags[1] = (byte)1;	// AVC NALU
			videoPacketFlags[2] = (byte)((timeoffset >> 16) & 0xff);		// composition offset 24-bits
			videoPacketFlags[3] = (byte)((timeoffset >> 8) & 0xff);
			videoPacketFlags[4] = (byte)((timeoffset) & 0xff);

			// Only frames with video units and bytes left after trimming are sent, flagged as key
			// only for frame type 1.
			if (hasVideo && getSize()>0 && sc.getRtmpClient()!=null) {
				int videoPacketFlagsLen = videoPacketFlags.length;

				byte[] videoPacketBytes = new byte[videoPacketFlagsLen + getLength()];
				System.arraycopy(videoPacketFlags, 0, videoPacketBytes, 0, videoPacketFlagsLen);
				int offset = videoPacketFlagsLen;

				byte[] bytes = getBytes();
				System.arraycopy(bytes, 0, videoPacketBytes, offset, bytes.length);

				sc.getRtmpClient().playVideo(sc.getId(), rtpData.getCodec(), videoPacketBytes, frameType == 1, syncTimecode, null, syncTimecode);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Sums the current fragment lengths, so it reflects any trim done in write.
	 */
	public int getLength() {
		int len = 0;
		
		for (RTPPacketFragment f : fragments) {
			len+=f.getLen();
		}
		
		return len;
	}
	
	/**
	 * Concatenates each fragment's slice of its buffer into one new array of getLength() bytes.
	 */
	public byte[] getBytes() {
		byte[] ret = new byte[getLength()];
		int offset = 0;
		for (RTPPacketFragment f : fragments) { 
			System.arraycopy(f.getBuffer(), f.getOffset(), ret, offset, f.getLen());
			offset += f.getLen();
		}
		
		
		return ret;
	}
}
