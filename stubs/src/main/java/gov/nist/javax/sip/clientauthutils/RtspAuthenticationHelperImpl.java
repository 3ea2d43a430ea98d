/*
 * Stand-in for a class of a modified JAIN-SIP stack that the served jain-sip-ri (1.3.0-91) lacks:
 * builds an HTTP digest Authorization header (RFC 2617, MD5, qop "auth" or none) for a request
 * outside SIP, such as an RTSP or an XCAP (HTTP) request, from a WWW-Authenticate challenge.
 */
package gov.nist.javax.sip.clientauthutils;

import gov.nist.javax.sip.address.GenericURI;
import gov.nist.javax.sip.header.Authorization;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import javax.sip.header.AuthorizationHeader;
import javax.sip.header.WWWAuthenticateHeader;

public class RtspAuthenticationHelperImpl {

    /**
     * @param cnonceSeed a value unique to the request, used as the client nonce when the challenge
     *                   asks for qop "auth"
     */
    public AuthorizationHeader getAuthorization(String method, String uri, String requestBody,
            WWWAuthenticateHeader challenge, UserCredentials credentials, String cnonceSeed) throws ParseException {
        String realm = challenge.getRealm();
        String nonce = challenge.getNonce();
        String qop = challenge.getQop();
        boolean auth = qop != null && qop.toLowerCase().contains("auth");
        String nc = "00000001";
        String ha1 = md5(credentials.getUserName() + ":" + realm + ":" + credentials.getPassword());
        String ha2 = md5(method + ":" + uri);
        String response = auth ? md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonceSeed + ":auth:" + ha2)
                : md5(ha1 + ":" + nonce + ":" + ha2);

        Authorization authorization = new Authorization();
        authorization.setScheme("Digest");
        authorization.setUsername(credentials.getUserName());
        authorization.setRealm(realm);
        authorization.setNonce(nonce);
        authorization.setURI(new GenericURI(uri));
        authorization.setResponse(response);
        if (challenge.getAlgorithm() != null) {
            authorization.setAlgorithm(challenge.getAlgorithm());
        }
        if (challenge.getOpaque() != null) {
            authorization.setOpaque(challenge.getOpaque());
        }
        if (auth) {
            authorization.setQop("auth");
            authorization.setCNonce(cnonceSeed);
            authorization.setNonceCount(1);
        }
        return authorization;
    }

    private static String md5(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
