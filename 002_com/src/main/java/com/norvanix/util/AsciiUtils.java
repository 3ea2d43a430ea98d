/*
 * Checks whether a string can be encoded as US-ASCII, and masks user names when the HIDE_ALL
 * setting is on.
 */
package com.norvanix.util;

import com.norvanix.sdk.setting.Settings;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

public class AsciiUtils {

    static CharsetEncoder asciiEncoder =Charset.forName("US-ASCII").newEncoder();
    public static boolean isPureAscii2(String v) {
        return asciiEncoder.canEncode(v);

    }

    public static void main(String args[]) throws Exception{
        String src = "Привет";
        System.out.println( src + " isPureAscii() : " + isPureAscii2(src));
        src = "Hi";
        System.out.println( src + " isPureAscii() : " + isPureAscii2(src));
    }

    public static String hideIfPrivate(String user) {
        // With HIDE_ALL on, every name becomes the literal "private"; otherwise the input comes
        // back unchanged, null included.
        return Settings.HIDE_ALL.getValue() ? "private" : user;
    }
}
