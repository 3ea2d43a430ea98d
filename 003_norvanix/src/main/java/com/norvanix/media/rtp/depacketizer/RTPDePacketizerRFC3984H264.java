/*
 * Reassembles RTP H.264 payloads (single NAL units, STAP-A aggregates and FU-A fragments) into
 * H264Packet frames of 4-byte length-prefixed NAL units that point into the packet buffers. Each
 * call processes the previous packet and keeps the current one, so a timestamp change can close
 * the previous frame by forcing its marker. A closed frame is held back one step in
 * nextPacketForSend, and buildTimecode returns the earlier frame with adjusted and sync timecodes.
 * Sequence gaps either drop late packets or flush the frame and skip ahead to the next marker.
 */
package com.norvanix.media.rtp.depacketizer;

import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.sdk.softphone.Logger;
import com.wowza.util.BufferUtils;
import com.wowza.util.RolloverLong;
import com.wowza.wms.util.RTPUtils;

import gov.nist.jrtp.RtpPacket;

public class RTPDePacketizerRFC3984H264 implements IRTPDePacketizer {
	private RTPSequence seq = new RTPSequence();
	
	/**
	 * Frame being assembled; null between frames and created on demand by openPacket.
	 */
	private H264Packet workingPacket = null;
	private long lastSeq = -1;
	/**
	 * While true, packets are discarded until one carries the marker.
	 */
	private boolean waitForEnd = false;
	
	/**
	 * Length of the FU-A NAL being rebuilt, together with its 5-byte prefix buffer below; the
	 * length only reaches the buffer in closeFragment.
	 */
	private int fragmentSize = 0;
	private byte[] fragmentBuffer = null;
	private RolloverLong timecode = new RolloverLong(32);
	
	private long lastSentTimecode = -1; 
	private H264Packet nextPacketForSend = null;
	protected RtpPacket lastPacket;
	protected TimecodeUtil timecodeUtil = new TimecodeUtil();
	/**
	 * Count of out-of-order packets; it is reset only by an in-order packet.
	 */
	private int lateCount = 0;

	/**
	 * Writes the accumulated FU-A length big-endian into the first four bytes of the open prefix
	 * buffer. It must run before a new NAL starts and before a frame is handed on, since an
	 * unwritten prefix stays zero and H264Packet stops its walk at a zero length.
	 */
	private void closeFragment() {
		if (fragmentBuffer != null) {
			fragmentBuffer[0] = (byte)(fragmentSize >> 24 & 0xff);
			fragmentBuffer[1] = (byte)(fragmentSize >> 16 & 0xff);
			fragmentBuffer[2] = (byte)(fragmentSize >> 8 & 0xff);
			fragmentBuffer[3] = (byte)(fragmentSize >> 0 & 0xff);
		}

		fragmentBuffer = null;
		fragmentSize = 0;
	}
	
	/**
	 * Creates the frame only if none is open, stamping it with the first packet's timecode and the
	 * current sequence value; later packets of that frame reuse it.
	 */
	private void openPacket(long timecode) {
		if (workingPacket == null) {
			int frameType = 1;

			workingPacket = new H264Packet();
			workingPacket.setFrameType(frameType);
			workingPacket.setTimecode(timecode);
			workingPacket.setSeq(seq.longValue());
		}		
	}
	
	public RTPDePacketizerRFC3984H264() {
	}

