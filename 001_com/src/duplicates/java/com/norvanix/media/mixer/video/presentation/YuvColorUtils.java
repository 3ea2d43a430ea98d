package com.norvanix.media.mixer.video.presentation;

import java.awt.Color;
import java.awt.Dimension;

import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for common yuv conversions.
 *
 */
public class YuvColorUtils {
	
	private static final Logger log = LoggerFactory.getLogger(YuvColorUtils.class);
	
	@Test
	public void testScaleToFit() {
		Dimension fit = new Dimension(900, 660);
		Dimension scaled = new Dimension(480, 270);
		fitInto(fit, scaled);

		System.out.println(scaled);
	}
	
	/**
	 * Parse rgb hex string and build a color from its yuv components. In case
	 * the string does not match number format the default value is used.
	 * 
	 * @param hexColor hex color represented as rgb colors
	 * @param defaultHexColor default hex color represented as hex rgb colors
	 * @return java color structure
	 */
	public static Color parseColor(String hexColor, String defaultHexColor) {
		byte[] yuv = parseRgbHexToYuv(hexColor, defaultHexColor);
		// The Y, Cb and Cr bytes are passed into an RGB Color as unsigned values. Any byte at 128
		// or above keeps its value in the range 0 to 255.
		Color color = new Color(yuv[0] & 0xFF, yuv[1] & 0xFF, yuv[2] & 0xFF);

		return color;
	}

	public static byte[] parseRgbHexToYuv(String hexColor, String defaultHex) {
		Integer rgb;
		try {
			// Integer.decode accepts "0x", "#" and leading-zero octal forms. The default string is
			// decoded without a catch, so a bad default throws.
			rgb = Integer.decode(hexColor);
		} catch (NumberFormatException e) {
			log.warn("Value " + hexColor + " does not match number format. Falling back to the default value: " + defaultHex);
			// for invalid value fall back to default
			rgb = Integer.decode(defaultHex);
		}
		
		int r = (rgb >> 16) & 0xFF;
		int g = (rgb >> 8) & 0xFF;
		int b = (rgb >> 0) & 0xFF;
		
		return rgbToYuv(r, g, b);
	}
	
	public static byte[] rgbToYuv(final int r, final int g, final int b) {
		byte[] yuv = new byte[3];

		// Y
		yuv[0] = (byte) (0.299 * r + 0.587 * g + 0.114 * b);

		// Cb, shifted by 128
		yuv[1] = (byte) (-0.168736 * r + -0.331264 * g + 0.5 * b + 128);

		// Cr, shifted by 128
		yuv[2] = (byte) (0.5 * r + -0.418688 * g + -0.081312 * b + 128);
		
		return yuv;
	}
	
	/**
	 * Convert yuv components to rgb components
	 * 
	 * @param y luma component
	 * @param u blue chroma component
	 * @param v red chroma component
	 * @return rgb components
	 */
	public static int[] yuvToRgbComponents(byte y, byte u, byte v) {
		int[] rgb = new int[3];
		
		// components are unsigned, chroma is centered around 128
		int Y = y & 0xFF;
		int U = (u & 0xFF) - 128;
		int V = (v & 0xFF) - 128;

		final double l = 0.236;
		
		rgb[0] = (int) ((Y * l + 0.331 * V) / 0.2363);
		rgb[1] = (int) ((Y * l - 0.0813 * U - 0.169 * V) / 0.2363);
		rgb[2] = (int) ((Y * l + 0.419 * U) / 0.2363);
		
		return rgb;
	}
	
	public static int[] yuvToRgb(byte[] yuv) {
		return yuvToRgbComponents(yuv[0], yuv[1], yuv[2]);
	}
	
