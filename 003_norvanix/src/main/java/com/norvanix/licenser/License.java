/*
 * Builds and reads license keys tied to a server id. A server id is four chained MD5 hex digests
 * of the machine's MAC address, or of a substitute built from OS properties, upper-cased. Each
 * license field is substituted character by character through a cyclic map built from the server
 * id. The result is then interleaved with a substituted copy of HASH. keyToLicense undoes both
 * steps and rejects a field whose interleaved characters don't match. Fields are joined with
 * hyphens, and parse turns the three decoded fields into LicenseData.
 */
package com.norvanix.licenser;

import com.norvanix.licenser.exception.CreateServerIdException;
import com.norvanix.licenser.exception.GetMacException;
import com.norvanix.licenser.exception.KeyToLicenseException;
import com.norvanix.licenser.exception.LicenseDecodeException;
import com.norvanix.licenser.exception.LicenseEncodeException;
import com.norvanix.licenser.exception.LicenseToKeyException;
import com.norvanix.licenser.exception.ParseLicenseException;
import com.norvanix.licenser.exception.ReverseMapException;
import com.norvanix.licenser.md5.MD5;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

@Deprecated
public class License {

    /**
     * Appended before de-duplication so the map's alphabet always covers every upper-case letter
     * and digit, even when the server id lacks some of them.
     */
    private static final String SERVER_ID_TAIL = "QWERTYUIOPASDFGHJKLZXCVBNM0123456789";
    /**
     * Its substituted form supplies the filler characters that obf inserts and unobf checks. A
     * field longer than HASH makes obf's charAt throw, and licenseToKey wraps that exception.
     */
    private static final String HASH = "D33AEB6670374C958EED8C608FE30006D019B0044F02407C82B7C217134786C4DC2AE0061317460C8C53B18F263D7102CF10803505074FDCA1D264E4F9A6AD22";
    /**
     * The number of chained MD5 digests concatenated into a server id. Changing it changes every
     * server id and so invalidates every key already issued.
     */
    private static final int LENGTH = 4;
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("ddMMyyyy");

    /**
     * The inverse of parse: it returns type, issue date and expiry in the same index order.
     */
    public String[] toStringArr(LicenseData licenseData) {
        String[] res = new String[3];
        res[0] = licenseData.getType();
        res[1] = DATE_FORMAT.format(licenseData.getDate());
        res[2] = DATE_FORMAT.format(licenseData.getExpDate());
        return res;
    }

    /**
     * Needs at least three entries, and entries past index 2 are ignored. A type outside TYPE_SET,
     * or a date that doesn't parse as ddMMyyyy, throws ParseLicenseException.
     */
    public LicenseData parse(String[] data) throws ParseLicenseException {
        String type = data[0];
        if (!LicenseType.TYPE_SET.contains(type)) {
            throw new ParseLicenseException("Wrong type: " + type);
        }

        Date date = null;
        try {
            date = DATE_FORMAT.parse(data[1]);
        } catch (ParseException e) {
            throw new ParseLicenseException("Wrong date: " + data[1]);
        }

        Date exprDate = null;
        try {
            exprDate = DATE_FORMAT.parse(data[2]);
        } catch (ParseException e) {
            throw new ParseLicenseException("Wrong expDate: " + data[2]);
        }

        return new LicenseData(type, date, exprDate);

    }

    /**
     * Decodes each hyphen-separated field with this machine's server id, recomputed for every
     * field. A key made for another id fails unobf's filler check or decodes to a different
     * string. Any failure is wrapped in KeyToLicenseException.
     */
    public String[] keyToLicense(String key) throws KeyToLicenseException {
        String[] encKeys = key.split("-");
        for (int i = 0; i < encKeys.length; i++) {

            try {
                String serverId = this.createServerId();
                encKeys[i] = decode(unobf(encKeys[i], serverId), serverId);
            } catch (Exception e) {
                throw new KeyToLicenseException(e);
            }
        }
        return encKeys;
    }

