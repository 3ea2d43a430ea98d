/*
 * Percent-encodes strings as UTF-8 and decodes them back by hand. encode escapes every UTF-16 char
 * outside UNRESERVED_CHARS; decode turns '+' and %XX escapes into bytes and reassembles UTF-8
 * sequences into chars.
 */
package com.norvanix.util.url;

import java.io.UnsupportedEncodingException;

import org.apache.commons.lang.StringUtils;

public class UrlCodec {

	public static final String UNRESERVED_CHARS =
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-_.!~*'()";
	
	public static String encode(String string) {
		// Null and empty input come back unchanged.
		if (StringUtils.isEmpty(string)) {
			return string;
		}
		String enc = "utf-8";
		int len = string.length();
		StringBuilder sb = new StringBuilder(len * 3);
		
		try {
			for (int i = 0; i < len; i++) {
				String ch = string.substring(i, i + 1);
				// A char outside the set becomes one %XX per UTF-8 byte: a space gives %20, é
				// gives %C3%A9.
				if (UNRESERVED_CHARS.indexOf(ch) == -1) {
					byte[] chBytes = new byte[] {};
					chBytes = ch.getBytes(enc);
					sb.append(encodeBytes(chBytes));
				} else {
					sb.append(ch);
				}
			}
		} catch (UnsupportedEncodingException e) {
			return string;
		}
		
		return sb.toString();
	}
	
	private static String encodeBytes(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 3);

		for (int i = 0; i < bytes.length; i++) {
			// Masking to 0..255 stops bytes above 0x7F from printing as negative hex; values under
			// 0x10 get a leading zero, so 0x0A becomes %0A.
			int b = bytes[i] & 0xff;
			sb.append("%");
			if (b < 0x10) {
				sb.append("0");
			}
			sb.append(Long.toString(b,16).toUpperCase());
		}
		
		return sb.toString();
	}
	
	public static String decode(String string) {
		
		int n, b, remaining;
		StringBuffer buf = new StringBuffer();
		char ch;
		
		b = 0;
		// -1 means no multi-byte sequence is open, so a stray continuation byte decrements it to
		// -2, never reaches 0 and is dropped.
		remaining = -1;
		
		for (int i = 0; i < string.length(); i++) {
			ch = string.charAt(i);
			
			switch (ch) {
				case '+':
					n = ' ';
					break;
				case '%':
					// A '%' without two following characters makes charAt throw
					// StringIndexOutOfBoundsException.
					ch = string.charAt(++i);
					n = Character.isDigit(ch) ? ch - '0' : 10 + Character.toLowerCase(ch) - 'a';
					n = n & 0x0F;
					
					ch = string.charAt(++i);
					int n2 = Character.isDigit(ch) ? ch - '0' : 10 + Character.toLowerCase(ch) - 'a';
					n2 = n2 & 0x0F;
					
					n = (n << 4) | n2;
					break;
				default:
					n = ch;
			}
			
			// Each continuation byte shifts six bits into b until remaining hits zero: %C3 sets
			// b=0x03, remaining=1; %A9 gives (0x03<<6)|0x29=0xE9, emitted as é.
			if ((n & 0xC0) == 0x80) {
				b = (b << 6) | (n & 0x3F);
				if (--remaining == 0) {
					buf.append((char) b);
				}
			} else if ((n & 0x80) == 0x00) {
				buf.append((char) n);
			} else if ((n & 0xE0) == 0xC0) {
				b = n & 0x1F;
				remaining = 1;
			} else if ((n & 0xF0) == 0xE0) {
				b = n & 0x0F;
				remaining = 2;
			} else if ((n & 0xF8) == 0xF0) {
				b = n & 0x07;
				remaining = 3;
			} else if ((n & 0xFC) == 0xF8) {
				b = n & 0x03;
				remaining = 4;
			} else {
				b = n & 0x01;
				remaining = 5;
			}
		}
		
		return buf.toString();
	}
}
