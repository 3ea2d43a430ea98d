/*
 * Turns a record or stream name into a file name. sanitize removes the last dot-suffix, strips the
 * configured excluded characters, and replaces slashes, commas, spaces and colons with underscores
 * unless names are encoded. It can encode the rest as hex or URL-safe Base64 of its UTF-8 bytes.
 * It then puts the suffix back and caps the length with truncate. The encoding choice and the
 * excluded characters are read once from Settings when the class loads.
 */
package com.norvanix.media.utils;

import com.norvanix.sdk.setting.Settings;

import gov.nist.javax.sip.Utils;

import java.nio.charset.Charset;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNameUtils {
    private static String excludedCharacters;
    private static boolean encodeRecordName = false;
    private static RecordNameEncoding encoding;
    private enum RecordNameEncoding {BASE64, HEX};
    /**
     * The limit is checked against String.length(), so it counts UTF-16 chars, not encoded bytes.
     */
    private final static int MAX_NAME_BYTES = 251;
    private final static int BYTE_MASK =  0xFF;
    private final static int INT_BYTES =  4;
    private final static Logger log = LoggerFactory.getLogger("FileNameUtils");

    static {
        // The setting reads "flag[,encoding]". "true" alone selects HEX and "true,base64" selects
        // BASE64. An unknown encoding name makes valueOf throw during class initialization.
        String encodeRecordNameValue = Settings.ENCODE_RECORD_NAME.getValue();
        if (encodeRecordNameValue != null) {
            String[] encodeRecordNameArr = encodeRecordNameValue.split(",");
            if(encodeRecordNameArr.length > 0) {
                encodeRecordName = Boolean.parseBoolean(encodeRecordNameArr[0]);
                if (encodeRecordName) {
                    if (encodeRecordNameArr.length == 2) {
                        encoding = RecordNameEncoding.valueOf(encodeRecordNameArr[1].toUpperCase());
                    } else if (encodeRecordNameArr.length == 1) {
                        encoding = RecordNameEncoding.HEX;
                    }
                }
            }
        }

        excludedCharacters = Settings.EXCLUDE_RECORD_NAME_CHARACTERS.getValue();
    }

    public static String sanitize(String name) {
        // With no dot in the name the suffix is empty, and the replace below leaves the name
        // unchanged.
        String suffix = lastSuffix(name, '.');
        name = name.replace(suffix, "");
        name = removeExcluded(name);
        name = encode(name);

        return truncate(name + suffix, false);
    }

    public static String truncate(String path, boolean isTsMuxer) {
        // When there is no slash the index is 0, so the whole path counts as the name.
        int index = path.lastIndexOf("/") + 1;
        if (path.substring(index).length() > MAX_NAME_BYTES) {
            String suffix = "";
            String prefix = "";
            if (isTsMuxer) {
                // For TsMuxer paths the directory prefix is split off and the cut keeps the last
                // underscore part. A 300-char name ending in "_12.ts" keeps 245 chars plus those
                // 6.
                suffix = lastSuffix(path, '_');
                prefix = path.substring(0, index);
                path = path.substring(index);
            } else {
                suffix = lastSuffix(path, '.');
            }
            // A suffix longer than the limit is dropped, so the substring end below never goes
            // negative.
            if (suffix.length() > MAX_NAME_BYTES) {
                suffix = "";
            }
            // The result is exactly MAX_NAME_BYTES chars and a suffix that fits is kept whole.
            String truncName = path.substring(0, MAX_NAME_BYTES - suffix.length()) + suffix;
            String res = prefix + truncName;
            log.warn("Stream name > " + MAX_NAME_BYTES + " characters. The name cut to " + res);
            return res;
        }

        return path;
    }

    private static String lastSuffix(String path, char ch) {
        String suffix;
        int i;
        if ((i = path.lastIndexOf(ch)) != -1) {
            suffix = path.substring(i);
        } else {
            suffix = "";
        }

        return suffix;
    }

    private static String removeExcluded(String name) {
        if (excludedCharacters != null) {
            // The setting is put into a regex character class as it is, so characters such as ^, -
            // or ] keep their regex meaning.
            name = name.replaceAll("[" + excludedCharacters + "]", "");

            if (log.isDebugEnabled()) {
                log.debug("Characters " + excludedCharacters + " excluded. Result: " + name);
            }
        }

        if (!encodeRecordName) {
            // When encoding is on, these characters are left to encode, whose hex or URL-safe
            // Base64 output contains none of them.
            name = name.replaceAll("[/, :]", "_");
        }

        return name;
    }

    private static String encode(String name) {
        if (encodeRecordName) {
            if (log.isDebugEnabled()) {
                log.debug("Encode recordName: " + encoding);
            }

            switch (encoding) {
                case HEX:
                    return Utils.toHexString(name.getBytes(Charset.forName("utf-8")));
                case BASE64:
                    // The URL-safe alphabet uses - and _ instead of + and /, so the output adds no
                    // path separator.
                    return Base64.getUrlEncoder().encodeToString(name.getBytes(Charset.forName("utf-8")));
            }
        }

        return name;
    }
}
