// Plain stand-in for the host streaming server's API (com.wowza.*, a host program, not served by a
// registry), written from the calls of the plug-in generation of the media code:
// reads an H.264 decoder configuration record (AVCDecoderConfigurationRecord, ISO/IEC 14496-15).
package com.wowza.wms.media.h264;

import com.wowza.util.BitReader;

import java.io.ByteArrayOutputStream;

public class H264Utils {

	private static final int CONFIG_HEADER_LENGTH = 6;

	/**
	 * Splits the record into its SPS (the first one) and its PPSs; null when the record is cut short
	 * or holds no SPS.
	 */
	public static H264CodecConfigParts breakApartAVCC(byte[] data, int off, int len) {
		int end = off + len;
		int pos = off + CONFIG_HEADER_LENGTH;
		if (len < CONFIG_HEADER_LENGTH + 1) {
			return null;
		}
		H264CodecConfigParts parts = new H264CodecConfigParts();
		int spsCount = data[off + 5] & 0x1F;
		for (int i = 0; i < spsCount; i++) {
			byte[] sps = readParameterSet(data, pos, end);
			if (sps == null) {
				return null;
			}
			pos += 2 + sps.length;
			if (parts.sps == null) {
				parts.sps = sps;
			}
		}
		if (parts.sps == null || pos >= end) {
			return null;
		}
		int ppsCount = data[pos++] & 0xFF;
		for (int i = 0; i < ppsCount; i++) {
			byte[] pps = readParameterSet(data, pos, end);
			if (pps == null) {
				return null;
			}
			pos += 2 + pps.length;
			parts.ppss.add(pps);
		}
		return parts;
	}

	private static byte[] readParameterSet(byte[] data, int pos, int end) {
		if (pos + 2 > end) {
			return null;
		}
		int length = ((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF);
		if (pos + 2 + length > end) {
			return null;
		}
		byte[] set = new byte[length];
		System.arraycopy(data, pos + 2, set, 0, length);
		return set;
	}

	/**
	 * The picture size that the SPS of the record gives, frame cropping applied.
	 */
	public static H264CodecConfigInfo decodeAVCC(byte[] data) {
		H264CodecConfigParts parts = breakApartAVCC(data, 0, data.length);
		if (parts == null) {
			throw new IllegalArgumentException("Not an H.264 decoder configuration record");
		}
		byte[] rbsp = removeEmulationPrevention(parts.sps);
		// The NAL header byte comes before the SPS fields.
		BitReader bits = new BitReader(rbsp, rbsp.length);
		bits.skip(8);
		int profileIdc = bits.getInt(8);
		bits.skip(16); // constraint flags, level_idc
		bits.readExpGolomb(); // seq_parameter_set_id
		int chromaFormatIdc = 1;
		boolean separateColourPlane = false;
		if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
				|| profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128
				|| profileIdc == 138 || profileIdc == 139 || profileIdc == 134 || profileIdc == 135) {
			chromaFormatIdc = bits.readExpGolomb();
			if (chromaFormatIdc == 3) {
				separateColourPlane = bits.getBit() == 1;
			}
			bits.readExpGolomb(); // bit_depth_luma_minus8
			bits.readExpGolomb(); // bit_depth_chroma_minus8
			bits.skip(1); // qpprime_y_zero_transform_bypass_flag
			if (bits.getBit() == 1) { // seq_scaling_matrix_present_flag
				int lists = chromaFormatIdc != 3 ? 8 : 12;
				for (int i = 0; i < lists; i++) {
					if (bits.getBit() == 1) {
						skipScalingList(bits, i < 6 ? 16 : 64);
					}
				}
			}
		}
		bits.readExpGolomb(); // log2_max_frame_num_minus4
		int picOrderCntType = bits.readExpGolomb();
		if (picOrderCntType == 0) {
			bits.readExpGolomb(); // log2_max_pic_order_cnt_lsb_minus4
		} else if (picOrderCntType == 1) {
			bits.skip(1); // delta_pic_order_always_zero_flag
			bits.readExpGolombSigned(); // offset_for_non_ref_pic
			bits.readExpGolombSigned(); // offset_for_top_to_bottom_field
			int cycle = bits.readExpGolomb();
			for (int i = 0; i < cycle; i++) {
				bits.readExpGolombSigned();
			}
		}
		bits.readExpGolomb(); // max_num_ref_frames
		bits.skip(1); // gaps_in_frame_num_value_allowed_flag
		int widthInMbs = bits.readExpGolomb() + 1;
		int heightInMapUnits = bits.readExpGolomb() + 1;
		int frameMbsOnly = bits.getBit();
		if (frameMbsOnly == 0) {
			bits.skip(1); // mb_adaptive_frame_field_flag
		}
		bits.skip(1); // direct_8x8_inference_flag
		int cropLeft = 0, cropRight = 0, cropTop = 0, cropBottom = 0;
		if (bits.getBit() == 1) {
			cropLeft = bits.readExpGolomb();
			cropRight = bits.readExpGolomb();
			cropTop = bits.readExpGolomb();
			cropBottom = bits.readExpGolomb();
		}
		int chromaArrayType = separateColourPlane ? 0 : chromaFormatIdc;
		int cropUnitX = chromaArrayType == 1 || chromaArrayType == 2 ? 2 : 1;
		int cropUnitY = (chromaArrayType == 1 ? 2 : 1) * (2 - frameMbsOnly);
		H264CodecConfigInfo info = new H264CodecConfigInfo();
		info.width = widthInMbs * 16 - cropUnitX * (cropLeft + cropRight);
		info.height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropUnitY * (cropTop + cropBottom);
		return info;
	}

	private static void skipScalingList(BitReader bits, int size) {
		int lastScale = 8;
		int nextScale = 8;
		for (int j = 0; j < size; j++) {
			if (nextScale != 0) {
				nextScale = (lastScale + bits.readExpGolombSigned() + 256) % 256;
			}
			lastScale = nextScale == 0 ? lastScale : nextScale;
		}
	}

	/**
	 * Drops the 0x03 byte that follows every pair of zero bytes in a NAL unit.
	 */
	private static byte[] removeEmulationPrevention(byte[] nal) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(nal.length);
		int zeros = 0;
		for (byte b : nal) {
			if (zeros >= 2 && b == 3) {
				zeros = 0;
				continue;
			}
			zeros = b == 0 ? zeros + 1 : 0;
			out.write(b);
		}
		return out.toByteArray();
	}
}
