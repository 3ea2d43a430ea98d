/*
 * JUnit checks that FileNameUtils.sanitize and truncate turn over-long names full of path and
 * reserved characters into names of at most 255 characters that keep their extension and contain
 * no '/'. The first test turns on Base64 record-name encoding through the shared
 * ENCODE_RECORD_NAME setting and never restores it, so tests that run after it in the same JVM see
 * encoding on. It round-trips the result through the local URL-safe decoder. The checks use the
 * assert keyword, which only fires when the JVM runs with assertions enabled.
 */
package com.norvanix.media.utils;

import com.norvanix.sdk.setting.Settings;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.junit.Test;

public class FileNameEncodingTest {

    @Test
    public void testEncodedLongName() {
        String ext = ".mp4";
        // A NUL-filled array with every NUL replaced gives 256 'a' characters, already over the
        // 255 limit on its own.
        String name = new String(new char[256]).replace('\0', 'a');
        name = "ABCDabcd/\\\"<>|?:*"+name+ext;
        Settings.ENCODE_RECORD_NAME.setValue("true,BASE64");
        String encoded = FileNameUtils.sanitize(name);
        String decoded =  decodeFileName(encoded);
        System.out.println("Original file name: "+name);
        System.out.println("Encoded file name: "+encoded);
        System.out.println("Decoded file name: "+decoded);
        System.out.println();
        assert !encoded.contains("/");
        assert encoded.length()<=255;
        assert decoded.endsWith(ext);
        // The decoded name must equal a prefix of the original's stem plus the extension, so
        // shortening may drop only the end of the stem, never the extension.
        assert (name.substring(0,decoded.length()-ext.length())+ext).equals(decoded);
    }

    @Test
    public void testWebmNameLength() {
        String ext = ".webm";
        String telNum = new String(new char[256]).replace('\0', 'c');
        String name = "ab/c/d"+telNum+ext;
        String modifiedName = FileNameUtils.sanitize(name);
        System.out.println("Original file name: "+name);
        System.out.println("New file name: "+modifiedName);
        System.out.println("length: "+modifiedName.length());
        System.out.println();
        assert modifiedName.length()<=255;
        assert modifiedName.endsWith(ext);
        assert !modifiedName.contains("/");
    }

    @Test
    public void testFlvNameLength() {
        String ext = "_7.flv";
        String telNum = new String(new char[256]).replace('\0', 'b');
        String name = telNum+ext;
        // The whole "_7.flv" tail is expected to survive, not just ".flv".
        String modifiedName = FileNameUtils.truncate(name, true);
        System.out.println("Original file name: "+name);
        System.out.println("New file name: "+modifiedName);
        System.out.println("length: "+modifiedName.length());
        System.out.println();
        assert modifiedName.length()<=255;
        assert modifiedName.endsWith(ext);

    }

    @Test
    public void testWavNameEncoding() {
        String ext = ".wav";
        String name = new String(new char[256]).replace('\0', 'a');
        name = "ABCDabcd/\\\"<>|?:*"+name+ext;
        String encoded = FileNameUtils.sanitize(name);
        System.out.println("Original file name: "+name);
        System.out.println("Encoded file name: "+encoded);
        System.out.println();
        assert !encoded.contains("/");
        assert !encoded.contains(":");
        assert encoded.length()<=255;
    }


    /**
     * Takes everything from the last dot as the extension, URL-safe Base64-decodes the rest and
     * re-appends the extension. A name with no dot throws StringIndexOutOfBoundsException. The
     * empty string is returned only if UTF-8 is unsupported.
     */
    private String decodeFileName(String lastRecordFileName) {
        String decoded = "";
        try {
            String ext = lastRecordFileName.substring(lastRecordFileName.lastIndexOf("."));
            String encoded = lastRecordFileName.replace(ext,"");
            decoded = new String(Base64.getUrlDecoder().decode(encoded.getBytes("utf-8")))+ext;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decoded;
    }
}
