/*
 * Per-stream state: the codec, plus the current AVC decoder configuration record and the SPS, PPS,
 * width and height derived from it.
 */
package com.norvanix.media.rtp.depacketizer;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.softphone.Logger;
import com.wowza.wms.media.h264.H264CodecConfigInfo;
import com.wowza.wms.media.h264.H264CodecConfigParts;
import com.wowza.wms.media.h264.H264Utils;

import java.util.List;

public class RTPData {
	private Codec codec;

	private byte[] codecConfig;
	private byte[] sps;
	private List<byte[]> ppss;
	private int width;
	private int height;
	
	public RTPData(Codec codec) {
		this.codec = codec;
		codecConfig = null;
		sps = null;
		ppss = null;
	}
	
	/**
	 * True once any record is stored; the depacketizer's buildTimecode stops deriving one after
	 * that.
	 */
	public boolean isCodecConfig() {
		return codecConfig!=null;
	}
		
	public byte[] getSPS() {
		return sps;
	}

	public List<byte[]> getPPS() {
		return ppss;
	}
	
	public byte[] getCodecConfig() {
		return codecConfig;
	}	
	
	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}	
			
	/**
	 * Stores the record first, then clears sps and ppss and rebuilds them with H264Utils; null
	 * clears them but leaves width and height as they were. Any exception is logged and not
	 * rethrown, which leaves the new record stored with sps and ppss null.
	 */
	public void setCodecConfig(byte[] codecConfig) {
		try {
			this.codecConfig = codecConfig;
			
			this.ppss = null;
			this.sps = null;
			
			if (this.codecConfig != null) {
				H264CodecConfigInfo decodedInfo = H264Utils.decodeAVCC(this.codecConfig);

				this.width = decodedInfo.width;
				this.height = decodedInfo.height;

				H264CodecConfigParts parts = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);

				if (parts != null) {
					this.ppss = parts.ppss;
					this.sps = parts.sps;
				}
			}
		} catch (Exception e) {
			Logger.logger.error(e);
		}		
	}
	
	public Codec getCodec() {
		return codec;
	}
}