    /**
     * Same as above, but with a caller-supplied server id, so keys for other machines can be read.
     */
    public String[] keyToLicense(String key, String serverId) throws KeyToLicenseException {
        String[] encKeys = key.split("-");
        for (int i = 0; i < encKeys.length; i++) {

            try {
                encKeys[i] = decode(unobf(encKeys[i], serverId), serverId);
            } catch (Exception e) {
                throw new KeyToLicenseException(e);
            }
        }
        return encKeys;
    }

    public String licenseToKey(String serverId, String[] licenseData) throws LicenseToKeyException {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < licenseData.length; i++) {
            try {
                String code = encode(licenseData[i], serverId);
                String obfCode =  obf(code, serverId);
                sb.append(obfCode);
                if ( i != licenseData.length - 1 ) {
                    sb.append("-");
                }
            } catch (Exception e) {
                throw new LicenseToKeyException("Can not create license key by license", e);
            }
        }
        return sb.toString();
    }

    /**
     * Keeps the characters at even positions. Each odd-position character must equal the next
     * substituted HASH character, in order. For example, with filler "XY", "aXbY" gives "ab",
     * while "aQbY" throws LicenseEncodeException.
     */
    String unobf(String str, String serverId) throws LicenseEncodeException, LicenseDecodeException {
        String hashCode = encode(HASH, serverId);
        StringBuffer sb = new StringBuffer();
        int j = 0;
        for (int i = 0; i < str.length(); i++) {
            String symStr = str.charAt(i) + "";
            if (i % 2 == 0) {
                sb.append(symStr);
            } else {
                String symHash = hashCode.charAt(j) + "";
                if (!symStr.equals(symHash)) {
                    throw new LicenseEncodeException("Wrong hash symbol: d=" + symHash + " s=" + symStr);
                }
                j++;
            }

        }
        return sb.toString();
    }

    /**
     * Doubles the length by placing filler character i after input character i. For example, "ab"
     * with filler "XY…" gives "aXbY".
     */
    String obf(String str, String serverId) throws LicenseEncodeException {
        String hashCode = encode(HASH, serverId);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            sb.append(str.charAt(i) + "");
            sb.append(hashCode.charAt(i) + "");
        }
        return sb.toString();
    }

    private String md5(String str) {
        MD5 md5 = new MD5();
        md5.Update(str);
        return md5.asHex();
    }

    /**
     * Forward substitution through the server id's cyclic map.
     */
    private String encode(String str, String serverId) throws LicenseEncodeException {
        Map map = createMap(serverId);
        return encode(map, str);
    }

    /**
     * Applies the inverted map. A failure to invert, or a character with no mapping, becomes
     * LicenseDecodeException.
     */
    private String decode(String str, String serverId) throws LicenseDecodeException {
        try {
            Map map = createMap(serverId);
            return encode(reverse(map), str);
        } catch (Exception e) {
            throw new LicenseDecodeException("Can not decode license: " + str + " by serverId: " + serverId, e);
        }
    }

    /**
     * Each round hashes the previous digest: d1 = md5(mac), d2 = md5(d1), up to d4. The id is
     * d1d2d3d4 in upper case. getMac reports failure only by throwing, so the fallback to genMac2
     * runs when it throws.
     */
    public String createServerId() throws CreateServerIdException {
        String mac = null;
        try {
            mac = getMac();
        } catch (Exception e) {
            // falls back to a mac generated from system properties
        }
        if ( mac == null ) {
            mac = genMac2();
        }

        try {
            StringBuffer res = new StringBuffer();
            for (int i = 0; i < LENGTH; i++) {
                String md5 = md5(mac.toString());
                res.append(md5);
                mac = md5;
            }

            return res.toString().toUpperCase();
        } catch (Exception e) {
            throw new CreateServerIdException("Can not create serverId ", e);
        }
    }

    /**
     * Derives a MAC-shaped string from OS name, arch and version. The string is reversed, stripped
     * to letters and digits, and padded with A1B2C3D4E5F6 when shorter than 12, so exactly 12
     * characters are always used. Non-hex characters become '0', and a hyphen follows each pair
     * except the last. For example, "abcdefgh12xy" gives "ab-cd-ef-00-12-00". Hex letters keep
     * their case.
     */
    String genMac2() {

        StringBuffer res = new StringBuffer();
        String input = System.getProperty("os.name") + System.getProperty("os.arch") + System.getProperty("os.version");

        input = new StringBuffer(input).reverse().toString();

        input = removeNonLetterOrDigit(input);
        if ( input.length() < 12 ) {
            input += "A1B2C3D4E5F6";
        }

        for (int i = 0; i < input.length(); i++) {

            String c = Character.toString(input.charAt(i));
            if ( !c.matches("[A-Fa-f0-9]") ) {
                c = "0";
            }

            res.append(c);
            // Stops at the twelfth character, before a hyphen would be added, so the result is
            // always 17 characters.
            if ( i == 11 ) {
                break;
            }
            else if ( i % 2 ==1 && i < input.length()-1 ) {
                res.append("-");
            }

        }

        return res.toString();
    }

    private String removeNonLetterOrDigit(String str) {
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < str.length(); i++ ) {
            char ch = str.charAt(i);
            // Character.isLetterOrDigit also accepts non-ASCII letters. genMac2 later turns those
            // into '0'.
            if ( Character.isLetterOrDigit(ch) ) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Takes the first interface whose hardware address is non-null. An empty array also ends the
     * search and yields an empty string. A socket error on any interface, or no address at all,
     * throws GetMacException.
     */
    public String getMac() throws GetMacException {
        Enumeration en;
        try {
            en = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            throw new GetMacException("Can not access to network interfaces", e);
        }
        byte[] mac = null;
        while ( en.hasMoreElements() ) {
            NetworkInterface n = (NetworkInterface) en.nextElement();
            try {
                mac = n.getHardwareAddress();
            } catch (SocketException e) {
                throw new GetMacException("Can not get hardware address", e);
            }

            if ( mac != null ) {
                break;
            }

        }
        if ( mac == null ) {
            throw new GetMacException("Can not get mac address");
        }

        // lookup the byte array outputting it in hex format
        StringBuffer macAddress = new StringBuffer();
        for ( int i = 0; i < mac.length; i++ ) {
            macAddress.append(new Formatter().format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : "").toString());
        }

        return macAddress.toString();
    }

    /**
     *  创建密码转换表
     */
    private Map<String, String> createMap(String str) {


        // Each character maps to the next one in the de-duplicated string, and the last wraps to
        // the first, forming one cycle. For a key string "CAB", that gives C→A, A→B and B→C.
        String keyString = str + SERVER_ID_TAIL;
        keyString = unique(keyString);

        Map<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < keyString.length() - 1; i++) {
            map.put(keyString.charAt(i) + "", keyString.charAt(i + 1) + "");
        }

        map.put(keyString.charAt(keyString.length() - 1) + "", keyString.charAt(0) + "");

        return map;
    }

    /**
     * Swaps keys and values. If the sizes differ, two keys shared a value and the map can't be
     * inverted. createMap's single cycle prevents that.
     */
    private Map<String, String> reverse(Map<String, String> map) throws ReverseMapException {
        Map<String, String> resultMap = new HashMap<String, String>();
        for (String key : map.keySet()) {
            resultMap.put(map.get(key), key);
        }
        if (map.size() != resultMap.size()) {
            throw new ReverseMapException("Can not reverse map correctly: " + map.size() + " " + resultMap.size());
        }
        return resultMap;
    }

    /**
     * Substitutes each character, and throws on the first one that has no mapping.
     */
    private String encode(Map<String, String> map, String str) throws LicenseEncodeException {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            String key = str.charAt(i) + "";
            String val = map.get(key);
            if ( val==null) {
                throw new LicenseEncodeException("Can not find value for key: " + key.charAt(0) + " in map " + map.size());
            }
            stringBuffer.append(val);
        }
        return stringBuffer.toString();
    }

    /**
     * Keeps the first occurrence of each character in order, so "ABAC" becomes "ABC".
     */
    private String unique(String str) {
        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < str.length(); i++) {
            String s = str.charAt(i) + "";
            if (stringBuffer.indexOf(s) == -1) {
                stringBuffer.append(s);
            }
        }

        return stringBuffer.toString();
    }
}
