/*
 * Manual driver for the H.264 depacketizer: it feeds three RTP packets through handleRTPPacket on
 * a single RTPData, each loaded from a local file, with consecutive sequence numbers and one
 * shared timestamp, and the last one flagged with the marker bit.
 */
package com.norvanix.media.rtp.depacketizer.test;

import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.codec2.FmtpParams;
import com.norvanix.media.rtp.depacketizer.RTPData;
import com.norvanix.media.rtp.depacketizer.RTPDePacketizerRFC3984H264;

import gov.nist.jrtp.RtpPacket;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class TestWrongPacket {
	
	public static void main(String[] args) {
		
		RTPDePacketizerRFC3984H264 dep = new RTPDePacketizerRFC3984H264();
		VideoCodec codec = new VideoCodec();
		// The codec gets a profile-level-id fmtp parameter before RTPData is built from it.
		List format = new ArrayList();
		format.add(new FmtpParams("profile-level-id", "42e00a"));
		codec.setFormats(format);
		RTPData data = new RTPData(codec);
		
		RtpPacket pkt1 = new RtpPacket();
        pkt1.setSN(6301);
        pkt1.setTS(410717L);
        pkt1.setM(0);
        // A failed open or read only prints the trace; the packet is still handed to the
        // depacketizer.
        try {
            FileInputStream fis = new FileInputStream("E:/1");
            // The buffer size sets the payload length; read may fill fewer bytes, leaving the rest
            // zero.
            byte[] payload = new byte[1176];
        	fis.read(payload);
	        pkt1.setPayload(payload, payload.length);
		} catch (Throwable e) {
			e.printStackTrace();
		}
        dep.handleRTPPacket(data, pkt1);
        
        RtpPacket pkt2 = new RtpPacket();
        pkt2.setSN(6302);
        pkt2.setTS(410717L);
        pkt2.setM(0);
        try {
            FileInputStream fis = new FileInputStream("E:/2");
            byte[] payload = new byte[1193];
        	fis.read(payload);
	        pkt2.setPayload(payload, payload.length);
		} catch (Throwable e) {
			e.printStackTrace();
		}
        dep.handleRTPPacket(data, pkt2);
        
        RtpPacket pkt3 = new RtpPacket();
        pkt3.setSN(6303);
        pkt3.setTS(410717L);
        // Only this last packet sets the marker.
        pkt3.setM(1);
        try {
            FileInputStream fis = new FileInputStream("E:/3");
            byte[] payload = new byte[18];
        	fis.read(payload);
	        pkt3.setPayload(payload, payload.length);
		} catch (Throwable e) {
			e.printStackTrace();
		}
        dep.handleRTPPacket(data, pkt3);
        
        
	}

}