	public H264Packet handleRTPPacket(RTPData rtpData, RtpPacket packet) {
		Logger.logger.debug("RTPDePacketizerRFC3984H264 handleRTPPacket"+
				" rtpData="+rtpData+
				" packet.TS="+packet.getTS()
				);

		H264Packet ret = null;

		// The first packet is only stored; processing starts when a second one arrives.
		if (lastPacket != null) {
			if (packet.getTS() != lastPacket.getTS()) {
				lastPacket.setM(1);// a timestamp change ends the frame
			}
			byte[] bb = lastPacket.getPayload();

			seq.handleRTPPacket(lastPacket.getSN());
			long timeStamp = lastPacket.getTS();
			timecode.set(timeStamp);

			int off = 0;
			int len = bb.length;
			int nri = 0;
			int marker =lastPacket.getM();

			if(marker==1)
				marker=1;
			else
				marker=0;



			if (waitForEnd) {
				if (marker == 1) {
					lastSeq = seq.longValue();
					waitForEnd = false;
				}

				workingPacket = null;
				lastPacket = packet;
				return null;
			}

			long tmpSeq = seq.longValue();

			// Up to 30 packets whose sequence is at or below the last one are dropped; any forward
			// gap, or more late packets, flushes the open frame and sets waitForEnd. Example:
			// after 100, 103 flushes while 99 is dropped.
			if (lastSeq != -1 && lastSeq+1 != tmpSeq) {
				lateCount++;

				if (lateCount <= 30 && lastSeq >= tmpSeq)  {
					lastPacket = packet;
					return null;
				}
				else {
					waitForEnd = true;
					if (workingPacket != null) {
						closeFragment();
						ret = buildTimecode(rtpData);
					}
					workingPacket = null;
					lastSeq = seq.longValue();

					lastPacket = packet;
					return ret;
				}
			}

			try {
				lastSeq = seq.longValue();
				lateCount = 0;

				// The low five bits of the first payload byte pick the payload form: 1 to 23 a
				// single NAL, 24 STAP-A, 28 FU-A.
				nri = (int) bb[off + 0] & 0xff & 0x1F;

				if (nri == 30) { // skip the 12-byte header of type 30
					off += 12;
					nri = (int) bb[off + 0] & 0xff & 0x1F;
				}

				if (nri >= 1 && nri <= 23) { // single NAL unit
					byte[] bbSize = null;
					int size = len - off;
					RTPPacketFragment fragmentSize;
					RTPPacketFragment fragment;

					if (size > 0) {
						openPacket(timecode.get());

						// Finishes any FU-A NAL in progress before this unit's prefix is added.
						closeFragment();

						bbSize = new byte[4];
						bbSize[0] = (byte)(size >> 24 & 0xff);
						bbSize[1] = (byte)(size >> 16 & 0xff);
						bbSize[2] = (byte)(size >> 8 & 0xff);
						bbSize[3] = (byte)(size >> 0 & 0xff);

						fragmentSize = new RTPPacketFragment(bbSize, 0, bbSize.length);
						workingPacket.addFragment(fragmentSize);

						fragment = new RTPPacketFragment(bb, off, len - off);
						workingPacket.addFragment(fragment);
					}
				} else if (nri == 24) { // STAP-A (one packet, multiple nals)
					// Units follow the one-byte STAP-A header, each as a 2-byte size and then the
					// NAL. Example: 18 00 0A <10 bytes> 00 04 <4 bytes> gives rtpPacketSize 18;
					// the index reaches 12, then 18, and the loop stops.
					int rtpPacketSize = len - off - 1;
					int rtpBufOff = off + 1;
					int rtpBufIdx = 0;

					while (true) {
						if (rtpPacketSize - rtpBufIdx < 2)
							break;
						int size = BufferUtils.byteArrayToInt(bb, rtpBufOff + rtpBufIdx, 2);
						if (size == 0)
							break;
						rtpBufIdx += 2;

						// A size larger than what remains is not added; the index then passes the
						// end and the loop stops.
						if (size > 0 && size <= (rtpPacketSize - rtpBufIdx)) {
							int nalType = (int) bb[rtpBufOff + rtpBufIdx + 0] & 0xff & 0x1F;
							// Units of type 0, 14 or above 23 are not added, but the index still
							// advances past them.
							if (nalType >= 1 && nalType <= 23 && nalType != 14) { // aggregate packet type (RFC3984/RFC6184)
								byte[] bbSize = null;
								RTPPacketFragment fragmentSize;
								RTPPacketFragment fragment;

								openPacket(timecode.get());

								closeFragment();

								bbSize = new byte[4];
								bbSize[0] = (byte)(size >> 24 & 0xff);
								bbSize[1] = (byte)(size >> 16 & 0xff);
								bbSize[2] = (byte)(size >> 8 & 0xff);
								bbSize[3] = (byte)(size >> 0 & 0xff);

								fragmentSize = new RTPPacketFragment(bbSize, 0, bbSize.length);
								workingPacket.addFragment(fragmentSize);

								fragment = new RTPPacketFragment(bb, rtpBufOff + rtpBufIdx, size);
								workingPacket.addFragment(fragment);
							}
						}

						rtpBufIdx += size;

						if (rtpBufIdx >= rtpPacketSize)
							break;
					}
				} else if (nri == 28) { // FU-A

					// Bit 7 of the FU header marks the first fragment of a NAL.
					boolean isStart = ((int) bb[off + 1] >> 7 & 0x01) == 0x01;

					openPacket(timecode.get());

					if (isStart) {
						closeFragment();
						RTPPacketFragment headerFragment;

						byte header = (byte) ((int) bb[off + 1] & 0xff & 0x1F);
						// The NAL header is rebuilt from the F and NRI bits of the FU indicator
						// and the type bits of the FU header; example 7C and 85 give 0x65, an IDR
						// unit.
						byte nal = (byte) ((int) bb[off + 0] & 0xff & 0xE0 | header);

						fragmentBuffer = new byte[5];
						// Counts the data after the two FU bytes plus the rebuilt header byte; a
						// 1400-byte start packet gives 1399, and each later packet adds its length
						// minus 2.
						fragmentSize = len - off - 2 + 1;	// nal
						fragmentBuffer[4] = (byte)(nal & 0xff);

						headerFragment = new RTPPacketFragment(fragmentBuffer, 0, fragmentBuffer.length);
						workingPacket.addFragment(headerFragment);						
					}
					else
						fragmentSize+=len - off - 2;

					RTPPacketFragment dataFragment = new RTPPacketFragment(bb, off + 2, len - off - 2);
					workingPacket.addFragment(dataFragment);					
				}

				// The marker ends the frame: the FU-A length is closed and the frame goes through
				// buildTimecode.
				if (marker == 1) {
					if (workingPacket != null) {
						closeFragment();
						ret = buildTimecode(rtpData);
					}
					workingPacket = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Keeping the current packet lets the next call decide whether it ends a frame.
		lastPacket = packet;
		return ret;
	}
	
	/**
	 * Takes the just-closed workingPacket and returns the frame held from the previous call, which
	 * is null on the first call; the new frame is then held in its place.
	 */
	private H264Packet buildTimecode(RTPData rtpData) {
		Logger.logger.debug("RTPDePacketizerRFC3984H264 buildTimecode"+
				" rtpData="+rtpData);

		H264Packet ret = null;

		if (nextPacketForSend != null) {
			long nextTimecode = nextPacketForSend.getTimecode();
			long workingTimecode = workingPacket.getTimecode();
			// If the new frame's timecode is below the held one, the held frame is retimed to the
			// new timecode, or midway between the last sent and the new one. Its offset becomes
			// the converted gap back to its own timecode. Example: last sent 9000, working 12000
			// and held 15000 give 10500, with an offset of convert(15000) minus convert(10500).
			if (workingTimecode < nextTimecode) {
				long newTimecode = workingTimecode;

				if (lastSentTimecode != -1)
					newTimecode = (lastSentTimecode+workingTimecode)/2;

				int sampleRate = rtpData.getCodec().getSampleRate();
				long oldTc = timecodeUtil.convertTimeSyncTimecode(newTimecode, sampleRate);
				long newTc = timecodeUtil.convertTimeSyncTimecode(nextTimecode, sampleRate);

				nextPacketForSend.setTimecode(newTimecode);
				long delta = newTc-oldTc;

				nextPacketForSend.setTimeoffset(delta);
			}

			lastSentTimecode = nextPacketForSend.getTimecode();

			int sampleRate = rtpData.getCodec().getSampleRate();

			// Derives the stream's codec configuration from the first frame that yields both SPS
			// and PPS.
			if (!rtpData.isCodecConfig()) {
				RTPPacketCodecConfigInfo codecConfigInfo = nextPacketForSend.getH264CodecConfigInfo(rtpData);
				if (codecConfigInfo != null) {
					byte[] nmeaBytes = null;
					byte[] profileLevelID = null;
					String profileLevelIDStr = FmtpParams.getProfileLevelId(rtpData.getCodec().getFormats());
					if (profileLevelIDStr != null)
						profileLevelID = BufferUtils.decodeHexString(profileLevelIDStr); 							

					nmeaBytes = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, profileLevelID);
					rtpData.setCodecConfig(nmeaBytes);
				}
			}				

			// Computed from the possibly retimed timecode and the codec's sample rate.
			nextPacketForSend.setSyncTimecode(timecodeUtil.convertTimeSyncTimecode(nextPacketForSend.getTimecode(), sampleRate));
			ret = nextPacketForSend;
		}

		nextPacketForSend = workingPacket;

		return ret;
	}	
}
