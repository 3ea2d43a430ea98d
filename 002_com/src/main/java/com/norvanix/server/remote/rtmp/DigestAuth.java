/*
 * Builds the query string a client sends to answer an RTMP digest challenge, from the connection's
 * username and password plus the realm, opaque value and server nonce passed to the constructor.
 * The constructor fixes a random client nonce, and buildAuthString hashes twice with md5Base64,
 * which returns MD5 as Base64 text, then joins the client nonce, the result and any opaque value
 * into one string.
 */
package com.norvanix.server.remote.rtmp;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.RandomStringUtils;
import org.bouncycastle.crypto.digests.MD5Digest;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigestAuth {
	
	private static final Logger log = LoggerFactory.getLogger(DigestAuth.class);

    private RtmpConnection session;
    private final String clientNonce;
    private final String opaque;
    private final String realm;
    private final String serverNonce;

    public DigestAuth(RtmpConnection session, String opaque, String realm, String serverNonce) {
        // The nonce is set once per instance, so every call to buildAuthString on the same object
        // sends the same challenge.
        this.clientNonce = RandomStringUtils.randomAlphanumeric(8).toLowerCase();
        this.session = session;
        this.opaque = opaque;
        this.realm = realm;
        this.serverNonce = serverNonce;
    }

    public String buildAuthString() {
        String user = session.getUsername();
        String password = session.getPassword();
        //challenge=clientNonce&response=md5Base64(md5Base64(user+realm+password)+(opaque or serverNonce)+clientNonce)[&opaque=opaque]
        String step1 = user + realm + password;
        String str1 = md5Base64(step1);
        String str2 = null;
        // A non-null opaque wins over the server nonce: with opaque "abc" and client nonce
        // "k3x9p2qa" the second hash covers str1 + "abc" + "k3x9p2qa" and the result ends with
        // "&opaque=abc".
        if (opaque != null) {
            str2 = str1 + opaque + clientNonce;
        } else {
            str2 = str1 + serverNonce + clientNonce;
        }
        String response = md5Base64(str2);
        String ret = "challenge=" + clientNonce + "&response=" + response;
        if (opaque != null) {
            ret += "&opaque=" + opaque;
        }
        if (log.isDebugEnabled()) log.debug("prepare auth string: " + ret);
        return ret;
    }

    private String md5Base64(String str) {
        String ret = null;
        try {
            MD5Digest messageDigest = new MD5Digest();
            byte[] buf = null;
            try {
                // getBytes uses the platform default charset, so non-ASCII credentials can hash
                // differently on different machines.
                byte[] bytes = str.getBytes();
                messageDigest.update(bytes, 0, bytes.length);
                buf = new byte[messageDigest.getDigestSize()];
                messageDigest.doFinal(buf, 0);
            } catch (Exception e) {
                log.error("State error ", e);
            }

            byte[] mdbytes = Base64.encodeBase64(buf);
            ret = new String(mdbytes);
            // A 16-byte MD5 digest encodes to 24 Base64 characters; any line breaks the encoder
            // adds are stripped so the value fits in one query parameter.
            ret = ret.replaceAll("(\r\n|\r|\n|\n\r)", "");
        } catch (SecurityException ex) {
            log.error("Security exception when getting MD5 ", ex);
        } catch (Exception e) {
            log.error("Error using MD5", e);
        }
        // Null is returned when an exception was caught above.
        return ret;
    }
}