	/**
	 * Approximate conversion from YUV to RGB. Returns values clamped in [0, 255].
	 * 
	 * @param yuvImage
	 *            yuv color
	 * @return rgb components
	 */
	public static int[] yuvToRgbClamped(final byte[] yuvImage) {
		final float yFloat = (yuvImage[0] & 0xff);
		final float uFloat = (yuvImage[1] & 0xff) - 128.0f;
		final float vFloat = (yuvImage[2] & 0xff) - 128.0f;

		// These are BT.601 studio-range coefficients, with 16 subtracted after scaling Y.
		final float rFloat = 1.164f * yFloat - 16.0f + 1.596f * vFloat;
		final float gFloat = 1.164f * yFloat - 16.0f - 0.813f * vFloat - 0.391f * uFloat;
		final float bFloat = 1.164f * yFloat - 16.0f + 2.018f * uFloat;

		final int ri = (int) (rFloat);
		final int gi = (int) (gFloat);
		final int bi = (int) (bFloat);

		// clamp to [0, 255]
		int r = ri < 0 ? 0 : Math.min(ri, 0xFF);
		int g = gi < 0 ? 0 : Math.min(gi, 0xFF);
		int b = bi < 0 ? 0 : Math.min(bi, 0xFF);
		
		return new int[] {r, g, b};
	}

	public static byte[] blendYuv(byte[] yuvCurrent, byte[] yuvTarget, float amount) {
		if (amount <= 0.0f) {
			// Out-of-range amounts return the input array itself, not a copy.
			return yuvCurrent;
		}
		if (amount >= 1.0f) {
			return yuvTarget;
		}
		
		byte[] mixedYuv = new byte[3];
		// This is linear interpolation per component on the unsigned values. With amount 0.25,
		// from 0 to 200 it gives 50.
		mixedYuv[0] = (byte) ((yuvTarget[0] & 0xFF) * amount + (yuvCurrent[0] & 0XFF) * (1.0f - amount));
		mixedYuv[1] = (byte) ((yuvTarget[1] & 0xFF) * amount + (yuvCurrent[1] & 0XFF) * (1.0f - amount));
		mixedYuv[2] = (byte) ((yuvTarget[2] & 0xFF) * amount + (yuvCurrent[2] & 0XFF) * (1.0f - amount));
		return mixedYuv;
	}

	/**
	 * Resizes frame in place to the largest size with frame's aspect ratio inside overlay, with
	 * both sides even. For example, 480x270 into 900x660 gives 900x506.
	 */
	public static void fitInto(Dimension overlay, Dimension frame) {
		double fitRatio = overlay.getWidth() / overlay.getHeight();
		double frameRatio = frame.getWidth() / frame.getHeight();
		
		double width = overlay.getWidth();
		double height = overlay.getHeight();
		if (fitRatio > frameRatio) {
			width = overlay.getHeight() * frameRatio;
		} else {
			height = overlay.getWidth() / frameRatio;
		}

		frame.setSize(roundToEven(width), roundToEven(height));
	}

	@Deprecated
	public static Dimension scaleToWidth(Dimension original, double width) {
		checkFrameSize(original, width);
		// Ratio
		double o = original.getWidth() / original.getHeight();
		double height = original.getHeight() / original.getWidth() * width;

		// This loop relies on exact floating-point equality of ratios.
		while ((width / height) != o || width % 2 > 0) {
			width -= 2;
			height = original.getHeight() / original.getWidth() * width;
		}

		return new Dimension((int) width, (int) height);
	}

	@Deprecated
	public static Dimension scaleToHeight(Dimension original, double height) {
		checkFrameSize(original, height);
		// W/H
		double o = original.getWidth() / original.getHeight();
		double width = original.getWidth() / original.getHeight() * height;

		while ((width / height) != o || height % 2 > 0) {
			height -= 2;
			width = original.getWidth() / original.getHeight() * height;
		}

		return new Dimension((int) width, (int) height);
	}

	public static void checkFrameSize(Dimension original, double width) {
		if (original.getWidth() < 10 || original.getHeight() < 10 || width < 10) {
			throw new IllegalArgumentException("Illegal frame size " + original + " to " + width);
		}
	}

	/**
	 * Rounds to the nearest integer, then drops odd values by one, so 5.6 gives 6 and 4.6 gives 4.
	 * Negative odd values give -1 % 2 < 0 and stay odd.
	 */
	public static double roundToEven(double number) {
		number = Math.round(number);
		if (number % 2 > 0) {
			number -= 1;
		}
		return number;
	}

}
