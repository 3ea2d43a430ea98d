/*
 * Turns record and stream names into file names: adaptRecordName strips configured characters,
 * optionally encodes the base name as hex or URL-safe Base64, reattaches the extension, and then
 * passes the result to checkFileNameLength, which cuts names whose last path segment exceeds 251
 * characters. Encoding mode and excluded characters are read from settings only in the static
 * initializer, so later setting changes do not reach this class.
 */
package com.norvanix.media.utils;

import com.norvanix.sdk.setting.Settings;

import gov.nist.javax.sip.Utils;

import java.nio.charset.Charset;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileNameUtils {
    private static final int MAX_FILENAME_LENGTH = 255;
    private static final int TMP_EXTENSION_LENGTH = 4;
    /**
     * 255 minus TMP_EXTENSION_LENGTH (4) gives 251.
     */
    private static final int SHORTEN_FILENAME_LENGTH = MAX_FILENAME_LENGTH - TMP_EXTENSION_LENGTH;
    private static final Logger log = LoggerFactory.getLogger("FileNameUtils");
    private static String excludedCharacters;
    private static boolean encodeRecordName;
    private static EncodingType encodingType;

    static {
        // The setting has the form flag[,type]: "true" alone selects HEX and "true,base64" selects
        // BASE64, case ignored; an unknown type name makes valueOf throw and class initialisation
        // fail.
        String encodeRecordNameSetting = Settings.ENCODE_RECORD_NAME.getValue();
        if (encodeRecordNameSetting != null) {
            String settingsValues[] = encodeRecordNameSetting.split(",");
            if (settingsValues.length > 0) {
                encodeRecordName = Boolean.parseBoolean(settingsValues[0]);
                if (encodeRecordName) {
                    if (settingsValues.length == 2) {
                        encodingType = EncodingType.valueOf(settingsValues[1].toUpperCase());
                    } else if (settingsValues.length == 1) {
                        encodingType = EncodingType.HEX;
                    }
                }
            }
        }
        excludedCharacters = Settings.EXCLUDE_RECORD_NAME_CHARACTERS.getValue();
    }

    public static String adaptRecordName(String name) {
        // getSuffix takes the text from the last '.' on, and replace removes every occurrence of
        // it, not just the tail; with no exclusions and no encoding, "a/b:c.mp4" becomes "a_b_c"
        // plus ".mp4".
        String ext = getSuffix(name, '.');
        String finalName = encode(excludeCharacters(name.replace(ext, "")));
        return checkFileNameLength(finalName + ext, false);
    }

    public static String checkFileNameLength(String name, boolean isStreamFilename) {
        String shortFileName;
        // lastIndexOf returns -1 when there is no '/', so beginPos is 0 and the whole name is
        // measured.
        int beginPos = name.lastIndexOf("/") + 1;
        if (name.substring(beginPos).length() > SHORTEN_FILENAME_LENGTH) {
            String prefix = "";
            String ext;
            if (isStreamFilename) {
                // Stream names keep the suffix from the last '_' and set the directory prefix
                // aside, so only the file part is cut; for other names prefix stays empty and the
                // cut counts from the start of the full string, directories included.
                ext = getSuffix(name, '_');
                prefix = name.substring(0, beginPos);
                name = name.substring(beginPos);
            } else {
                ext = getSuffix(name, '.');
            }
            // A suffix that alone exceeds 251 characters is dropped, so the substring end below
            // never goes negative.
            if (ext.length() > SHORTEN_FILENAME_LENGTH) {
                ext = "";
            }
            // Keeps a suffix that fits and cuts the middle, for a total of 251 characters, such
            // as 245 characters plus "_7.flv".
            shortFileName = prefix + name.substring(0, SHORTEN_FILENAME_LENGTH - ext.length()) + ext;
            log.warn("Stream name > 251 characters. The name cut to " + shortFileName);
        } else
            shortFileName = name;
        return shortFileName;
    }

    //Returns the part of the name starting at the last occurrence of a specified character
    private static String getSuffix(String name, char separator) {
        String ext;
        int lastIdx = name.lastIndexOf(separator);
        if (lastIdx != -1) {
            ext = name.substring(lastIdx);
        } else
            ext = "";
        return ext;
    }

    private static String excludeCharacters(String name) {
        if (excludedCharacters != null) {
            // The setting text becomes a regex character class, so each character listed in it is
            // removed wherever it occurs.
            name = name.replaceAll("[" + excludedCharacters + "]", "");
            if (log.isDebugEnabled()) {
                log.debug("Characters " + excludedCharacters + " excluded. Result: " + name);
            }
        }
        if (!encodeRecordName) {
            // Without encoding, '/', ',', space and ':' become '_'; with encoding they are left
            // for hex or Base64 to hide.
            name = name.replaceAll("[/, :]", "_");
        }
        return name;
    }

    private static String encode(String name){
        if(encodeRecordName) {
            if (log.isDebugEnabled()) {
                log.debug("Encode recordName: " + encodingType);
            }
            switch (encodingType) {
                case HEX:
                    // Hex of the UTF-8 bytes doubles the length, e.g. "ab" gives "6162", so the
                    // later length check may cut the encoded name.
                    return Utils.toHexString(name.getBytes(Charset.forName("utf-8")));
                case BASE64:
                    // The URL-safe alphabet uses '-' and '_' in place of '+' and '/', so the
                    // result holds no path separator; '=' padding is kept.
                    return Base64.getUrlEncoder().encodeToString(name.getBytes(Charset.forName("utf-8")));
            }
        }
        return name;
    }

    private enum EncodingType {
        BASE64,
        HEX
    }
}
