package com.norvanix.util;

import com.norvanix.sdk.setting.Settings;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for shell escaping
 *
 */
public class ShellEscaper {
	/*
	 * characters special to the shell and their escaped replacements
	 */
	private static final String[][] SHELL_ESCAPES = new String[][] { 
		{ "|", "&", ";", "<", ">", "(", ")", "$", "`", "\\", "\"", "'", " ", "\t", "\r\n", "\n", "*", "?", "[", "#", "~", "=", "%" }, 
		{ "\\|", "\\&", "\\;", "\\<", "\\>", "\\(", "\\)", "\\$", "\\`", "\\\\", "\\\"", "\\'", "\\ ", "\\\t", "", "", "\\*", "\\?", "\\[", "\\#", "\\~", "\\=", "\\%" }
		};

	
	/**
	 * CharsetEncoder is not thread-safe, so concurrent calls to isPureAscii2 share encoder state.
	 */
	static CharsetEncoder asciiEncoder = Charset.forName("US-ASCII").newEncoder();
	
	public static boolean isPureAscii2(String v) {
	    return asciiEncoder.canEncode(v); 
	}
	
	public static void main(String[] args) throws Exception {
	    String test = "Привет";
	    System.out.println(test + " isPureAscii() : " + isPureAscii2(test));

	    test = "Hi";
	    System.out.println(test + " isPureAscii() : " + isPureAscii2(test));
	}
	
	/**
	 * returns "private" instead of the value when hiding of data is configured
	 */
	public static String hideIfRequested(String value)
	{
		// The setting is read on every call, so a change takes effect without a restart.
		return Settings.HIDE_ALL.getValue() ? "private" : value;
	}
	
	/**
	 * Escape string for later using in Runtime.getRuntime().exec(cmd)
	 */
	public static String escapeShell(String s) {
		// replaceEach checks each position once and does not rescan its output, so backslashes it
		// inserts are not escaped a second time. Line breaks are removed, not escaped.
		return StringUtils.replaceEach(s, SHELL_ESCAPES[0], SHELL_ESCAPES[1]);
	}
}
