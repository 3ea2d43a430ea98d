/*
 * Checks record-name handling in FileNameUtils: long names with slashes, quotes and other special
 * characters must come out without '/', at most 255 characters long and with their extension kept.
 * One test selects Base64 encoding through Settings and decodes the result back to compare it with
 * the original.
 */
package com.norvanix.media.utils;

import com.norvanix.sdk.setting.Settings;

import java.io.UnsupportedEncodingException;
import java.util.Base64;

import org.junit.Test;

public class FileNameUtilsTest {

    @Test
    public void testRecordNameBase64() {
        String ext = ".mp4";
        // new char[256] holds 256 NUL characters, which replace turns into 256 'a's.
        String a = new String(new char[256]).replace('\0', 'a');
        String originalName = "ABCDabcd/\\\"<>|?:*" + a + ext;
        Settings.ENCODE_RECORD_NAME.setValue("true,BASE64");
        String newName = FileNameUtils.sanitize(originalName);
        String decodedName = decodeRecordName(newName);
        System.out.println("Original file name: " + originalName);
        System.out.println("Encoded file name: " + newName);
        System.out.println("Decoded file name: " + decodedName);
        System.out.println();
        assert !newName.contains("/");
        assert newName.length() <= 255;
        assert decodedName.endsWith(ext);
        // The decoded name must equal the original's leading characters plus the extension, so
        // only characters cut from the end of the base name are tolerated.
        assert (originalName.substring(0, decodedName.length() - ext.length()) + ext).equals(decodedName);
    }

    @Test
    public void testLongWebmName() {
        String ext = ".webm";
        // Slashes ahead of 256 'c's give a name that must lose its '/' and still end in ".webm".
        String originalName = "ab/c/d" + new String(new char[256]).replace('\0', 'c') + ext;
        String newName = FileNameUtils.sanitize(originalName);
        System.out.println("Original file name: " + originalName);
        System.out.println("New file name: " + newName);
        System.out.println("length: " + newName.length());
        System.out.println();
        assert newName.length() <= 255;
        assert newName.endsWith(ext);
        assert !newName.contains("/");
    }

    @Test
    public void testCheckFileNameLength() {
        String ext = "_7.flv";
        // 256 'b's plus "_7.flv" is 262 characters, over the 251 limit, so the name has to be cut
        // while keeping "_7.flv".
        String originalName = new String(new char[256]).replace('\0', 'b') + ext;
        String newName = FileNameUtils.truncate(originalName, true);
        System.out.println("Original file name: " + originalName);
        System.out.println("New file name: " + newName);
        System.out.println("length: " + newName.length());
        System.out.println();
        assert newName.length() <= 255;
        assert newName.endsWith(ext);
    }

    @Test
    public void testWavRecordName() {
        String ext = ".wav";
        String a = new String(new char[256]).replace('\0', 'a');
        String originalName = "ABCDabcd/\\\"<>|?:*" + a + ext;
        String newName = FileNameUtils.sanitize(originalName);
        System.out.println("Original file name: " + originalName);
        System.out.println("Encoded file name: " + newName);
        System.out.println();
        assert !newName.contains("/");
        assert !newName.contains(":");
        assert newName.length() <= 255;
    }

    private String decodeRecordName(String newName) {
        String decodedName = "";
        try {
            // The split is at the last '.', which the Base64 URL alphabet never produces, so the
            // extension found is the original one.
            String ext = newName.substring(newName.lastIndexOf("."));
            String name = newName.replace(ext, "");
            // new String without a charset reads the decoded UTF-8 bytes with the platform default
            // charset.
            decodedName = new String(Base64.getUrlDecoder().decode(name.getBytes("utf-8"))) + ext;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return decodedName;
    }
}
